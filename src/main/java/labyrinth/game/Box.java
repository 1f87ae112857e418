package labyrinth.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import labyrinth.Labyrinth;

/**
 * Axis-aligned wall block given by four corners, drawn with a randomly placed crop of a shared
 * texture.
 */
public class Box {
	
	protected static boolean DEBUG = false;

	protected Point tl;
	protected Point tr;
	protected Point br;
	protected Point bl;
	protected Point centre;
	protected String name;
	private Bitmap image;

    private int offX;
    private int offY;
    private Rect dest;
    private Rect src;

	public Box(Context context, Point aTl, Point aTr, Point aBl, Point aBr, String aName) {
		tl = aTl;
		tr = aTr;
		br = aBr;
		bl = aBl;
		
		centre = new Point();
		centre.x = tl.x + (tr.x - tl.x) / 2.f;
		centre.y = tl.y + (bl.y - tl.y) / 2.f;
		
		name = aName;

        float w = tr.x - tl.x;
        float h = tl.y - bl.y;

        // A box wider than tall uses the horizontal texture. A square box gets the vertical one.
        if(w > h) {
			image = GraphicsLoader.getInstance( context ).imgBoxHor;
        } else {
			image = GraphicsLoader.getInstance( context ).imgBoxVert;
		}
		// Randomize offset used to display an image section
		float totalW = image.getWidth();
        float totalH = image.getHeight();
        // The crop is taken at the box's on-screen size, so the offset ranges from 0 to
        // totalW - w * renderScale and the crop ends inside the texture. A 256 px texture and a
        // 56 px box at renderScale 1 give 0 to 199.
        offX = (int)((1.f - w * Labyrinth.renderScale / totalW) * (Math.random()) * totalW);
        offY = (int)((1.f - h * Labyrinth.renderScale / totalH) * (Math.random()) * totalH);

        dest = new Rect(0, 0, 0, 0);
        src = new Rect(0, 0, 0, 0);

        if(DEBUG) Log.v(Labyrinth.TAG, "Creating box " + name + " at x1:" + tl.x + " y1:" + tl.y + " x2:" + br.x + " y2:" + br.y);
	}

	public void paint(Canvas canvas) {

        int x1 = (int) tl.x;
        // Level y grows upward, so it is flipped to canvas rows before scaling.
        int y1 = Labyrinth.SCREEN_HEIGHT - (int) tl.y;
        int x2 = (int) br.x;
        int y2 = Labyrinth.SCREEN_HEIGHT - (int) br.y;


        x1 = (int)(x1 * Labyrinth.renderScale + Labyrinth.renderOffsetX);
        y1 = (int)(y1 * Labyrinth.renderScale + Labyrinth.renderOffsetY);
        x2 = (int)(x2 * Labyrinth.renderScale + Labyrinth.renderOffsetX);
        y2 = (int)(y2 * Labyrinth.renderScale + Labyrinth.renderOffsetY);


        dest.set(x1, y1, x2, y2);
		// The source crop has the box's on-screen size, so the texture is drawn 1:1 without
		// stretching.
		src.set(offX, offY, offX + (x2 - x1), offY + (y2 - y1));
        canvas.drawBitmap(image, src, dest, null);

	}

}
