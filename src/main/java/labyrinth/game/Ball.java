/*
 * Draws the ball on each frame in one of two ways. A ball hidden after falling into an ordinary
 * hole is drawn as frames cut from a vertical strip image, timed from disappearTime against the
 * Level clock. Otherwise it picks one of four ball and shadow bitmap variants by the fractional
 * render position and draws the shadow, then the ball. Either way it records the screen area it
 * touched in dirtyRect. Level coordinates have y growing upward and are flipped against
 * Labyrinth.SCREEN_HEIGHT, then scaled and offset by Labyrinth's static render values.
 */
package labyrinth.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import labyrinth.Labyrinth;

public class Ball {
	
	protected static boolean DEBUG = false;

	private Bitmap ballImage;
	private Bitmap ballImage_d;
	private Bitmap ballImage_r;
	private Bitmap ballImage_dr;
	private Bitmap ballShadowImage;
	private Bitmap ballShadowImage_d;
	private Bitmap ballShadowImage_r;
	private Bitmap ballShadowImage_dr;

    private Bitmap imgfallHole;

    /**
     * The shadow is drawn this many pixels right of and below the ball, and the dirty rect grows
     * by the same amount.
     */
    private int shadowOffset;
	
	private int diameter;
	private int width;
	private int height;
	/**
	 * Radius
	 */
	float radius;
	boolean bVisible;
	private Rect dirtyRect;
    private Level level;
    /**
     * Start time for both the fall animation and the fade-in wait in App_Run.
     */
    long disappearTime;
    public int disappearHoleIndex;
    public boolean lockAcc;
    private Rect src;
    private Rect dest;


    /**
	 * Position
	 */
	Point position;

	
	/**
	 * Width, height and diameter all come from the ball bitmap's width, so the ball is drawn
	 * square.
	 */
	public Ball(Context context, Level aLevel) {
        ballImage = GraphicsLoader.getInstance(context).imgBall;
        ballImage_d = GraphicsLoader.getInstance(context).imgBall_d;
        ballImage_r = GraphicsLoader.getInstance(context).imgBall_r;
        ballImage_dr = GraphicsLoader.getInstance(context).imgBall_dr;
        ballShadowImage = GraphicsLoader.getInstance(context).imgBallShadow;
        ballShadowImage_d = GraphicsLoader.getInstance(context).imgBallShadow_d;
        ballShadowImage_r = GraphicsLoader.getInstance(context).imgBallShadow_r;
        ballShadowImage_dr = GraphicsLoader.getInstance(context).imgBallShadow_dr;
        imgfallHole = GraphicsLoader.getInstance(context).imgFallHole;
		diameter = ballImage.getWidth();
		width = ballImage.getWidth();
		height = ballImage.getWidth();
		radius = diameter / 2.f;
		position = new Point();
		shadowOffset = 4;
		bVisible = true;
        dirtyRect = new Rect();
        this.level = aLevel;
        lockAcc = false;
        src = new Rect(0, 0, 0, 0);
        dest = new Rect(0, 0, 0, 0);

    }

    // bHidden:		the ball becomes invisible, e.g. when it falls into a hole
    // bSetTimeAndHole:	True to also record the disappear time and hole
    void setBallLockState(Level ballLevel, boolean bLocked, boolean bHidden, boolean bSetTimeAndHole, long iTime, int nHole) {
			// Visibility is the inverse of bHidden. Time and hole are recorded only when asked, so
			// the ball can be shown again without losing them.
			bVisible = !bHidden;

        if(bSetTimeAndHole) {
            disappearTime = iTime;
            disappearHoleIndex = nHole;
        }
    }

    public void paint(Canvas canvas) {

        drawFallHoleAnimation(canvas);

    }

