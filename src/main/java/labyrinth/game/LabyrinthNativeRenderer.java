package labyrinth.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import javax.microedition.khronos.opengles.GL11;

import labyrinth.Labyrinth;

/**
 * Canvas renderer. The board and wall shadows are baked once per level into shadowBuffer; each
 * frame then draws holes, ball and walls on top.
 */
public class LabyrinthNativeRenderer implements LabyrinthRenderer {
    /**
     * Frames per second update interval in ms.
     */
    private final static int FPS_UPDATE_INTERVAL = 1000;

    public LabyrinthNativeRenderer(Context context) {
        mContext = context;
        // Use our snazzy custom texture for the floor.
        imgBoard = GraphicsLoader.getInstance(context).imgBoard;
        // To start with, we will need to redraw the entire canvas.
        redrawAll = true;

        // Create our rectangles. These are used to lower the number of objects
        // that are created on the fly.
        tmpDirtyRect = new Rect(0, 0, 0, 0);
        tmpRect = new Rect();
        dirtyRectPaint = new Paint();
        dirtyRectPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * setupCurrentLevel draws into shadowBuffer, so GL_SetRenderViewport must have run first.
     */
    public void setLevel(Level pLevel) {
        mLevel = pLevel;
        setupCurrentLevel(mLevel);
    }

    public void drawFrame(Object data) {
        Canvas c = (Canvas) data;

        // Order matters: the baked background wipes the previous frame, and walls are drawn after
        // the ball so the ball passes under them.
        synchronized (this) {
            // Stamp the shadows down on the canvas. We can then
            // just draw over the canvas after this point, as the shadows
            // never need to be moved or updated during the gameplay.
            c.drawBitmap(shadowBuffer, 0, 0, null);
            // Draw in the hole objects
            for (int i = 0; i < mLevel.nbrHoles; i++) {
                mLevel.ppHoles[i].paint(c, Labyrinth.renderOffsetX, Labyrinth.renderOffsetY, true);
            }
            // Draw in the ball
            mLevel.pBall.paint(c);
            // Draw in the box objects
            for (int i = 0; i < mLevel.nbrBoxes; i++) {
                mLevel.ppBoxes[i].paint(c);
            }
            // Cleared only after a frame is drawn, so invalidate has already reported the full
            // area for this frame.
            if (redrawAll) {
                redrawAll = false;
            }
        }
    }

    /**
     * A full redraw returns the whole render area. Otherwise it returns the union of the previous
     * and current ball rects, clamped to the render area, so the ball's old position is repainted
     * too.
     */
    public Rect invalidate(Level lvl) {
        Rect ret;

        // The first call must take this branch because dirtyRect is still null. The constructor
        // sets redrawAll for that reason.
        if (redrawAll) {
            dirtyRect = lvl.pBall.getDirtyRect();
            mLevel.setLoadingLevel(false);
            dirtyRect.left = Labyrinth.renderOffsetX;
            dirtyRect.top = Labyrinth.renderOffsetY;
            dirtyRect.right = Labyrinth.renderOffsetX + Labyrinth.renderWidth;
            dirtyRect.bottom = Labyrinth.renderOffsetY + Labyrinth.renderHeight;
            ret = dirtyRect;
        } else {
            // Get the ball dirty rect and we can minimise the calling interval
            // based on that as we will have a dirty rect that has previously
            // been reported.
            Rect tmp = lvl.pBall.getDirtyRect();
            int x1 = Math.min(dirtyRect.left, tmp.left);
            int x2 = Math.max(dirtyRect.right, tmp.right);
            int y1 = Math.min(dirtyRect.top, tmp.top);
            int y2 = Math.max(dirtyRect.bottom, tmp.bottom);

            if (x1 < Labyrinth.renderOffsetX) {
                x1 = Labyrinth.renderOffsetX;
            }
            if (x2 > (Labyrinth.renderWidth + Labyrinth.renderOffsetX)) {
                x2 = Labyrinth.renderWidth + Labyrinth.renderOffsetX;
            }

            if (y1 < Labyrinth.renderOffsetY) {
                y1 = Labyrinth.renderOffsetY;
            }
            if (y2 > (Labyrinth.renderHeight + Labyrinth.renderOffsetY)) {
                y2 = Labyrinth.renderHeight + Labyrinth.renderOffsetY;
            }

            tmpRect.set(x1, y1, x2, y2);

            // Remember the current ball rect so the next union covers where the ball is now.
            dirtyRect.set(tmp);

            ret = tmpRect;
        }
        return ret;
    }

    private void createWallShadows(Level lvl) {
        // Shadow offset in reference units, shifting shadows down and to the right before the
        // blur.
        int offsetx = 3;
        int offsety = 4;
        Paint p = new Paint();

        p.setFlags(Paint.FILTER_BITMAP_FLAG);
        p.setFilterBitmap(true);
        p.setMaskFilter(new BlurMaskFilter(6f, BlurMaskFilter.Blur.NORMAL));

        p.setARGB(180, 0, 0, 0);

        for (int i = 0; i < lvl.nbrBoxes; i++) {
            int x1 = (int) (lvl.ppBoxes[i].tl.x + offsetx);
            // tl and br are flipped against the 480-unit reference height, the same way Hole does
            // it.
            int y1 = (Labyrinth.SCREEN_HEIGHT - (int) lvl.ppBoxes[i].tl.y + offsety);
            int x2 = (int) lvl.ppBoxes[i].br.x + offsetx;
            int y2 = (Labyrinth.SCREEN_HEIGHT - (int) lvl.ppBoxes[i].br.y + offsety);

            // Apply scale and offset
            float scaledX1 = Labyrinth.renderOffsetX + x1 * Labyrinth.renderScale;
            float scaledY1 = Labyrinth.renderOffsetY + y1 * Labyrinth.renderScale;
            float scaledX2 = Labyrinth.renderOffsetX + x2 * Labyrinth.renderScale;
            float scaledY2 = Labyrinth.renderOffsetY + y2 * Labyrinth.renderScale;

            shadowCanvas.drawRect(scaledX1, scaledY1, scaledX2, scaledY2, p);
        }
    }

    public void drawDirtyRects(Canvas c, View v, Level lvl) {
        // This is the debug view - it allows an intuitive visualisation of
        // the dirty rects that we are calculating for screen redraw.
        v.invalidate();

        // On the first call there is no previous rect, so the ball's own rect is used.
        if (dirtyRect == null)
            dirtyRect = new Rect(lvl.pBall.getDirtyRect());

        tmpDirtyRect.set(dirtyRect);
        tmpDirtyRect.union(lvl.pBall.getDirtyRect());

        c.drawRect(tmpDirtyRect, dirtyRectPaint);
        dirtyRect.set(lvl.pBall.getDirtyRect());
    }

    /**
     * Setup the scene that the PhysicsObjects are going to exist in. In other
     * words, this is the "environment" or setting that the physics objects
     * exist in at a point in time whilst the game is running at a given level.
     * 
     * @param theLevel
     */
    public void setupCurrentLevel(Level theLevel) {
        shadowCanvas = new Canvas(shadowBuffer);

        // Source and destination are the same size, so the floor image is copied unscaled from its
        // top-left corner.
        Rect dest = new Rect(Labyrinth.renderOffsetX, Labyrinth.renderOffsetY, Labyrinth.renderOffsetX
                + Labyrinth.renderWidth, Labyrinth.renderOffsetY + Labyrinth.renderHeight);

        Rect src = new Rect(0, 0, Labyrinth.renderWidth, Labyrinth.renderHeight);

        shadowCanvas.drawBitmap(imgBoard, src, dest, null);

        createWallShadows(theLevel);
    }

    public void sizeChanged(GL11 gl, int width, int height) {
    }

    public void surfaceCreated(GL11 gl) {
    }

    /**
     * Only the canvas is dropped. shadowBuffer is shared through GraphicsLoader and stays alive.
     */
    public void closeDown() {
        shadowCanvas = null;
    }

    private Context mContext;
    private Bitmap shadowBuffer;
    private Canvas shadowCanvas;
    private int fpsNbrOfFrames;
    private Rect dirtyRect;
    private long fpsLastUpdate;
    private Level mLevel;

    /**
     * The calculated frames per second.
     */
    private float fps;

    /**
     * Used when calculating dirty rects of the ball.
     */
    private Rect tmpDirtyRect;
    private Paint dirtyRectPaint;

    private Rect tmpRect;
    private boolean redrawAll;
    private Bitmap imgBoard;
    /**
     * The arguments are ignored; this only fetches the shared window-sized shadow map.
     */
    public void GL_SetRenderViewport(int offX, int offY, int width, int height) {
        shadowBuffer = GraphicsLoader.getInstance(mContext).get2DShadowMap();
    }

    public void scheduleFullRedraw() {
        redrawAll = true;
    }
}
