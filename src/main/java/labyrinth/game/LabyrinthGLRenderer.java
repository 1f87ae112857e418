/*
 * Draws a labyrinth level with OpenGL ES 1.x. surfaceCreated runs GL_Init, which loads the shared
 * textures. setLevel and scheduleFullRedraw only clear bGLLevelIsSetup, so the next drawFrame
 * rebuilds the level first: box meshes go into 16.16 fixed-point direct buffers (and vertex buffer
 * objects when available), and the background plus blurred wall and hole shadows are baked into
 * one bitmap texture. Each frame, GL_Draw shears the projection by the filtered accelerometer
 * tilt, then draws the background, ball shadow, boxes, ball and fall animation, all through the
 * shared gl field. surfaceCreated and setLevel must both run before the first drawFrame.
 */
package labyrinth.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES10;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import labyrinth.Labyrinth;
import labyrinth.input.Acc;

// OpenGL ES 1.x version of the game renderer

class LabyrinthGLRenderer implements LabyrinthRenderer { 

	/**
	 * Level drawn by drawFrame; must be non-null before the first frame, since setup and drawing
	 * read it without checks.
	 */
	private Level mLevel;

    /**
     * Logical coordinate space of the orthographic projection; level coordinates map onto 0..320
     * by 0..480 regardless of screen size.
     */
    protected static final int RENDER_WIDTH = 320;
    protected static final int RENDER_HEIGHT = 480;
	protected static final int RENDER_3D_WALLS = 1;

	/**
	 * Ball-shadow offset in GL_Draw; createWallShadows derives its own (3, 4) offset from these
	 * two values.
	 */
	protected static final int SHADOW_OFFSET_X = 4;
	protected static final int SHADOW_OFFSET_Y = -4;

	protected static final int SHADOW_BUFFER_OFFSET_X = 16;
	protected static final int SHADOW_BUFFER_OFFSET_Y = -16;

	protected static final int SHADOW_WIDTH = 512;
	protected static final int SHADOW_HEIGHT = 512;

	/**
	 * Scales the filtered tilt before it enters the shear matrix in setupProjection.
	 */
	protected static final float SHEAR_AMOUNT = 1.0f;

	private static final int FPS_UPDATE_INTERVAL = 5000;

	// Draw offset of the ball and its shadow
	protected static final int BALL_DRAW_OFFSET_X = 0;
	/**
	 * Added to the ball's y in GL_Draw; the X value is not read by the draw code.
	 */
	protected static final int BALL_DRAW_OFFSET_Y = 1;

	// Height and width of the hole image
	protected static final int HOLE_IMG_WIDTH = 32;
	/**
	 * The hole quad is this size, centred on the hole: a centre of (100, 200) gives x 85..117 and
	 * y 184..216 after the draw offsets.
	 */
	protected static final int HOLE_IMG_HEIGHT = 32;

	// Offset the hole happens to fit better this way
	protected static final int HOLE_DRAW_OFFSET_X = 1;
	protected static final int HOLE_DRAW_OFFSET_Y = 0;

	// name of textures
	protected static final int TEX_NAME_BALL = 0;
	/**
	 * Slots in texNames; slot 8 holds the per-level baked background and is replaced on every
	 * level setup.
	 */
	protected static final int TEX_NAME_BALL_SHADOW = 1;
	protected static final int TEX_NAME_BACK = 2;
	protected static final int TEX_NAME_BOX = 3;
	protected static final int TEX_NAME_BACK_SHADOW = 7;
	protected static final int TEX_NAME_BACK_FULL = 8;
	protected static final int TEX_NAME_HOLE_ANIM = 5;

	/**
	 * Used to reach GraphicsLoader's shared shadow bitmap and to obtain the accelerometer
	 * instance.
	 */
	private Context context;
	private Acc acc;

	private float fps;
	private long fpsLastUpdate;
	private int fpsNbrOfFrames;

	/**
	 * Last filtered tilt read in setupProjection; reset to zero whenever a level is set up, then
	 * overwritten on the next frame.
	 */
	static float filterTx=0;
	static float filterTy=0;

	/**
	 * No dirty rectangle is reported; GL_Draw repaints the whole scene every frame.
	 */
	@Override
	public Rect invalidate(Level theLevel) {
		return null;
	}

	/**
	 * Clearing the flag defers all GL work to the next drawFrame, which runs on the thread that
	 * owns the GL context.
	 */
	@Override
	public void setLevel(Level pLevel) {
		mLevel = pLevel;
		bGLLevelIsSetup = false;
	}

    /**
     * Forces a full geometry and texture rebuild on the next frame, just as a level change does.
     */
    @Override
	public void scheduleFullRedraw() {
    	bGLLevelIsSetup = false;
	}

	private GL11 gl;
	/**
	 * False means the level buffers and baked background are stale; drawFrame rebuilds them before
	 * drawing.
	 */
	private boolean bGLLevelIsSetup;

	@Override
	public void drawFrame(Object gl) {

		// Set up the level lazily on the first frame after a change
		this.gl = (GL11) gl;
		// The flag is set before setup, so a throw during setup is not retried on later frames;
		// loading is reported finished only after setup returns.
		if (!bGLLevelIsSetup) {
			bGLLevelIsSetup = true;
			GL_SetupCurrentLevel(mLevel);
			mLevel.setLoadingLevel(false);
		}
		GL_Draw(mLevel);

	}

	// Smallest power-of-two size that holds width x height
	public Rect getPowSize(int width,int height){
		// Doubles each size until it reaches the request: 320 x 480 gives 512 x 512, and inputs of
		// 1 or less give 1.
		int pow2w=1,pow2h=1;
		while (width>pow2w) pow2w*=2;
		while (height>pow2h) pow2h*=2;
		return new Rect(0,0,pow2w, pow2h);
	}

