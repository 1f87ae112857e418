/*
 * Draws a two-axis spirit level for tilt calibration: a vertical and a horizontal gauge bitmap,
 * each with a bubble that a background DrawThread moves according to the filtered accelerometer
 * reading plus a stored offset. The surface callbacks control the thread: surfaceCreated starts a
 * fresh DrawThread, and surfaceDestroyed stops it and joins it before the surface goes away.
 * offsetX and offsetY are shared between threads. The UI thread sets them through setOffset or
 * calibrate, and the draw thread reads them every frame. calibrate stores the negated current
 * reading as the new offset, so the present tilt becomes the level's centre.
 */
package labyrinth.screen.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import labyrinth.Labyrinth;
import labyrinth.game.GraphicsLoader;
import labyrinth.input.Acc;

public class CalibrationView extends SurfaceView implements SurfaceHolder.Callback {

	private DrawThread dt;

	private SurfaceHolder holder;
	private Acc acc;

	private Bitmap imgHor;
	private Bitmap imgVert;
	private Bitmap imgBubbleHor;
	private Bitmap imgBubbleVert;

	/**
	 * Bitmap sizes are read once in the constructor, so the layout and the bubble travel follow
	 * the loaded images.
	 */
	private int VertHeight, VertWidth, HorWidth, HorHeight;
	private int VertBubbleHeight, HorBubbleWidth;

	/**
	 * Added to each raw reading before clamping; 0 on both axes means no correction.
	 */
	private float offsetX, offsetY;

	/**
	 * The last corrected and clamped reading, written by the draw thread on every frame.
	 */
	private float x, y;

	public CalibrationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Needs to get key events
		setFocusable(true);

		//everything that needs to be loaded from a resources get it here:
		imgHor = GraphicsLoader.getInstance(context).imgCalibrateHor;
		imgVert = GraphicsLoader.getInstance(context).imgCalibrateVert;
		imgBubbleHor = GraphicsLoader.getInstance(context).imgCalibrateBubbleHor;
		imgBubbleVert = GraphicsLoader.getInstance(context).imgCalibrateBubbleVert;

		VertHeight = imgVert.getHeight();//Height of the vertical image
		VertWidth = imgVert.getWidth();
		HorWidth = imgHor.getWidth();
		HorHeight = imgHor.getHeight();
		VertBubbleHeight = imgBubbleVert.getHeight();
		HorBubbleWidth = imgBubbleHor.getWidth();
		offsetX = 0;
		offsetY = 0;
		acc = Acc.getInstance(context);
		
		
		holder = getHolder();		
		holder.addCallback(this);
		dt = new DrawThread(holder, this);
	}
	
	
	public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {
		
	}

	public void surfaceCreated(SurfaceHolder h) {
    	dt.setRunning(true);
    	dt = new DrawThread(holder, this);
		dt.start();	
		
	}

	public void surfaceDestroyed(SurfaceHolder h) {
		boolean retry = true;
		dt.setRunning(false);
		// The join is retried after each interruption, so the method returns only once the thread
		// has stopped drawing on the surface.
		while (retry) {
			try {
				dt.join(); 
				retry = false;
			} catch (InterruptedException e) {
				
			}
		}
	}
	
	
	public void setOffset(float xVal, float yVal){
		offsetX = xVal;
		offsetY = yVal;
	}
	
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The height fits the vertical gauge, a 10 px gap, the horizontal gauge and 10 px below
		// it; the horizontal gauge is drawn at y = VertHeight+10 to match.
		setMeasuredDimension(Labyrinth.windowWidth, VertHeight + 10 + HorHeight + 10);
	}

	public void calibrate(SharedPreferences settings){
		// Negating the current reading makes reading + offset zero at this tilt; for example, a
		// filtered X of 1.2 gives offsetX -1.2, so the bubble sits centred.
		offsetX = acc.GetXFiltered() * -1;
		offsetY = acc.GetYFiltered() * -1;
		
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putFloat("offsety", offsetY);
		editor.putFloat("offsetx", offsetX);
		
		// These keys match the ones SettingsScreenActivity.onCreate reads back into setOffset.
		editor.commit();
	}
	

	private class DrawThread extends Thread {
		private boolean mRun;
		
		SurfaceHolder sHolder;
		
		public DrawThread(SurfaceHolder h, View v) {
			sHolder = h;
			mRun = true;
		}
		
		public void setRunning(boolean b) {
			mRun = b;
		}

		
		@Override
		public void run() {
			super.run();
			
			while (mRun) {
				Canvas c = null;
				try {
				c = sHolder.lockCanvas();
				synchronized (sHolder) {
					y = acc.GetYFiltered(); //Get accelerometer Y
					x = acc.GetXFiltered(); //Get accelerometer X
					
					y += offsetY;
					x += offsetX;
					
					// Clamping to ±5 keeps the bubble travel inside its gauge.
					if(x > 5){ x = 5; }
					if(x < -5){ x = -5;}
					if(y > 5){ y = 5; }
					if(y < -5){ y = -5;}
					
					// This is integer division. With HorWidth 200 and HorBubbleWidth 40, horConst
					// is 16, so x at ±5 moves the bubble 80 px either side of its centred start of
					// 80, spanning 0 to 160 inside the image.
					float horConst = (HorWidth - HorBubbleWidth) /10; 
					float verConst = (VertHeight - VertBubbleHeight)/10 ; 
					
					
					float vertPosX = (Labyrinth.windowWidth - VertWidth) / 2f ;//(Horizontal position, for centering)
					float horPosX = (Labyrinth.windowWidth - HorWidth) / 2f ;//(horizontal position, for centering)
					
					// Bubble positions that center them on their levels
					float bubbleVertStartPos = (VertHeight / 2) - (VertBubbleHeight / 2);
					float bubbleHorStartPos = (HorWidth / 2)  - (HorBubbleWidth / 2);

					c.drawColor(Color.BLACK);
					c.drawBitmap(imgVert, vertPosX, 0, null); //Draws the vertical image in the correct position
					c.drawBitmap(imgHor, horPosX, VertHeight+10 , null); //Draws the horizontal image in the correct position
					c.drawBitmap(imgBubbleVert, vertPosX, bubbleVertStartPos + y * verConst, null);
					// X is multiplied by -horConst, so a positive reading moves the horizontal
					// bubble left.
					c.drawBitmap(imgBubbleHor, horPosX + bubbleHorStartPos + x * -horConst, VertHeight+10, null);
				
					
				}

	
				} finally {
					// do this in a finally so that if an exception is thrown
					// during the above, we don't leave the Surface in an
					// inconsistent state
					if (c != null) {
						sHolder.unlockCanvasAndPost(c);
						
					}
				}
			}
			
			
		}
	}


	
}
