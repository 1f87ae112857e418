/*
 * Runs the game logic for one level pack as a process-wide singleton that owns the Level, the
 * SoundManager that Level shares, and the CompletedLevelInfo handed out after a finish. App_Init
 * resets to level 0, App_Ext_SetCurLevel loads a level, App_Ext_StartLevel starts its clock and
 * hands the Level to the renderer, and App_Run is then called once per frame with the elapsed
 * milliseconds. The highest level index is read lazily from the count on disk whenever it is still
 * -1.
 */
package labyrinth.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Vibrator;

import labyrinth.game.sound.SoundManager;

public class App {


	protected static final int APP_RUNSTATE_COMPLETED_LPACK = 3;
	protected static final int APP_RUNSTATE_OUT_OF_TIME = 1;
	protected static final int APP_RUNSTATE_NORMAL = 0;
	protected static final int APP_RUNSTATE_COMPLETED_LEVEL = 2;
	protected static final int APP_RUNSTATE_PAUSED = 5;

	private static final int SCREEN_HEIGHT = 480;
    private static final int SCREEN_WIDTH = 320;
    /**
     * Milliseconds a hidden ball waits after disappearTime before App_Run makes it visible again.
     */
    public static final int BALL_FADE_IN_TIME = 1500;

	private SoundManager sm;
	private Level theLevel;
	private CompletedLevelInfo completedLevelInfo;



    private LabyrinthRenderer theRenderer;
	/**
	 * Set by App_Ext_StartLevel so that the first App_Run afterwards moves the ball by zero time.
	 */
	private boolean firstRenderLoop;
	private boolean paused;

	/**
	 * Singleton reference
	 */
	private static App singleInstance;

	/**
	 * Context
	 */
	private Context context;
	
	/**
	 * The SoundManager is shared with the Level. GraphicsLoader is touched so its singleton exists
	 * for this context.
	 */
	public App(Context aContext) {
        context = aContext;
        sm = new SoundManager(aContext);
        theLevel = new Level(context, sm);
        GraphicsLoader.getInstance( aContext );
		completedLevelInfo = new CompletedLevelInfo();
    }

    public void App_SetRenderer( LabyrinthRenderer renderer ) {
        theRenderer = renderer;
    }


	/**
	 * 
	 * @return New run state
	 */
	public int App_Run( long delta ) {

		long iTime = System.currentTimeMillis();
		// The frame delta is scaled so 50 ms counts as 1.0. A 25 ms frame gives 0.5 and a 100 ms
		// frame gives 2.0.
		float timeFactor = delta / 50.f;

		if(firstRenderLoop) {
			timeFactor = 0;
			firstRenderLoop = false;
		}

        // The level clock is updated before the pause check, so Level time keeps moving while
        // App_Run returns PAUSED.
        theLevel.iTime = iTime;
		
		if( paused ) {
			return APP_RUNSTATE_PAUSED;
		}

			// Returns the index of the hole the ball fell into, or -1.
			int holeNbr = theLevel.updatePosition(timeFactor);
				
			if( holeNbr != -1 ) {
				
				// We fell into a hole

				theLevel.pBall.bVisible = false;

				theLevel.initBallState(true, true, true, holeNbr);

				theLevel.vibrate(16);
				
				if( holeNbr == theLevel.endHole ) {
					
					// End Hole!
					theLevel.sm.playPing();
					
					completedLevelInfo.iLevelNbr = theLevel.curLevel;
					// Milliseconds become seconds: a 90000 ms limit is reported as 90.0.
					completedLevelInfo.maxTime = theLevel.iTimeLimit / 1000.f;
					completedLevelInfo.completedTime = (theLevel.iTime - theLevel.iStartTime) / 1000.f;

					if(theLevel.iMaxLevelIdx < 0) {
						App_Ext_FindMaxLevelsOnDisk();						
					}
					
					int iNextLevel = theLevel.curLevel + 1;
					// With 10 levels on disk the highest index is 9, so finishing level 9 gives
					// next 10 > 9 and ends the pack.
					if( iNextLevel > theLevel.iMaxLevelIdx ) {
						return APP_RUNSTATE_COMPLETED_LPACK;
					} else {
						return APP_RUNSTATE_COMPLETED_LEVEL;
					}
				} else {
					// Falling into any other hole restarts the level timer from now.
					theLevel.iStartTime = theLevel.iTime;
				}
			} 
			
			// While hidden, the ball state is reset every frame. Once the fade time has passed it
			// is shown again: a ball gone at 10000 ms reappears on the first frame at 11500 ms or
			// later.
			if(!theLevel.pBall.bVisible) {
				theLevel.initBallState(true, !theLevel.pBall.bVisible, false, -1);
				if(iTime >= theLevel.pBall.disappearTime + BALL_FADE_IN_TIME) {
					theLevel.pBall.setBallLockState(theLevel, false, false, true, theLevel.iTime, -1);
				}
			}
		
		return APP_RUNSTATE_NORMAL;
	}


	/**
	 * Clamps to the last index on disk: asking for 20 with 12 levels stored gives 11.
	 */
	public void App_Ext_SetMaxLevel(int iMaxLevel) {
		int iMaxLevOnDisk = GameInfo.GetNbrLevelsOnDisk() - 1;
		if( iMaxLevel > iMaxLevOnDisk ) {
			theLevel.iMaxLevelIdx = iMaxLevOnDisk;
		} else {
			theLevel.iMaxLevelIdx = iMaxLevel;
		}
	}
	