	/**
	 * Viewport covers the whole surface here; setupProjection overrides it each frame with
	 * Labyrinth's render rectangle.
	 */
	@Override
	public void sizeChanged(GL11 gl, int width, int height) {
		this.gl = gl;
	    gl.glViewport(0, 0, width, height);   
	    
	}

	private int zImage_CreateTextureFromFileInResources(int res) {

		Bitmap bmp = GraphicsLoader.LoadImage(res);
		return zImage_CreateTextureFromBitmap(bmp);
	}

	/**
	 * Creates a new texture name, binds it, uploads level 0 with linear filtering and leaves it
	 * bound; needs the gl field set by surfaceCreated or drawFrame.
	 */
	private int zImage_CreateTextureFromBitmap(Bitmap bmp){

		int[]		texture = new int[1];
		gl.glGenTextures(1, texture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bmp, 0);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);

		return texture[0];
	}

	/**
	 * Blending with source alpha lets the ball, shadow and animation sprites show the layers
	 * beneath them.
	 */
	private void setupTextures() {

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		System.out.println("Loading textures");

		texNames[TEX_NAME_BOX] = zImage_CreateTextureFromFileInResources(Labyrinth.res.drawable_tex_box); 
		System.out.println("Box Texture Loaded");
		texNames[TEX_NAME_BACK] = zImage_CreateTextureFromFileInResources(Labyrinth.res.drawable_tex_back); 
		System.out.println("Background Texture Loaded");
		texNames[TEX_NAME_BALL] = zImage_CreateTextureFromFileInResources(Labyrinth.res.drawable_ball); 
		System.out.println("Ball Texture Loaded");
		Bitmap bmp1 = GraphicsLoader.LoadImage(Labyrinth.res.drawable_ball_shadow);
		// The shadow is copied to ARGB_8888 so GLUtils uploads it in a format that keeps its alpha
		// channel.
		Bitmap bmp2 = bmp1.copy(Bitmap.Config.ARGB_8888, false);
		
		texNames[TEX_NAME_BALL_SHADOW] = zImage_CreateTextureFromBitmap(bmp2);
		System.out.println("Goal Texture Loaded");

		texNames[TEX_NAME_HOLE_ANIM] = zImage_CreateTextureFromFileInResources(Labyrinth.res.drawable_fall_hole_64x1024px); 
		System.out.println("Fall Texture Loaded");

		// New textures belong to a fresh context, so the level texture and buffers must be rebuilt
		// on the next frame as well.
		bGLLevelIsSetup = false;
	}

	private void setupProjection(){

	    // OpenGL reads this array column by column, so indices 8 and 9 add a multiple of depth to
	    // x and y; the entry at index 11 makes w depend on depth.
	    float skewMatrix[] = {
	    		1, 0, 0, 0,
	    		0, 1, 0, 0,
	    		0, 0, 1, 3,
	    		0, 0, 0, 1};

        // Viewport is set to Labyrinth's render rectangle, letterboxing the fixed 320 x 480
        // logical space.
        gl.glViewport (Labyrinth.renderOffsetX, Labyrinth.renderOffsetY, Labyrinth.renderWidth, Labyrinth.renderHeight);
	    gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
	    gl.glClear(GLES10.GL_COLOR_BUFFER_BIT | GLES10.GL_DEPTH_BUFFER_BIT);

	    filterTx = acc.GetXFiltered();
	    filterTy = acc.GetYFiltered();
	    // Shear the projection by the filtered tilt
	    skewMatrix[9] = -SHEAR_AMOUNT*filterTy;
	    // Shear grows with tilt, and x is sheared 1.5 times as much as y: a filtered x tilt of 0.2
	    // sets index 8 to -0.3, so things at different heights slide apart.
	    skewMatrix[8] = -SHEAR_AMOUNT*filterTx*1.5f;

		// Projection is rebuilt from identity each frame as translate, shear, translate, then
		// ortho, so the shear acts on post-ortho depth.
		gl.glMatrixMode (GLES10.GL_PROJECTION);

		gl.glLoadIdentity();

        gl.glTranslatef( 0, 0, 1-0.01f ) ;

	    gl.glMultMatrixf(skewMatrix, 0);

        gl.glTranslatef( 0, 0, 0.01f ) ;

		gl.glTranslatef(0, 0, 1);
		gl.glOrthof(0, // Left
				RENDER_WIDTH, // Right
				0, // Bottom
				RENDER_HEIGHT, // Top
				0.1f, // Z-Near
				2000 // Z-Far
				);

	    gl.glMatrixMode (GLES10.GL_MODELVIEW);
	}

	protected static final int NUM_TEXTURES = 9;

	protected static final  int TRIS_PER_BOX = 10;
	protected static final  int VERTS_PER_BOX = 20;

	protected static final int TRIS_PER_HOLE = 2;
	protected static final int VERTS_PER_HOLE = 4;

	/**
	 * Vertex and texture-coordinate arrays stay enabled for every draw; only the color array is
	 * toggled, inside draw3DBoxes.
	 */
	private void GL_Init(GL11 gl) {

		this.gl = gl;

	    // Create our texture. This has to be done each time the
	    // surface is created.

		gl.glViewport(0, 0, RENDER_WIDTH, RENDER_HEIGHT);

		gl.glEnableClientState(GLES10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GLES10.GL_TEXTURE_COORD_ARRAY);

		// Depth testing orders ball, walls and background by their z values; culling relies on the
		// index winding set in place3DBoxInArray.
		gl.glEnable(GLES10.GL_DEPTH_TEST);
		gl.glEnable(GLES10.GL_CULL_FACE);

		gl.glDepthMask(true);
		gl.glColor4f(1, 1, 1, 1);

		setupTextures();

	}

	/**
	 * Appends one box as five faces (top and four sides, no bottom): 20 vertices, 30 indices, 80
	 * colour floats and 40 texture floats, all written at each buffer's current position.
	 */
	private void place3DBoxInArray(Box pBox,
			FloatBuffer verticesBoxOut,
			FloatBuffer colorsBoxOut,
			FloatBuffer texBoxOut,
			ShortBuffer indicesBoxOut,
			int startTriangleIndex	) {

		// right and bottom reduce to br.x and br.y; level y grows upward, so top is tl.y and the
		// wall rises from z 0 to z 10.
		float 
			right = pBox.tl.x + (pBox.br.x-pBox.tl.x), 
			left = pBox.tl.x + 0, 
			top = pBox.tl.y + 0, 
			bottom = pBox.tl.y - (pBox.tl.y-pBox.br.y), 
			height = 10, 
			z = 0; 

		float verticesBox[] = {
				left,		bottom,		height,		right,	bottom,		height,		right, 	top,	height,		left, 	top,	height, // z = +1			
				left, 		top, 		height,		right, 	top, 		height,		left, 	top,	z,			right, 	top,	z,	// y = +1
				left, 		bottom,		height,		right, 	bottom,		height,		left, 	bottom,	z,			right, 	bottom,	z,	// y = -1
				left,		bottom,		z,			left, 	bottom,		height,		left, 	top,	z,			left, 	top,	height,		// x = -1
				right, 		bottom,		z,			right, 	bottom,		height,		right, 	top,	z,			right, 	top,	height,		// x = +1
		};

		// Fixed per-face shades fake lighting: top 1.0, the +y and -x sides 0.9, the -y and +x
		// sides 0.6.
		float colorsBox[] = {
				1, 1, 1, 1,  		1, 1, 1, 1,  		1, 1, 1, 1,  		1, 1, 1, 1, // z = +1
				0.9f, 0.9f, 0.9f, 1,	0.9f, 0.9f, 0.9f, 1,	0.9f, 0.9f, 0.9f, 1,	0.9f, 0.9f, 0.9f, 1, // y = +1
				0.60f, 0.60f, 0.60f, 1,0.60f, 0.60f, 0.60f, 1,0.60f, 0.60f, 0.60f, 1,0.60f, 0.60f, 0.60f, 1, // y = -1
				0.90f, 0.90f, 0.90f, 1,0.90f, 0.90f, 0.90f, 1,0.90f, 0.90f, 0.90f, 1,0.90f, 0.90f, 0.90f, 1, // x = -1
				0.60f, 0.60f, 0.60f, 1,0.60f, 0.60f, 0.60f, 1,0.60f, 0.60f, 0.60f, 1,0.60f, 0.60f, 0.60f, 1, // x = +1
		};

		float wPow2 = RENDER_WIDTH;
		float hPow2 = RENDER_HEIGHT;

		// Texture coordinates are fractions of the logical screen, so a 40 by 10 box gets w 0.125
		// and h about 0.021; d spans the 10-unit wall height over 64 texels.
		float w = (pBox.br.x-pBox.tl.x)/wPow2, 
			h = (pBox.tl.y-pBox.br.y)/hPow2, 
			d = 10f/64;
		float texBox[] =  {

				0, 0, 			w, 0, 			w, 	h,			0, 	h, // z = +1
				0, 0.5f, 		w, 0.5f, 		0, 	0,			w, 	0, // y = +1
				0, 0.5f, 		w, 0.5f, 		0, 	0,			w, 	0, // y = -1
				0, h, 			d, 	h, 			0, 	0,			d, 	0, // x = -1
				0, h,			d, 	h, 			0, 	0,			d, 	0, // x = +1
		};

		// Chosen below when a box is wider than tall, swapping u and v on the top face so the
		// texture runs along the long side.
		float texBox_rot[] =  {
				0, w, 	0, 0, 			h, 	0,			h, 	w, // z = +1
				0, 0.5f, 		w, 0.5f, 		0, 	0,			w, 	0, // y = +1
				0, 0.5f, 		w, 0.5f, 		0, 	0,			w, 	0, // y = -1
				0, h, 			d, 	h, 			0, 	0,			d, 	0, // x = -1
				0, h,			d, 	h, 			0, 	0,			d, 	0, // x = +1
		};
		
		
		// Each box has twice as many vertices as triangles, so startTriangleIndex*2 is its first
		// vertex: box 3 starts at triangle 30, vertex 60. Winding matters because GL_CULL_FACE is
		// on.
		short indicesBox[] = {
				0, 1, 2, 0, 2, 3, 				// z = +1
				4, 5, 6, 5, 7, 6, 				// y = +1
				9, 8, 10, 11, 9, 10, 				// y = -1
				12, 13, 14, 13, 15, 14, 		// x = -1
				17, 16, 18, 19, 17, 18, 		// x = +1
		};

		// offset indices by the vertices of the boxes placed before this one
		for(int i = 0; i < indicesBox.length; i++) 
			indicesBox[i] += startTriangleIndex * 2;

		// Adjust texturing based on orientation
		if ((pBox.tr.x-pBox.tl.x) > (pBox.tl.y-pBox.bl.y))
			texBoxOut.put(texBox_rot);
		else 
			texBoxOut.put(texBox);

		verticesBoxOut.put(verticesBox);		
		colorsBoxOut.put(colorsBox);
		indicesBoxOut.put(indicesBox);

	}

	/**
	 * Fills one 32 x 32 quad of two triangles per hole, using the same triangles-times-two vertex
	 * offset as boxes.
	 */
	private void placeHoleInArray(Hole pHole, 
			boolean bIsEndHole,
			FloatBuffer verticesHoleOut,
			FloatBuffer texHoleOut,
			ShortBuffer indicesHoleOut,
			int startTriangleIndex
			) {

        float verticesHole[] =  {
        		pHole.centre.x+HOLE_DRAW_OFFSET_X-(HOLE_IMG_WIDTH/2), pHole.centre.y+HOLE_DRAW_OFFSET_Y-(HOLE_IMG_HEIGHT/2),
        		pHole.centre.x+HOLE_DRAW_OFFSET_X+(HOLE_IMG_WIDTH/2), pHole.centre.y+HOLE_DRAW_OFFSET_Y-(HOLE_IMG_HEIGHT/2),
        		pHole.centre.x+HOLE_DRAW_OFFSET_X+(HOLE_IMG_WIDTH/2), pHole.centre.y+HOLE_DRAW_OFFSET_Y+(HOLE_IMG_HEIGHT/2),
        		pHole.centre.x+HOLE_DRAW_OFFSET_X-(HOLE_IMG_WIDTH/2), pHole.centre.y+HOLE_DRAW_OFFSET_Y+(HOLE_IMG_HEIGHT/2)};

        // Normal holes sample the half of the texture with v 0..0.5; the end hole samples v
        // 0.5..1.
        float texHole[] =  {0, 0.5f, 1.0f, 0.5f, 1.0f, 0, 0, 0};
        float texGoal[] =  {0, 1.0f, 1.0f, 1.0f, 1.0f, 0.5f, 0, 0.5f};

        // each quad = 2 triangles ... each triangle has 3 index's.
        short indicesHole[] = {
        		0, 1, 2,
        		0, 2, 3};

		for(int i = 0; i < indicesHole.length; i++) 
			indicesHole[i] += startTriangleIndex * 2;

        if (bIsEndHole)
                texHoleOut.put(texGoal);
        else
        		texHoleOut.put(texHole);

		verticesHoleOut.put(verticesHole);
		indicesHoleOut.put(indicesHole);

	}

	/**
	 * Canvas over the shared shadow bitmap, recreated for each level in setupCurrentLevel.
	 */
	private Canvas shadowCanvas;
	private Bitmap prerenderedBuffer;

    /**
     * Paints each box as a blurred black rectangle at alpha 180, then lets each hole paint itself,
     * all into shadowCanvas offset by xOff and yOff.
     */
    private void createWallShadows(Level lvl, int xOff, int yOff) {
    	int i = 0;
       	// Shadows shift 3 units right and 4 units down on screen, near the ball shadow's (4, -4).
       	int shadowOffsetx = SHADOW_OFFSET_X-1;
       	int shadowOffsety = -SHADOW_OFFSET_Y;
        Paint paint = new Paint();
		paint.setFlags(Paint.FILTER_BITMAP_FLAG);
		paint.setFilterBitmap(true);
		paint.setMaskFilter(new BlurMaskFilter(6, BlurMaskFilter.Blur.NORMAL));
    	paint.setARGB(180,0,0,0);
    	// lines
    	for(i = 0; i < lvl.nbrBoxes; i++) {
    	// Canvas y grows downward, so level y is flipped against renderHeight: with scale 1,
    	// height 480 and offsets (96, 16), a box corner at (10, 100) lands at (109, 400).
    	int x1 = (int) ((lvl.ppBoxes[i].tl.x+shadowOffsetx)*Labyrinth.renderScale)+xOff;
    	int y1 = Labyrinth.renderHeight - (int) ((lvl.ppBoxes[i].tl.y-shadowOffsety)*Labyrinth.renderScale)+yOff;
    	int x2 = (int) ((lvl.ppBoxes[i].br.x+shadowOffsetx)*Labyrinth.renderScale)+xOff;
    	int y2 = Labyrinth.renderHeight - (int) ((lvl.ppBoxes[i].br.y-shadowOffsety)*Labyrinth.renderScale)+yOff;
			shadowCanvas.drawRect(x1, y1, x2, y2, paint);
    	}
    	//holes
    	for(i = 0; i < lvl.nbrHoles; i++) {
	    	lvl.ppHoles[i].paint(shadowCanvas, xOff, yOff, true);
    	}
	}
    
    /**
     * Reuses GraphicsLoader's shared 512 bitmap, so each call paints over the previous level's
     * shadows; the returned bitmap is uploaded as the level texture.
     */
    public Bitmap setupCurrentLevel(Level theLevel) {

		prerenderedBuffer = GraphicsLoader.getInstance(context).imgShadowMap512;

    	shadowCanvas = new Canvas(prerenderedBuffer);

		Bitmap imgBackground = GraphicsLoader.LoadImage(Labyrinth.res.drawable_tex_back);
	 	// Background is stretched to the full power-of-two size, and shadows are centred using the
	 	// same offsets the background quad uses in the constructor.
	 	Rect dest=new Rect(0,0,Labyrinth.powWidth,Labyrinth.powHeight);
		Rect src=new Rect(0,0,imgBackground.getWidth(),imgBackground.getHeight());
		shadowCanvas.drawBitmap(imgBackground, src, dest, null);

       	// Fill with shadows
       	createWallShadows(theLevel, ((Labyrinth.powWidth-Labyrinth.renderWidth)/2), ((Labyrinth.powHeight- Labyrinth.renderHeight)/2));
        
    	return prerenderedBuffer;
    }

    /**
     * Fixed-point copies of the float box arrays, read directly by glDrawElements when buffer
     * objects are unavailable and used as upload sources otherwise.
     */
    private IntBuffer xBoxVerts;
    private IntBuffer xBoxColors;
    private IntBuffer xBoxTex;
    private ShortBuffer xBoxInd;
    /**
     * Static, so once one setup finds buffer objects unsupported, every later setup and draw uses
     * client-side arrays.
     */
    private static boolean VBO = true;
    
    /**
     * Each one-element array is wrapped so glGenBuffers writes the buffer name straight into it.
     */
    private int [] iBoxIndex = new int[1];
    IntBuffer iBufferBoxIndex = IntBuffer.wrap(iBoxIndex);
    
    private int [] iBoxVerts = new int[1];
    IntBuffer iBufferBoxVerts = IntBuffer.wrap(iBoxVerts);
    
    private int [] iBoxColors = new int[1];
    IntBuffer iBufferBoxColors = IntBuffer.wrap(iBoxColors);
    
    private int [] iBoxTex = new int[1];
    IntBuffer iBufferBoxTex = IntBuffer.wrap(iBoxTex);

    /**
     * Builds all per-level GL data: box and hole geometry, the baked background texture,
     * fixed-point direct buffers and, when supported, buffer objects. Returns -1 every time.
     */
    private int GL_SetupCurrentLevel(Level pLevel) {

	filterTx=0;
	filterTy=0; 
    
    	int i;
    	
        // setup 3d boxes
        for(i = 0; i < pLevel.nbrBoxes; i++) {
        	// place3DBoxInArray writes with relative puts, so each buffer is moved to box i's slot
        	// first; the 6000-float arrays hold at most 100 boxes.
        	boxVerts.position(i*VERTS_PER_BOX*3);
        	boxColors.position(i*VERTS_PER_BOX*4);
        	boxTex.position(i*VERTS_PER_BOX*2);
        	boxIndices.position(i*TRIS_PER_BOX*3);
        	place3DBoxInArray(pLevel.ppBoxes[i], boxVerts, boxColors, boxTex, boxIndices, i*TRIS_PER_BOX);
        }

        // setup 2d holes
        for(i = 0; i < pLevel.nbrHoles; i++) {
				holeVerts.position(i*VERTS_PER_HOLE*2);
				holeTex.position(i*VERTS_PER_HOLE*2);
				holeIndices.position(i*TRIS_PER_HOLE*3);
			placeHoleInArray(pLevel.ppHoles[i], i==pLevel.endHole, holeVerts, holeTex, holeIndices, i*TRIS_PER_HOLE);
        }

		// These have potential to change per level:
        gl.glDeleteTextures(1,texNames, TEX_NAME_BACK_FULL);
        // The previous level texture was deleted just before (a zero name is ignored on the first
        // level), so the slot always holds one live texture.
        texNames[TEX_NAME_BACK_FULL] = zImage_CreateTextureFromBitmap(setupCurrentLevel(pLevel));
        // Drops this reference to the shared bitmap once uploaded; GraphicsLoader still holds it.
        prerenderedBuffer = null;
        
        
        // convert float to 16.16 fixed point
        xBoxVerts = ByteBuffer.allocateDirect(boxVerts.capacity()*4).order(ByteOrder.nativeOrder()).asIntBuffer();
        // Multiplying by 65536 gives 16.16 fixed point: a wall height of 10 becomes 655360 and a
        // 0.9 shade 58982. Every slot up to capacity is converted, not only those used.
        for(i = 0; i < boxVerts.capacity(); i++){
        	xBoxVerts.put(i, (int) (boxVerts.get(i) * (1 << 16)));
        }
        xBoxColors = ByteBuffer.allocateDirect(boxColors.capacity()*4).order(ByteOrder.nativeOrder()).asIntBuffer();
        for(i = 0; i < boxColors.capacity(); i++){
        	xBoxColors.put(i, (int) (boxColors.get(i) * (1 << 16)));
        }
        xBoxTex = ByteBuffer.allocateDirect(boxTex.capacity()*4).order(ByteOrder.nativeOrder()).asIntBuffer();
        for(i = 0; i < boxTex.capacity(); i++){
        	xBoxTex.put(i, (int) (boxTex.get(i) * (1 << 16)));
        }
        
        xBoxInd = ByteBuffer.allocateDirect(boxIndices.capacity()*2).order(ByteOrder.nativeOrder()).asShortBuffer();
        // Indices need no conversion and are copied into a direct buffer, which GL ES pointer
        // calls on Android require.
        for(i = 0; i < xBoxInd.capacity(); i++){
        	xBoxInd.put(i, boxIndices.get(i));
        }

    	// Vertices and Texture coordinates
    	texCoordsHoleAnim = ByteBuffer.allocateDirect(texCoordsHoleAnimOrig.length*4).order(ByteOrder.nativeOrder()).asIntBuffer();
        for(i = 0; i < texCoordsHoleAnim.capacity(); i++){
        	texCoordsHoleAnim.put(i, texCoordsHoleAnimOrig[i]);
        }
        
        
        
        // The static ball and hole-animation buffers start as wrapped heap arrays and are replaced
        // by direct copies here, so drawing is only valid after a setup.
        verticesBall = ByteBuffer.allocateDirect(verticesBallOrig.length*4).order(ByteOrder.nativeOrder()).asIntBuffer();
        for(i = 0; i < verticesBall.capacity(); i++)
        	verticesBall.put(i, verticesBallOrig[i]);
        
        texCoordsBack = ByteBuffer.allocateDirect(texCoordsBackOrig.length*4).order(ByteOrder.nativeOrder()).asIntBuffer();
        for(i = 0; i < texCoordsBack.capacity(); i++){
        	texCoordsBack.put(i, texCoordsBackOrig[i]);
        }

        verticesBack = ByteBuffer.allocateDirect(verticesBackOrig.length*4).order(ByteOrder.nativeOrder()).asIntBuffer();
        for(i = 0; i < verticesBack.capacity(); i++){
        	verticesBack.put(i, verticesBackOrig[i]);
        }
        
        
        texCoords = ByteBuffer.allocateDirect(texCoordsOrig.length*4).order(ByteOrder.nativeOrder()).asIntBuffer();
        for(i = 0; i < texCoords.capacity(); i++){
        	texCoords.put(i, texCoordsOrig[i]);
        }
        
        // TODO:
        // add dirty regions where update instead of re-uploading all of the data.
        
        if(VBO)
        {
        	// Deleting name 0 on the first level is ignored by GL, so old buffers are freed
        	// without tracking whether they exist.
        	gl.glDeleteBuffers(1, iBufferBoxVerts);
        	gl.glGenBuffers(1, iBufferBoxVerts);
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, iBufferBoxVerts.get(0));
            gl.glBufferData(GL11.GL_ARRAY_BUFFER, xBoxVerts.capacity()*4, xBoxVerts, GL11.GL_STATIC_DRAW);
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            // A generated name of 0 means buffer objects failed, which switches this and all later
            // levels to client arrays.
            if(iBufferBoxVerts.get(0) == 0)
            {
            	System.out.println("VBO:s NOT supported");
            	VBO = false;
            }
            else
            	System.out.println("VBO:s supported");
        }else
        	System.out.println("VBO:s NOT supported");
        
        if(VBO)
        {
        	gl.glDeleteBuffers(1, iBufferBoxColors);
        	gl.glGenBuffers(1, iBufferBoxColors);
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, iBufferBoxColors.get(0));
            gl.glBufferData(GL11.GL_ARRAY_BUFFER, xBoxColors.capacity()*4, xBoxColors, GL11.GL_STATIC_DRAW);
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        	gl.glDeleteBuffers(1, iBufferBoxTex);
        	gl.glGenBuffers(1, iBufferBoxTex);
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, iBufferBoxTex.get(0));
            gl.glBufferData(GL11.GL_ARRAY_BUFFER, xBoxTex.capacity()*4, xBoxTex, GL11.GL_STATIC_DRAW);
            gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
        	gl.glDeleteBuffers(1, iBufferBoxIndex);
        	gl.glGenBuffers(1, iBufferBoxIndex);
            gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, iBufferBoxIndex.get(0));
            gl.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, xBoxInd.capacity()*2, xBoxInd, GL11.GL_STATIC_DRAW);
            gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

            System.out.println("Finished setting up VBO:s");
        }
	
    	return -1;
    }

	/**
	 * Draws all boxes with one indexed call of nbrBoxes*30 indices, from client arrays or buffer
	 * objects depending on VBO.
	 */
	private void draw3DBoxes(Level pLevel) {
    	
    	// Texture
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texNames[TEX_NAME_BOX]);
        gl.glLoadIdentity();
    	// Only boxes carry per-vertex colours; the array is disabled again at the end so other
    	// draws use glColor4f.
    	gl.glEnableClientState(GL11.GL_COLOR_ARRAY);

    	if(!VBO){
			gl.glTexCoordPointer(2, GL11.GL_FIXED, 0, xBoxTex);
			gl.glColorPointer(4, GL11.GL_FIXED, 0, xBoxColors);
			gl.glVertexPointer(3, GL11.GL_FIXED, 0, xBoxVerts);

			gl.glDrawElements(GLES10.GL_TRIANGLES, pLevel.nbrBoxes*TRIS_PER_BOX*3, GLES10.GL_UNSIGNED_SHORT, xBoxInd);
		}else {
			// Each pointer call records the buffer bound at that moment, so each bind must
			// directly precede its pointer call.
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, iBufferBoxVerts.get(0));
			gl.glVertexPointer(3, GL11.GL_FIXED, 0, 0);
		    gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, iBufferBoxColors.get(0));
			gl.glColorPointer(4, GL11.GL_FIXED, 0, 0);
		    gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, iBufferBoxTex.get(0));
			gl.glTexCoordPointer(2, GL11.GL_FIXED, 0, 0);
			
			gl.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, iBufferBoxIndex.get(0));
			gl.glDrawElements(GLES10.GL_TRIANGLES, pLevel.nbrBoxes*TRIS_PER_BOX*3, GLES10.GL_UNSIGNED_SHORT, 0);
			// Unbinding the element buffer keeps later client-side pointer draws from being read
			// as offsets into it.
			gl.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
		}
    	
    	gl.glDisableClientState(GL11.GL_COLOR_ARRAY);

    }

	// Draws the animation of the ball falling into a hole
	private void drawFallHoleAnim(Level pLevel) {

		// Plays only while the ball is hidden after dropping into a hole other than the end hole.
		if(!pLevel.pBall.bVisible && (pLevel.pBall.disappearHoleIndex >= 0) && (pLevel.pBall.disappearHoleIndex != pLevel.endHole))
		{
          // Each frame lasts 20 time units and 15 frames play: 100 units elapsed shows frame 5.
          int curFrame = (int) ((pLevel.iTime - pLevel.pBall.disappearTime)/20);

          if(curFrame < 15)
          {
				float frameHeight=68.26f;
				// Selects strip curFrame of the texture as a 16.16 v range: frame 5 spans 21843 to
				// 26211.
				texCoordsHoleAnimOrig[1]=(int)(((curFrame+1)*frameHeight)/1024*65536);
				texCoordsHoleAnimOrig[3]=(int)(((curFrame+1)*frameHeight)/1024*65536);
				texCoordsHoleAnimOrig[5]=(int)(((curFrame+0)*frameHeight)/1024*65536);
				texCoordsHoleAnimOrig[7]=(int)(((curFrame+0)*frameHeight)/1024*65536);
				// GL reads the direct buffer, not the array, so both are updated.
				texCoordsHoleAnim.put(1, texCoordsHoleAnimOrig[1]);
				texCoordsHoleAnim.put(3, texCoordsHoleAnimOrig[3]);
				texCoordsHoleAnim.put(5, texCoordsHoleAnimOrig[5]);
				texCoordsHoleAnim.put(7, texCoordsHoleAnimOrig[7]);

              gl.glLoadIdentity();
              gl.glBindTexture(GL10.GL_TEXTURE_2D, texNames[TEX_NAME_HOLE_ANIM]);
              gl.glVertexPointer(2, GL11.GL_FIXED, 0, verticesBall);
              gl.glTexCoordPointer(2, GL11.GL_FIXED, 0, texCoordsHoleAnim);
              float holeOffsetz = 0.05f;
              // Centres the 32-unit quad on the hole, nudged half a unit left and slightly above
              // the floor.
              gl.glTranslatef(
					(pLevel.ppHoles[pLevel.pBall.disappearHoleIndex].centre.x+ HOLE_DRAW_OFFSET_X - 0.5f),
					(pLevel.ppHoles[pLevel.pBall.disappearHoleIndex].centre.y+ HOLE_DRAW_OFFSET_Y),
					holeOffsetz);
              gl.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);
     	}
		}
	}


	// Vertex coords
	static int verticesBallOrig[] = { -65536*16, -65536*16, 65536*16, -65536*16, 65536*16, 65536*16, -65536*16, 65536*16};
	/**
	 * A 32 x 32 quad centred on the origin in 16.16 fixed point (±16), shared by the ball, its
	 * shadow and the fall animation.
	 */
	static IntBuffer verticesBall = IntBuffer.wrap(verticesBallOrig);
	// Texture coordinates
	static int texCoordsHoleAnimOrig[] = { 0, 0, 65536, 0, 65536, 0, 0, 0};
	static IntBuffer texCoordsHoleAnim = IntBuffer.wrap(texCoordsHoleAnimOrig);
	// vertices for time gauge
	static float verticesTimeGaugeOrig[] = { 0f, 8f, 280f, 8f, 280f, 23f, 0f, 23f};
	static FloatBuffer verticesTimeGauge = FloatBuffer.wrap(verticesTimeGaugeOrig);
	
	
	
	// Texture coordinates
	static int texCoordsOrig[]          = { 0, 65536, 65536, 65536, 65536, 0, 0, 0};
	/**
	 * Vertices at the bottom get v 1, flipping the bitmap's top row to the top of the y-up quad.
	 */
	static IntBuffer texCoords          = IntBuffer.wrap(texCoordsOrig);
	/**
	 * Background quad as four x, y, z triples in fixed point, built in the constructor; every z
	 * stays 0.
	 */
	int verticesBackOrig[];
	IntBuffer verticesBack;
	static int texCoordsBackOrig[] = { 0, 65536, 65536, 65536, 65536, 0, 0, 0};
	static IntBuffer texCoordsBack = IntBuffer.wrap(texCoordsBackOrig);
	
	/**
	 * Draws back to front by depth: background at z -0.01, ball shadow 0.05, walls 0 to 10, ball
	 * 4, then the fall animation.
	 */
	private void GL_Draw(Level pLevel) {

		setupProjection();
		// Draw background.
		gl.glLoadIdentity();
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texNames[TEX_NAME_BACK_FULL]);
        gl.glVertexPointer(3, GL11.GL_FIXED, 0, verticesBack);
        gl.glTexCoordPointer(2, GL11.GL_FIXED, 0, texCoordsBack);
        gl.glTranslatef(0f,0f,-0.01f); // set rear by 0.01
		gl.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);

        float ballOpacity=1;

		if (!pLevel.pBall.bVisible) {
			// While hidden, opacity rises with time since disappearance: half of
			// App.BALL_FADE_IN_TIME elapsed gives 0.5.
			ballOpacity = (pLevel.iTime - pLevel.pBall.disappearTime)/(float) App.BALL_FADE_IN_TIME;
		}

        // Draw ball shadow
        gl.glLoadIdentity();
        
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texNames[TEX_NAME_BALL_SHADOW]);
        gl.glVertexPointer(2, GL11.GL_FIXED, 0, verticesBall);
        gl.glTexCoordPointer(2, GL11.GL_FIXED, 0, texCoords);
		gl.glTranslatef(pLevel.pBall.position.x+SHADOW_OFFSET_X,
				        pLevel.pBall.position.y+SHADOW_OFFSET_Y, 0);
        
        gl.glColor4f(1f,1f,1f,ballOpacity);

        float ballOffsetz = 0.05f;
        gl.glTranslatef(0,0, ballOffsetz);
		gl.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);
        // Colour goes back to opaque white so the draws that follow are not tinted by the ball's
        // fade.
        gl.glColor4f(1f,1f,1f,1f);
	        
        // Draw boxes
        draw3DBoxes(pLevel);

        // Draw ball
        gl.glLoadIdentity();
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texNames[TEX_NAME_BALL]);
        
        gl.glVertexPointer(2, GL11.GL_FIXED, 0, verticesBall);
        gl.glTexCoordPointer(2, GL11.GL_FIXED, 0, texCoords);

        gl.glTranslatef(pLevel.pBall.position.x,
			        pLevel.pBall.position.y + BALL_DRAW_OFFSET_Y
			        , 0);
        gl.glColor4f(1f,1f,1f,ballOpacity);
		ballOffsetz = 4.0f;
        gl.glTranslatef(0,0,ballOffsetz);
        gl.glDrawArrays(GL11.GL_TRIANGLE_FAN, 0, 4);
        gl.glColor4f(1f,1f,1f,1f);

        // Fall hole anim
        drawFallHoleAnim(pLevel);
		
    }

	// Release textures
    private void GL_Delete(Level pLevel) {
		// Deletes all nine slots; the ones never filled hold 0, which GL ignores.
		gl.glDeleteTextures(NUM_TEXTURES, texNames, 0);
    }

	@Override
	public void closeDown() {
		GL_Delete(mLevel);
	}

	/**
	 * Runs on each new surface, so textures are reloaded every time the context is recreated.
	 */
	@Override
	public void surfaceCreated(GL11 gl) {
		this.gl = gl;

	    gl.glDisable(GL11.GL_DITHER);

        /*
         * Some one-time OpenGL initialization can be made here
         * probably based on features of this particular context
         */
         gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT,
                 GL11.GL_FASTEST);

	    GL_Init(gl);
		
		// To keep things simple, we'll just set up some GL features right
		// away. We won't be changing these states later so we don't need
		// to call these every frame.

		gl.glDisable(GL11.GL_DITHER);

		gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_FASTEST);

		// setupProjection clears to black every frame, overriding this white clear colour.
		gl.glClearColor(1, 1, 1, 1);
		gl.glEnable(GL11.GL_CULL_FACE);
		gl.glShadeModel(GL11.GL_SMOOTH);
		gl.glEnable(GL11.GL_DEPTH_TEST);

    }
	
	
    /**
     * Float staging buffers for level geometry, filled by GL_SetupCurrentLevel and then converted
     * to fixed point.
     */
    FloatBuffer boxVerts;
    FloatBuffer boxColors;
    FloatBuffer boxTex;
    ShortBuffer boxIndices;

    float boxVertsOrig[];
    float boxColorsOrig[];
    float boxTexOrig[];
    short boxIndicesOrig[];
    
    float holeVertsOrig[];
    float holeTexOrig[];
    short holeIndicesOrig[];
    
    FloatBuffer holeVerts;
    FloatBuffer holeTex;
    ShortBuffer holeIndices;

    /**
     * GL texture names indexed by the TEX_NAME slots; unfilled slots hold 0.
     */
    int[] texNames = new int[NUM_TEXTURES];


	// Initialize vertex and texture buffers
    public LabyrinthGLRenderer(boolean bUseTranslucentBackground, Context con){

    	// Sizes allow 100 boxes: 60 vertex, 80 colour, 40 texture floats and 30 indices each; more
    	// boxes overflow the buffers.
    	boxVertsOrig    = new float[6000];
    	boxColorsOrig   = new float[8000];
    	boxTexOrig      = new float[4000];
    	boxIndicesOrig  = new short[3000];

        // Likewise limited to 100 holes by the texture and index arrays.
        holeVertsOrig = new float[1200];
        holeTexOrig = new float[800];
        holeIndicesOrig = new short[600];

    	boxVerts = FloatBuffer.wrap(boxVertsOrig);
    	boxColors = FloatBuffer.wrap(boxColorsOrig);
    	boxTex = FloatBuffer.wrap(boxTexOrig);
    	boxIndices = ShortBuffer.wrap(boxIndicesOrig);

    	holeVerts = FloatBuffer.wrap(holeVertsOrig);
    	holeTex = FloatBuffer.wrap(holeTexOrig);
    	holeIndices = ShortBuffer.wrap(holeIndicesOrig);

		// Background quad in 16.16 fixed point, shifted to compensate for non-pow2 bitmaps
		float scaleX = RENDER_WIDTH/(float)Labyrinth.renderWidth * 65536;
		// Maps a render pixel to logical units in fixed point; at renderWidth 320 the factor is
		// exactly 65536.
		float scaleY = RENDER_HEIGHT/(float)Labyrinth.renderHeight * 65536;
		// Half the power-of-two padding: width 320 in 512 gives 96, height 480 in 512 gives 16.
		int offsetX = (Labyrinth.powWidth-Labyrinth.renderWidth)/2;
		int offsetY = (Labyrinth.powHeight-Labyrinth.renderHeight)/2;

		verticesBackOrig = new int[12];
		verticesBackOrig[0] = (int) (scaleX * -offsetX);
		verticesBackOrig[1] = (int) (scaleY * -offsetY);

		// The quad spans -offset to pow-offset, so with those sizes x runs -96..416 and y
		// -16..496, putting the bitmap's centred region on the logical screen.
		verticesBackOrig[3] = (int) (scaleX * (Labyrinth.powWidth - offsetX));
		verticesBackOrig[4] = (int) (scaleY * -offsetY);

		verticesBackOrig[6] = (int) (scaleX * (Labyrinth.powWidth - offsetX));
		verticesBackOrig[7] = (int) (scaleY * (Labyrinth.powHeight - offsetY));

		verticesBackOrig[9]  = (int) (scaleX * -offsetX);
		verticesBackOrig[10] = (int) (scaleY * (Labyrinth.powHeight - offsetY));

		verticesBack = IntBuffer.wrap(verticesBackOrig);

		// Stores the context for GraphicsLoader and takes the accelerometer singleton read each
		// frame.
		context = con;
		acc = Acc.getInstance(con);
    }
	
}
