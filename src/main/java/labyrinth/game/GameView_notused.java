/*
 * Renders the same game through GLSurfaceView, with the view acting as its own Renderer, so the
 * render thread comes from GLSurfaceView. The constructor builds the GL renderer, links it to the
 * App singleton and starts the starting level at once. onDrawFrame steps the game with the current
 * clock time, draws, then runs any level switch a swipe requested. Swipes only set volatile flags,
 * so the switch through parentActivity happens on the render thread. Completion handling and
 * progress saving follow the same scheme as GameView3D.
 */
package labyrinth.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.GLUtils;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import labyrinth.Labyrinth;

public class GameView_notused extends GLSurfaceView implements
		GLSurfaceView.Renderer, View.OnKeyListener {

	/**
	 * Written by the UI thread in touchEnd and read and cleared on the render thread in
	 * onDrawFrame; volatile makes the write visible there.
	 */
	private volatile boolean shouldLoadNextLevel;
	private volatile boolean shouldLoadPrevLevel;
	private boolean displayingLevelScreen;
	private boolean displayingLevelPackScreen;
	private GameActivity parentActivity;
	private float touchStartX;
	private static final float TOUCH_TOLERANCE = 150;

	private Context context;
	private LabyrinthRenderer r;

	public GameView_notused(Context context) {
		super(context);
		App app = App.getInstance(context);
		this.context = context;		
		r = new LabyrinthGLRenderer(false, context);

		// Requests a 5-6-5 RGB colour buffer with no alpha, a 24-bit depth buffer and no stencil.
		setEGLConfigChooser(5, 6, 5, 0, 24, 0);
		
		app.App_SetRenderer(r);
		setRenderer(this);
		r.setLevel(app.getLevel());

		long lastTime = System.currentTimeMillis();
		app.App_Init(lastTime);
		long time = System.currentTimeMillis();
		app.App_Ext_SetCurLevel(GameInfo.getStartingLevel());
		app.App_Ext_SetMaxLevel(GameInfo.GetNbrLevelsOnDisk());
		app.App_Ext_StartLevel(time);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		r.surfaceCreated((GL11) gl);
	}

	/**
	 * Sets a full-surface viewport, black clear colour, 2D textures and vertex arrays, and a
	 * perspective projection with a 70 degree field of view, near 0.01 and far 100. Example: an
	 * 800x480 surface gives aspect 800/480 ≈ 1.67.
	 */
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GL11 gl11 = (GL11) gl;

		gl11.glViewport(0, 0, width, height);

		gl11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		gl.glEnable(GL10.GL_TEXTURE_2D);

		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

		gl11.glMatrixMode(GL11.GL_PROJECTION);
		gl11.glLoadIdentity();
		GLU.gluPerspective(gl11, 70.0f, (float) width / (float) height, 0.01f,
				100.0f);
	}

	public void onDrawFrame(GL10 gl) {
		if (!App.getInstance(context).isPaused()) {
			doGameLoop();
			r.drawFrame(gl);
			// Both flags are cleared after either runs, so if both are set in one frame only the
			// next-level switch happens.
			if (shouldLoadNextLevel) {
				parentActivity.NextLevel();
				shouldLoadNextLevel = false;
				shouldLoadPrevLevel = false;
			}
			if (shouldLoadPrevLevel) {
				parentActivity.PrevLevel();
				shouldLoadNextLevel = false;
				shouldLoadPrevLevel = false;
			}
		}
	}

	/**
	 * Generates one texture name, uploads the drawable's bitmap as mip level 0 with linear
	 * filtering and returns the name. The resource must be a BitmapDrawable or the cast fails.
	 */
	protected int uploadTexture(GL11 gl, int resource) {
		BitmapDrawable bd = (BitmapDrawable) getResources()
				.getDrawable(resource);
		int iTextureID[] = new int[1];
		gl.glGenTextures(1, iTextureID, 0);
		gl
				.glBindTexture(GL10.GL_TEXTURE_2D,
						iTextureID[0]);

		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bd.getBitmap(), 0);

		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GL10.GL_LINEAR);
		gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GL10.GL_LINEAR);

		return iTextureID[0];
	}

	public void setVibrator(Vibrator vb) {
		App app = App.getInstance(context);
		app.setVibrator(vb);
	}

	public void setSettings(SharedPreferences sharedPreferences) {
		App app = App.getInstance(context);
		if (app != null) {
			app.setSettings(sharedPreferences);			
		}
	}

	public void closeDown() {
	}

	public void setParentActivity(GameActivity activity) {
		parentActivity = activity;
	}

	private boolean doGameLoop() {
		App app = App.getInstance(context);
		long timeNow = System.currentTimeMillis();
		// App_Run receives the current clock time here rather than an elapsed delta. onDrawFrame
		// ignores the returned flag, so a frame is drawn even in a completed state.
		int state = app.App_Run(timeNow);
		boolean result = true;
		switch (state) {
		case 0:
			displayingLevelScreen = false;
			break;
		case 1:
			app.App_Init(System.currentTimeMillis());
			app.App_Ext_StartLevel(System.currentTimeMillis());
			break;
		case 2:
			// level completed
			result = false;
			app.setPaused(true);
			app.scheduleFullRedraw();
			if (!displayingLevelScreen) {
				displayingLevelScreen = true;
				Intent intent = new Intent();
				intent.setClass(getContext(),
						LevelCompletedScreenActivity.class);
				getContext().startActivity(intent);
				save();
				
			}
			break;
		case 3:
			// level pack completed
			result = false;
			parentActivity.finish();
			app.setPaused(true);
			if (!displayingLevelPackScreen) {
				displayingLevelPackScreen = true;
				Intent intent = new Intent();
				intent.setClass(getContext(),
						LevelPackCompletedScreenActivity.class);
				getContext().startActivity(intent);
				save();
			}
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Stores the next level as current, or 0 once it reaches the number of levels on disk.
	 * Example: 10 levels, finishing level 9 stores 0.
	 */
	private void save() {
		App app = App.getInstance(context);
		GameInfo.levelCompleted(app.App_Ext_GetCurLevel() +1);
		SharedPreferences.Editor editor = getContext()
				.getSharedPreferences(Labyrinth.PREF_LEVELPACK_FILE, Context.MODE_PRIVATE).edit();
		editor.putInt(GameInfo.getId() + "completed", GameInfo
				.getNbrLevelsCompleted());
		if ((app.App_Ext_GetCurLevel() +1) < GameInfo.GetNbrLevelsOnDisk()) {
			editor.putInt(GameInfo.getId() + "current", (app.App_Ext_GetCurLevel() +1));
			GameInfo.setCurrentLevel(app.App_Ext_GetCurLevel() +1);
		} else {
			editor.putInt(GameInfo.getId() + "current", 0);
			GameInfo.setCurrentLevel(0);
		}
		editor.commit();
	}

	public int[] getConfigSpec() {
		int[] configSpec = { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
		return configSpec;
	}

	/**
	 * A swipe of more than 150 pixels to the right requests the previous level, and one to the
	 * left requests the next.
	 */
	private void touchEnd(float x, float y) {

		if (Math.abs(x - touchStartX) > TOUCH_TOLERANCE) {

			// if moved _this much, then load next level _or_ prev level
			if (((x - touchStartX) > 0)) {
				shouldLoadPrevLevel = true;
			} else {
				shouldLoadNextLevel = true;
			}
		} else {
			parentActivity.pressButton();

		}
	}

	private void touchStart(float x, float y) {
		touchStartX = x;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {

		return false;
	}

	final float R = 2.0f;
	final int STEPS = 32;
	final int LINES = 3;
	/**
	 * Sized for STEPS points of 3 floats on each of LINES lines: 32 × 3 × 3 = 288 floats.
	 */
	float vertices[] = new float[(STEPS) * 3 * LINES];

	/**
	 * Returning true on ACTION_DOWN keeps the gesture coming so ACTION_UP arrives.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchStart(x, y);
			break;
		case MotionEvent.ACTION_UP:

			touchEnd(x, y);
			break;
		}
		return true;
	}

}
