/*
 * Draws a pack's progress as small squares in rows of five, one square per level. Squares before
 * the completed count are green, the rest light gray, and the current level gets a red outline.
 * The data comes from the constructor and can be replaced with setLevelData, which redraws.
 */
package labyrinth.screen.level;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class LevelPackDotView extends View {
	
	private static final int NUM_COLS = 5;
	private static final int NUM_ROWS = 3;
	private static final int PADDING = 8;
	private static final int SIZE = 6;
	private int levels, completed, current;
	private Paint pGreen, pGray, pRed;
	
	public LevelPackDotView(Context context, int nLevels, int nCompleted, int nCurrent) {
		super(context);
		levels = nLevels;
		completed = nCompleted;
		current = nCurrent;
		
		pGreen = new Paint();
		pGreen.setColor(Color.GREEN);
		pGray = new Paint();
		pGray.setColor(Color.LTGRAY);
		pRed = new Paint();
		pRed.setColor(Color.RED);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Width fits five columns: one 6-pixel square plus four 8-pixel steps gives 6 + 8*4 = 38;
		// the fixed height of 26 holds three rows, which end at 2*8 + 6 = 22.
		int w = SIZE + PADDING * (NUM_COLS-1);
		int h = 26;
		setMeasuredDimension(w, h);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		int cx, cy;
		for (int i = 0; i < levels; i++) {
			// Level i sits at column i%5 and row i/5 on an 8-pixel grid, e.g. i = 7 draws at (16,
			// 8).
			cx = (i % NUM_COLS) * PADDING;
			cy = (i  / NUM_COLS) * PADDING;
			
			// bg
			if (i < completed) {
				canvas.drawRect(cx, cy, cx + SIZE, cy + SIZE, pGreen);
			} else {
				canvas.drawRect(cx, cy, cx + SIZE, cy + SIZE, pGray);
			}
			
			// current level
			if (i == current) {
				// The outline is four one-pixel lines; the bottom and right edges are drawn at
				// SIZE - 1 so they fall on the square's last row and column.
				canvas.drawLine(cx, cy, cx + SIZE, cy, pRed);						// top
				canvas.drawLine(cx, cy + SIZE - 1, cx + SIZE, cy + SIZE - 1, pRed);	// bottom
				canvas.drawLine(cx + SIZE - 1, cy, cx + SIZE - 1, cy + SIZE, pRed);	// right
				canvas.drawLine(cx, cy, cx, cy + SIZE, pRed);						// left
			}
		}
		
	}
	
	/**
	 * Stores the values and redraws the dots.
	 */
	public void setLevelData(int levels, int completed, int current) {
		this.levels = levels;
		this.completed = completed;
		this.current = current;
		invalidate();
	}
}
