package labyrinth.screen.level;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.LinkedList;

/**
 * Only the first count items are shown. addItem stores an item, and it becomes visible only after
 * notifyAdd, which shows one more item at a time, up to the list size. Loader threads add items
 * while the list shows them, so the item list is read and changed under the adapter's lock.
 */
public class LevelPackAdapter extends BaseAdapter {
	private Context context;
	private int count;
	private LinkedList<LevelPackInfo> levelPacks;

	public LevelPackAdapter(Context context, LinkedList<LevelPackInfo> data) {
		this.context = context;
		this.count = 0;
		if(levelPacks == null){
			levelPacks = new LinkedList<LevelPackInfo>();
		} else {
			levelPacks = data;
		}
	}
	
	public int getCount() 
	{
		return count;
	}

	public synchronized Object getItem(int position) 
	{
		return levelPacks.get(position);
	}

	public synchronized void addItem(LevelPackInfo lpi){
		levelPacks.add(lpi);
	}
	
	public synchronized void removeItem(LevelPackInfo lpi){
		levelPacks.remove(lpi);
		// Decrements count whether or not the item was in the list.
		count--;
	}
	
	public synchronized void notifyAdd(){
		if(count<levelPacks.size()){
			count++;
		}
	}
	
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled row is refilled through updateView instead of being rebuilt.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		LevelPackInfo lpr = (LevelPackInfo) getItem(position);
		LevelPackRowView lpv;
		if(convertView == null) {
			lpv = new LevelPackRowView(context, 
									   lpr.getName(), 
									   lpr.getAuthor(), 
									   lpr.getNumLevels(), 
									   lpr.getNumCompleted(), 
									   lpr.getCurrentLevel());
		} else {
			lpv = (LevelPackRowView)convertView;
			lpv.updateView(lpr.getName(), lpr.getAuthor(), lpr.getNumLevels(), lpr.getNumCompleted(), lpr.getCurrentLevel());
		}
		return lpv;
	}
}