	public int App_Ext_FindMaxLevelsOnDisk() {
        theLevel.iMaxLevelIdx = GameInfo.GetNbrLevelsOnDisk() - 1;
        return theLevel.iMaxLevelIdx;
	}

	
	/**
	 * Resets the level state to the first level (0)
	 *
	 */
	public void App_Init( long iStartTime ) {
		// -1 means not yet known, which makes the next level change or completion count the levels
		// on disk.
		theLevel.iMaxLevelIdx = -1;
		theLevel.iTime = iStartTime;
		theLevel.width = SCREEN_WIDTH;
		theLevel.height = SCREEN_HEIGHT;
		theLevel.curLevel = 0;
		theLevel.lastTx = 0;
		theLevel.lastTy = 0;
		paused = false;

        theLevel.initBallState( true, false, true, -1 );
	}

	void App_Destroy() {
	}
	
	int App_Ext_GetCurLevel() {
		return theLevel.curLevel;
	}
	
	/**
	 * Rejects an index outside 0 to the highest index. If the requested level fails to load, it
	 * falls back to level 0 and returns the result of that second load.
	 */
	public boolean App_Ext_SetCurLevel(int iNextLevel) {
		if(theLevel.iMaxLevelIdx < 0) {
			App_Ext_FindMaxLevelsOnDisk();
		}
	
		if( iNextLevel < 0 || iNextLevel > theLevel.iMaxLevelIdx ) {
			return false;
		}

		theLevel.curLevel = iNextLevel;

		// Hiding the ball with disappearTime set to now makes App_Run fade it back in after
		// BALL_FADE_IN_TIME.
		theLevel.pBall.bVisible = false;
        theLevel.pBall.disappearTime = theLevel.iTime;
		theLevel.initBallState(true, false, true, -1);

		boolean bRet = true;
		
		if( !theLevel.LoadLevel( theLevel.curLevel )) {		
			theLevel.curLevel = 0;
			bRet = theLevel.LoadLevel( theLevel.curLevel );
		}
		
		return bRet; 
	}

	/**
	 * Moves only if a next level exists; otherwise it returns false and curLevel stays unchanged.
	 */
	boolean App_Ext_IncCurLevelNbr() {
		if(theLevel.iMaxLevelIdx < 0) {
			App_Ext_FindMaxLevelsOnDisk();
		}
	
		boolean bRet = false;

		int iNextLevel = theLevel.curLevel + 1;
		
		if( iNextLevel <= theLevel.iMaxLevelIdx ) {
			theLevel.curLevel = iNextLevel;
			bRet = App_Ext_SetCurLevel(theLevel.curLevel);
		}
		
		return bRet;
	}
	
	boolean App_Ext_DecCurLevelNbr() {
		if(theLevel.iMaxLevelIdx < 0) {
			App_Ext_FindMaxLevelsOnDisk();
		}

		boolean bRet = false;

		int iNextLevel = theLevel.curLevel - 1;		
	
		if( iNextLevel >= 0 ) {
			theLevel.curLevel = iNextLevel;
			bRet = App_Ext_SetCurLevel(theLevel.curLevel);
		}
		
		return bRet;
	}

	/**
	 * Expects the level to be loaded already. The renderer receives the Level only if
	 * App_SetRenderer has been called.
	 */
	public void App_Ext_StartLevel(long iTime) {
		theLevel.SetStartTime(iTime);
		theLevel.initBallState(true, false, true, -1);
        if(theRenderer != null) {
            theRenderer.setLevel(theLevel);
		}
		firstRenderLoop = true;
    }

	public CompletedLevelInfo App_Ext_GetCompletedLevelInfo() {
		return completedLevelInfo;
	}

	public Level getLevel() {
		return theLevel;		
	}

	/**
	 * Like scheduleFullRedraw, this calls the renderer directly, so App_SetRenderer must have run
	 * first.
	 */
	public Rect getDirtyRect() {
		return theRenderer.invalidate(theLevel);
	}

	/**
	 * The context counts only on the first call; later calls return the same instance whatever
	 * they pass.
	 */
	public static App getInstance( Context aContext ) {
		if( singleInstance == null ) {
			singleInstance = new App( aContext );
		}
		
		return singleInstance;
	}

	public void scheduleFullRedraw() {
		theRenderer.scheduleFullRedraw();
	}

	public void setPaused(boolean bPause) {
		paused = bPause;
	}

	/**
	 * Missing keys default to zero accelerometer offsets, with vibration and sound enabled.
	 */
	public void setSettings(SharedPreferences settings) {
		if(theLevel == null) {
			theLevel = new Level( context, sm);
		}
		theLevel.setAccOffsets(settings.getFloat("offsetx", 0), settings.getFloat("offsety", 0));
		theLevel.setVibrationEnabled(settings.getBoolean("vibrate", true));
		sm.setSoundEnabled(settings.getBoolean("sound", true));
	}

	public boolean isPaused() {
		return paused;
	}

	public void setVibrator(Vibrator vibrator) {
		theLevel.setVibrator(vibrator);
	}


}