    private void drawFallHoleAnimation(Canvas canvas) {
        if(!bVisible && disappearHoleIndex >= 0 && disappearHoleIndex != level.endHole) {
            // One frame every 20 ms: 200 ms after disappearing gives frame 10, whose source rows
            // at scale 1 run from 341 to 375.
            int nCurFrame = (int)((level.iTime - disappearTime) / 20);
            float fFrameHeight = 34.13f * Labyrinth.renderScale;
            int imgSize = imgfallHole.getWidth();

            src.set(0, (int)(nCurFrame * fFrameHeight), imgSize, (int)(nCurFrame * fFrameHeight) + (int) fFrameHeight);

            Point holePos = level.ppHoles[disappearHoleIndex].centre;
            float px = holePos.x;
            // Flips y: a hole centre at level y 100 lands at row 380 before scaling and offset.
            float py = (Labyrinth.SCREEN_HEIGHT - (int) holePos.y);
            px = px * Labyrinth.renderScale + Labyrinth.renderOffsetX;
            py = py * Labyrinth.renderScale + Labyrinth.renderOffsetY;

            dest.set((int)(px - imgSize / 2.f),
                    (int)(py - fFrameHeight / 2.f),
                    (int)(px - imgSize / 2.f) + imgSize,
                    (int)(py - fFrameHeight / 2.f) + (int) fFrameHeight);

            // Only the animation frame is marked dirty while falling.
            dirtyRect.set(dest);
            canvas.drawBitmap(imgfallHole, src, dest, null);
        } else {
            drawSubPixelAnimatedBall(canvas);
        }
    }

    private void drawSubPixelAnimatedBall(Canvas canvas) {

        // No render offset here; paint and the dirty rect add it later.
        float renderPosX = position.x * Labyrinth.renderScale;
        float renderPosY = (Labyrinth.SCREEN_HEIGHT - position.y) * Labyrinth.renderScale;

        int x1 = (int) renderPosX - Math.round(width / 2.f);
        int x2 = x1 + width;
        int y1 = (int) renderPosY - Math.round(height / 2.f);
        int y2 = y1 + height;

        // Fractional part of the position: 100.7 % 100 gives 0.7. Below 1.0 the divisor is 0, the
        // float remainder is NaN, and both tests below are false.
        float dx = renderPosX % (int)renderPosX;
        float dy = renderPosY % (int)renderPosY;

        // A fraction above 0.5 shifts the ball one pixel right and uses the r variants; a y
        // fraction of 0.5 or less picks the d variants. At (100.7, 200.2) this draws at x1 + 1
        // with the dr images.
        if(dx > 0.5f) {
            if(dy > 0.5f) {
                paint(x1 + 1, y1, x2 + 1, y2, ballImage_r, ballShadowImage_r, canvas);
            } else {
                paint(x1 + 1, y1, x2 + 1, y2, ballImage_dr, ballShadowImage_dr, canvas);
            }
        } else {
            if(dy > 0.5f) {
                paint(x1, y1, x2, y2, ballImage, ballShadowImage, canvas);
            } else {
                paint(x1, y1, x2, y2, ballImage_d, ballShadowImage_d, canvas);
            }
        }

        // Pads 10 px on every side, plus the shadow offset on the right and bottom, so the next
        // redraw clears both the ball and its shadow.
        getDirtyRect().set(x1 - 10 + Labyrinth.renderOffsetX, y1 - 10 + Labyrinth.renderOffsetY,
                x2 + shadowOffset + 10 + Labyrinth.renderOffsetX, y2 + shadowOffset + 10 + Labyrinth.renderOffsetY);
    }


    /**
     * The shadow goes first so the ball covers it where they overlap. Both use the whole bitmap as
     * the source.
     */
    private void paint(int x1, int y1, int x2, int y2, Bitmap ball, Bitmap ball_shadow, Canvas canvas) {
        float ox1 = Labyrinth.renderOffsetX + (float) x1;
        float oy1 = Labyrinth.renderOffsetY + (float) y1;
        float ox2 = Labyrinth.renderOffsetX + (float) x2;
        float oy2 = Labyrinth.renderOffsetY + (float) y2;

        src.set(0, 0, width, height);
        dest.set((int) ox1 + shadowOffset, (int) oy1 + shadowOffset, (int) ox2 + shadowOffset, (int) oy2 + shadowOffset);
        canvas.drawBitmap(ball_shadow, src, dest, null);

        src.set(0, 0, width, height);
        dest.set((int) ox1, (int) oy1, (int) ox2, (int) oy2);
        canvas.drawBitmap(ball, src, dest, null);
    }

	public Rect getDirtyRect() {
		return dirtyRect;
	}
}
