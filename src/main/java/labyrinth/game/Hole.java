/*
 * Represents a round hole or the level goal at a level point, and draws its image centred on that
 * point. The constructor picks the goal image when the name is exactly "h_end" and an ordinary
 * hole image otherwise, both taken from the shared GraphicsLoader. paint maps the centre from
 * level coordinates into canvas pixels and draws the image there.
 */
package labyrinth.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import labyrinth.Labyrinth;

public class Hole 
{
	protected String name;
	protected Point centre;
	protected int radius;

	private Rect src,dest;

	private Bitmap holeImage;

	private int width,height;

	public Hole(Context cntx, Point pt, String objName)
	{
		centre = pt; 
		name = objName;
	
		// check to see if this hole is supposed to be the end goal
		if(objName.compareTo("h_end") == 0)
		{
			holeImage = GraphicsLoader.getInstance(cntx).imgGoal;
		} else 
		{
			holeImage = GraphicsLoader.getInstance(cntx).imgHole;
		}
	
		width = holeImage.getWidth();
		height = holeImage.getHeight();
		// The radius comes from the image rather than from level data: half its width, e.g. 16 for
		// a 32-pixel image.
		radius = width / 2;

		src = new Rect(0, 0, 0, 0);
		dest = new Rect( 0,0,0,0 );

		if(DEBUG)
			Log.v(Labyrinth.TAG, "Creating hole " + name + " at x:"+centre.x+" y:"+centre.y);
	}

	protected static boolean DEBUG = false;

	public void paint(Canvas c, int xOff , int yOff , boolean TransformCoordinates)
	{
		float scaleX,scaleY;
		
		// When true, level coordinates are scaled to the render area; when false, they are used as
		// canvas pixels.
		if( TransformCoordinates )
		{
			scaleX = (Labyrinth.renderWidth / (float) Labyrinth.LEVEL_WIDTH );
			scaleY = (Labyrinth.renderHeight / (float) Labyrinth.LEVEL_HEIGHT );
		} else
		{
			scaleX = 1;
			scaleY = 1;
		}


		int xx = (int)centre.x;
		// Flips the y axis, because level y grows upward while canvas y grows downward: with a
		// SCREEN_HEIGHT of 720, a centre.y of 100 becomes 620.
		int yy =  (Labyrinth.SCREEN_HEIGHT - (int)centre.y);

		float x = xx * scaleX;
		float y = yy * scaleY;


		x = x + xOff; 
		y = y + yOff; 

		src.set(0, 0,  width, height);

		// Only the position is scaled; the image keeps its loaded size and is centred on (x, y),
		// e.g. x of 100 with width 32 gives left 84 and right 116.
		dest.set( (int)(x-width / 2.0f),  (int)(y-height / 2.0f),  (int)(x-width / 2.0f)+width,  (int)(y-height / 2.0f)+height);

		c.drawBitmap( holeImage, src, dest, null );

	}

}
