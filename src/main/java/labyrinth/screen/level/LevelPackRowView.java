/*
 * Builds one list row in a FrameLayout: the pack name at top left, a smaller "By:" author line
 * under it, and a LevelPackDotView centered at the right edge. updateView swaps in another pack's
 * data without creating views, which is how the adapter reuses a row that was passed back to it.
 */
package labyrinth.screen.level;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LevelPackRowView extends FrameLayout {
	
	private TextView text1, text2;
	private LevelPackDotView lpdv;


	public LevelPackRowView(Context context, String name, String author, int numLevels, int numCompleted, int currentLevel) {
		super(context);
		
		// The 70-pixel minimum height leaves room for the author line, which starts 38 pixels
		// down, and for the vertically centered dots.
		this.setMinimumHeight(70);
		
		text1 = new TextView(context);
		text1.setText(name);
		text1.setTextSize(19);
		FrameLayout.LayoutParams flp = new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		flp.leftMargin = 10;
		flp.topMargin = 12;
		flp.gravity = Gravity.LEFT | Gravity.TOP;
		this.addView(text1, flp);

		text2 = new TextView(context);
		text2.setText("By: " + author);
		text2.setTextSize(12);
		FrameLayout.LayoutParams flp2 = new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		flp2.leftMargin = 20;
		flp2.topMargin = 38;
		flp2.gravity = Gravity.LEFT | Gravity.TOP;
		this.addView(text2, flp2);
		
		lpdv = new LevelPackDotView(context, numLevels, numCompleted, currentLevel);
		FrameLayout.LayoutParams flp3 = new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		flp3.rightMargin = 20;
		flp3.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		this.addView(lpdv, flp3);
	}

	public void updateView(String name, String author, int numLevels, int numCompleted, int currentLevel) {
		text1.setText(name);
		text2.setText("By: " + author);
		// The dot view redraws itself through setLevelData, so no extra invalidate is needed here.
		lpdv.setLevelData(numLevels, numCompleted, currentLevel);
	}

	public LevelPackDotView getLevelPackDotView() {
		return lpdv;
	}
}
