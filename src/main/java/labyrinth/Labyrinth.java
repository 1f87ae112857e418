package labyrinth;

import labyrinth.screen.level.AbstractLevelLoader;

/**
 * Process-wide constants and shared mutable state. The static fields are shared by every screen
 * and class that reads them.
 */
public class Labyrinth {

	public static final String TAG = "Labyrinth";
	public static final boolean DEBUG = false;
	public static final boolean TIME_LIMIT_ENABLED = false;
	public static final String PREF_LEVELPACK_FILE = "LabyrinthLevelpacks";
	public static final String PREF_SETTINGS_FILE = "LabyrinthSettings";
	public static final String FULLVERSION_URI = "market://details?id=se.cyreno.labyrinth.full";


    // Screen resolution we are running in
    public static final int SCREEN_WIDTH = 320;
    /**
     * Ball, Box, Hole and the wall shadows flip y against this height because level y grows
     * upward and canvas y grows downward. A point at level y 480 draws at row 0.
     */
    public static final int SCREEN_HEIGHT = 480;

    // Level data resolution
	public static final int LEVEL_WIDTH = 320;
	public static final int LEVEL_HEIGHT = 480;


	public static final int RENDER_MODE_ANDROID_NATIVE = 2;
	public static final int RENDER_MODE_GL = 1;
	/**
	 * Both input modes currently equal RENDER_MODE_ANDROID_NATIVE (2).
	 */
	public static final int INPUT_MODE_DEFAULT = RENDER_MODE_ANDROID_NATIVE;

	public static final int INPUT_MODE_HWACC = RENDER_MODE_ANDROID_NATIVE;

	
	public static final int REQUESTCODE_SETTINGS = 0;

    /** Level scale to fit the screen */
    public static float renderScale;

    /** Drawing offset in pixels */
    public static int renderOffsetX = 0;
    public static int renderOffsetY = 0;

    public static int renderWidth;
    public static int renderHeight;

    public static int windowWidth = 0;
    public static int windowHeight = 0;

    public static int powWidth = 0;
    public static int powHeight = 0;

    public static AbstractLevelLoader levelLoader; 

	// Performance data
	public static long loopTime;
	public static long loopStartTime;
	
	

	public static AbstractResources res;
	
	public static boolean state_bShouldStartCurrentLevelOnResume = false;
	public static boolean state_bGameIsRunningWhileRunningSettings = false;
}
