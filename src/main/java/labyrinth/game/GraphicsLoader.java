/*
 * Loads the game's bitmaps from the app resources once and prepares them for drawing. The ball and
 * its shadow are each cropped into four offset variants and scaled to one cell size, and the hole
 * and goal are scaled to match. The wall texture is scaled to the render-to-level ratio, with a
 * rotated copy for horizontal walls. All of this happens in the private constructor, reached only
 * through getInstance, so every caller shares the same bitmaps. LoadImage depends on the static
 * context that the constructor stores before loading anything.
 */
package labyrinth.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import labyrinth.Labyrinth;

public class GraphicsLoader
{

	public Bitmap imgShadowMap,imgShadowMap512,imgBoxVert,imgBoxHor,imgBall,imgBallShadow,imgHole,
			imgGoal,imgFallHole,imgBoard,imgCalibrateVert,imgCalibrateHor,imgCalibrateBubbleVert,
			imgCalibrateBubbleHor,imgBallShadow_d,imgBallShadow_r,imgBallShadow_dr,
			imgBall_d,imgBall_r,imgBall_dr ;
	
	private GraphicsLoader(Context cntx)
	{
		// Must come before any LoadImage call, because LoadImage reads this static field, which
		// stays null until the first getInstance.
		context=cntx;

		imgBoxVert = LoadImage(Labyrinth.res.drawable_walls_480x720 );
		imgBall = LoadImage(Labyrinth.res.drawable_ball);
		imgBallShadow = LoadImage(Labyrinth.res.drawable_ball_shadow);
		imgHole = LoadImage(Labyrinth.res.drawable_hole);
		imgGoal = LoadImage(Labyrinth.res.drawable_goal);
		imgFallHole = LoadImage(Labyrinth.res.drawable_fall_hole_64x1024px);
		imgBoard = LoadImage(Labyrinth.res.drawable_floor_480x720);
		imgCalibrateVert =  LoadImage(Labyrinth.res.drawable_level_back_y);
		imgCalibrateHor =  LoadImage(Labyrinth.res.drawable_level_back);
		imgCalibrateBubbleVert = LoadImage(Labyrinth.res.drawable_level_bouble_y);
		imgCalibrateBubbleHor = LoadImage(Labyrinth.res.drawable_level_bouble);

		int partX,partY;

		// Just scale the ball...
		float pixel_size = 32 * Labyrinth.renderScale;

		// Offset in pixels for the shifted crops: half the ball width divided by the target cell
		// size, e.g. a 256-pixel-wide ball at renderScale 1 gives round(128 / 32) = 4.
		partX = Math.round(0.5f * imgBall.getWidth() / pixel_size);

		// Copying into a 300x300 transparent bitmap leaves spare room so that 256x256 crops
		// starting at partX still fit; Bitmap.createBitmap throws if the crop window runs past the
		// source edge.
		Bitmap bmpShadow = Bitmap.createBitmap(300,300,Bitmap.Config.ARGB_8888);
		Canvas canvasShadow = new Canvas(bmpShadow);

		canvasShadow.drawBitmap(imgBallShadow,0,0,null);
		imgBallShadow = bmpShadow;

		/* Cut ball shadow into sub images... */			
		imgBallShadow_d = Bitmap.createBitmap(imgBallShadow,0,partX,256,256);
		// Each crop is resized to a pixel_size square, so all four shadow variants are drawn at
		// the same size as the ball.
		imgBallShadow_d = Bitmap.createScaledBitmap(imgBallShadow_d,(int)pixel_size,(int) pixel_size, true);
		imgBallShadow_r = Bitmap.createBitmap(imgBallShadow,partX,0,256,256);
		imgBallShadow_r = Bitmap.createScaledBitmap(imgBallShadow_r,(int)pixel_size,(int) pixel_size, true);
		imgBallShadow_dr = Bitmap.createBitmap(imgBallShadow,partX,partX,256,256);
		imgBallShadow_dr = Bitmap.createScaledBitmap(imgBallShadow_dr,(int)pixel_size,(int) pixel_size, true);
		// The unshifted variant is cropped last, since the shifted crops above still need to read
		// from the full 300x300 copy.
		imgBallShadow = Bitmap.createBitmap(imgBallShadow,0,0,256,256);
		imgBallShadow = Bitmap.createScaledBitmap(imgBallShadow,(int)pixel_size,(int) pixel_size, true);

		
		Bitmap bm = Bitmap.createBitmap(300, 300,Bitmap.Config.ARGB_8888);
		Canvas  canvas = new Canvas(bm); 

		canvas.drawBitmap(imgBall, 0, 0, null);
		imgBall = bm;
	
		imgBall_d = Bitmap.createBitmap(imgBall,0,partX,256,256);
		imgBall_d = Bitmap.createScaledBitmap(imgBall_d,(int)pixel_size,(int) pixel_size, true);
		imgBall_r = Bitmap.createBitmap(imgBall,partX,0,256,256);
		imgBall_r = Bitmap.createScaledBitmap(imgBall_r,(int)pixel_size,(int) pixel_size, true);
		imgBall_dr = Bitmap.createBitmap(imgBall,partX,partX,256,256);
		imgBall_dr = Bitmap.createScaledBitmap(imgBall_dr,(int)pixel_size,(int) pixel_size, true);
		imgBall = Bitmap.createBitmap(imgBall,0,0,256,256);
		imgBall = Bitmap.createScaledBitmap(imgBall,(int)pixel_size,(int) pixel_size, true);
		imgHole = Bitmap.createScaledBitmap(imgHole,(int)pixel_size,(int) pixel_size, true);
		imgGoal = Bitmap.createScaledBitmap(imgGoal,(int)pixel_size,(int) pixel_size, true);
	
		// The fall hole keeps a tall shape: it is one cell wide and 512 * renderScale high.
		imgFallHole = Bitmap.createScaledBitmap(imgFallHole,(int)pixel_size,(int) (512 * Labyrinth.renderScale), true);
		
		
		Matrix matrix = new Matrix();
		
		// partX and partY are reused here as the wall tile size: 256 scaled by the render-to-level
		// ratio on each axis.
		partX = (int)(256 * (Labyrinth.renderWidth / (float) Labyrinth.LEVEL_WIDTH));
		partY = (int)(256 * (Labyrinth.renderHeight / (float) Labyrinth.LEVEL_HEIGHT));

		matrix.setRotate(-90);

		imgBoxVert = Bitmap.createScaledBitmap(imgBoxVert,partX,partY,true);
		// Rotating by -90 degrees swaps the output dimensions, so imgBoxHor is partY wide and
		// partX high.
		imgBoxHor = Bitmap.createBitmap(imgBoxVert,0,0,partX,partY,matrix,false);
		
		imgShadowMap512 = Bitmap.createBitmap(Labyrinth.powWidth, Labyrinth.powHeight,Bitmap.Config.ARGB_8888);
		
	}

	private static GraphicsLoader graphicsLoader = null;

	/**
	 * Builds the single instance on first use; the context passed in is only used on that first
	 * call and ignored afterwards.
	 */
	public static GraphicsLoader getInstance( Context cntx )
	{
		if ( graphicsLoader == null )
		{
			graphicsLoader = new GraphicsLoader( cntx );
		}

		return  graphicsLoader;
	}		
	
	private static Context context;
	public static Bitmap LoadImage(int name)
	{
		// Returns the bitmap held by the resource's BitmapDrawable; the cast fails for drawables
		// of any other type.
		Resources resource = context.getResources();
		BitmapDrawable bm = (BitmapDrawable)resource.getDrawable(name);
		
		Bitmap bitmap = bm.getBitmap();
		return bitmap;
	}
	public Bitmap get2DShadowMap()
  {
		// Created on first request at the current window size and then returned unchanged, so
		// later window size changes do not resize it.
		if ( imgShadowMap == null )
  	{
			imgShadowMap = Bitmap.createBitmap(Labyrinth.windowWidth, Labyrinth.windowHeight,Bitmap.Config.ARGB_8888);
  	}
  	return imgShadowMap;
  }
	
}
