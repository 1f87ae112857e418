package labyrinth.screen.level;

import android.os.Handler;
import android.os.Message;

/**
 * Message queue for post and send message that a new 
 * level has been added, and that we can refresh the UI. 
 * 
 */
public class LoadingHandler extends Handler {

	private LevelScreenActivity lsa;

	public LoadingHandler(LevelScreenActivity lsa) {
		super();
		this.lsa = lsa;
	}

	/**
	 * Notify level packs adapter that a level has been added and that the UI can be updated
	 */
    @Override
    public void handleMessage(Message msg) {
    	lsa.notifyItemAdded();
    	lsa.getLevelPackAdapter().notifyAdd();
    }

}
