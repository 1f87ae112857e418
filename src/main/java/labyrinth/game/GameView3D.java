/*
 * Runs the labyrinth game on its own thread and draws it either through an OpenGL renderer driven
 * by EGL or through a canvas renderer, picked from the "threeD" preference. startGameThread sets
 * up the shared App singleton for the starting level, builds the renderer and starts GameThread.
 * That method must run before any surface, lifecycle or focus callback, since each of those is
 * forwarded to mGameThread. Each pass of the thread steps the game in two half steps of the last
 * frame gap, launches a completion screen and saves progress when a level or pack ends, and waits
 * while paused, unfocused or without a surface. Horizontal swipes switch levels and short taps
 * press the activity's button.
 */
package labyrinth.game;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL11;

import labyrinth.Labyrinth;

public class GameView3D extends SurfaceView implements SurfaceHolder.Callback,
View.OnKeyListener {
	private SurfaceHolder mHolder;
	/**
	 * Horizontal distance in pixels between touch down and touch up that makes a swipe; a move of
	 * 150 or less counts as a tap.
	 */
	private static final float TOUCH_TOLERANCE = 150;
	private GameActivity parentActivity;
	private float touchStartX;

	/**
	 * Holds Labyrinth.RENDER_MODE_GL or RENDER_MODE_ANDROID_NATIVE; the game thread checks it
	 * before every EGL call, so it must not change while a thread runs.
	 */
	private int renderMode;

	private Context context;
	private LabyrinthRenderer renderer;

	public GameView3D(Context context) {
		super(context);
		this.context = context;		
		init();
	}

	public GameView3D(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	/**
	 * The level argument is not read; the renderer gets the App singleton's current level, so the
	 * renderer must already have been created by startGameThread.
	 */
	public void setCurrentLevel(Level level) {
		renderer.setLevel(App.getInstance(context).getLevel());
	}

	public void setParentActivity(GameActivity activity) {
		parentActivity = activity;
	}

	/**
	 * The game thread is not created here, only the surface callback is registered.
	 */
	private void init() {
		read3dSetting();

		setFocusable(true);
		setOnKeyListener(this);

		mHolder = getHolder();
		mHolder.addCallback(this);
	}

	/**
	 * The key defaults to true, so GL mode is used unless the setting was turned off.
	 * startGameThread reads it again, so a changed setting applies on the next start.
	 */
	private void read3dSetting() {
		SharedPreferences sharedPreferences = getContext()
				.getSharedPreferences(Labyrinth.PREF_SETTINGS_FILE, Context.MODE_PRIVATE);
		boolean use3d = sharedPreferences.getBoolean("threeD", true);

		if (use3d) {
			renderMode = Labyrinth.RENDER_MODE_GL;
		} else {
			renderMode = Labyrinth.RENDER_MODE_ANDROID_NATIVE;
		}
	}

	/**
	 * The level must be set before App_Ext_StartLevel, and the App must be started before the
	 * renderer is built, because createAndStartRenderThread hands the renderer app.getLevel().
	 */
	public void startGameThread() {
		read3dSetting();

		App app = App.getInstance(context);
		long lastTime = System.currentTimeMillis();
		app.App_Init(lastTime);
		long time = System.currentTimeMillis();
		app.App_Ext_SetCurLevel(GameInfo.getStartingLevel());
		app.App_Ext_SetMaxLevel(GameInfo.GetNbrLevelsOnDisk());
		app.App_Ext_StartLevel(time);

		createAndStartRenderThread();
	}

	/**
	 * Any running thread is stopped and joined before its renderer is replaced, so two threads
	 * never step the App at once.
	 */
	private void createAndStartRenderThread() {
		if (mGameThread != null) {
			mGameThread.requestExitAndWait();
			mGameThread = null;
		}

		App app = App.getInstance(context);
		if (renderMode == Labyrinth.RENDER_MODE_GL) {
			// EGL needs a GPU surface. The canvas renderer gets a hardware surface and a viewport
			// taken from Labyrinth's render offset and size.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
			renderer = new LabyrinthGLRenderer(false, context);

		} else {
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_HARDWARE);
			renderer = new LabyrinthNativeRenderer(context);
			((LabyrinthNativeRenderer) renderer).GL_SetRenderViewport(Labyrinth.renderOffsetX,
					Labyrinth.renderOffsetY, Labyrinth.renderWidth, Labyrinth.renderHeight);

		}
		// App and renderer are linked both ways to the same level object before the thread starts
		// drawing.
		app.App_SetRenderer(renderer);
		renderer.setLevel(app.getLevel());

		mGameThread = new GameThread(renderer);
		mGameThread.start();
	}

	public SurfaceHolder getSurfaceHolder() {
		return mHolder;
	}

	/**
	 * One permit shared by all instances, so only one GameThread body runs at a time; a new thread
	 * blocks in run until the old one releases it.
	 */
	static private final Semaphore sRunSemaphore = new Semaphore(1);

	public void surfaceCreated(SurfaceHolder holder) {
		mGameThread.surfaceCreated();
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		mGameThread.surfaceDestroyed();
	}

	/**
	 * The new size is only stored; the thread applies it on its next pass.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		mGameThread.onWindowResize(w, h);
	}

	public void onPause() {
		mGameThread.onPause();
	}

	public void onResume() {
		mGameThread.onResume();
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mGameThread.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The runnable runs on the game thread at the start of its next locked section, in the order
	 * queued.
	 */
	public void queueEvent(Runnable r) {
		mGameThread.queueEvent(r);
	}

	/**
	 * Its flags are written by the UI thread through the public methods and read by the loop,
	 * always under this thread's own monitor. mWidth and mHeight stay 0 until the first
	 * surfaceChanged, and nothing is drawn while either is 0.
	 */
	class GameThread extends Thread {
		private boolean mDone;
		private boolean mPaused;
		private boolean mHasFocus;
		private boolean mHasSurface;
		private boolean mContextLost;
		private int mWidth;
		private int mHeight;
		private LabyrinthRenderer mRenderer;
		/**
		 * These keep a completion screen from being launched again on every pass while App_Run
		 * keeps reporting the same completed state.
		 */
		private boolean displayingLevelScreen;
		private boolean displayingLevelPackScreen;
		private ArrayList<Runnable> mEventQueue = new ArrayList<Runnable>();
		private EglHelper mEglHelper;
		private App app;

		GameThread(LabyrinthRenderer r) {
			super();
			mDone = false;
			mWidth = 0;
			mHeight = 0;
			mRenderer = r;
			setName("GameThread");
			displayingLevelScreen = false;
			displayingLevelPackScreen = false;
			app = App.getInstance(context);
		}

		/**
		 * If interrupted while waiting for the semaphore, the thread ends without running the
		 * game.
		 */
		@Override
		public void run() {
			try {
				try {
					sRunSemaphore.acquire();
				} catch (InterruptedException e) {
					return;
				}
				guardedRun();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} finally {
				sRunSemaphore.release();
			}
		}

		/**
		 * Returns false when a level or the pack finished, and the canvas path then skips drawing.
		 * The normal state clears displayingLevelScreen so the next completion shows its screen again.
		 */
		private boolean doGameLoop(long delta) {
			// App_Run receives elapsed milliseconds, not a clock time.
			int state = app.App_Run(delta);
			boolean result = true;

			switch (state) {			
			case App.APP_RUNSTATE_NORMAL:
				displayingLevelScreen = false;
				break;
			// When time runs out, the App is reinitialised and the level is started again.
			case App.APP_RUNSTATE_OUT_OF_TIME:
				app.App_Init(System.currentTimeMillis());
				app.App_Ext_StartLevel(System.currentTimeMillis());

				break;
			case App.APP_RUNSTATE_COMPLETED_LEVEL:
				// level completed
				result = false;
				// Pausing the App stops further drawing and half steps from advancing the drawn
				// frame until a level switch unpauses it.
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
			case App.APP_RUNSTATE_COMPLETED_LPACK:
				// level pack completed
				result = false;
				// The game activity is finished before the pack screen is started, so the user
				// does not return to the finished pack.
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
		 * Records the level after the current one as reached and writes two keys prefixed by the
		 * pack id. Example: with 10 levels on disk, finishing level 3 stores current = 4, while
		 * finishing level 9 gives 10, not below 10, so current wraps to 0.
		 */
		private void save() {
			GameInfo.levelCompleted(app.App_Ext_GetCurLevel() + 1);
			SharedPreferences.Editor editor = getContext()
					.getSharedPreferences(Labyrinth.PREF_LEVELPACK_FILE, Context.MODE_PRIVATE).edit();
			editor.putInt(GameInfo.getId() + "completed",
					GameInfo.getNbrLevelsCompleted());
			if ((app.App_Ext_GetCurLevel() + 1) < GameInfo
					.GetNbrLevelsOnDisk()) {
				editor.putInt(GameInfo.getId() + "current",
						(app.App_Ext_GetCurLevel() + 1));
				GameInfo.setCurrentLevel(app.App_Ext_GetCurLevel() + 1);
			} else {
				editor.putInt(GameInfo.getId() + "current", 0);
				GameInfo.setCurrentLevel(0);
			}
			editor.commit();
		}

		public int[] getConfigSpec() {
			// Asks EGL for a 16-bit depth buffer; EGL_NONE ends the attribute list.
			int[] configSpec = { EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };
			return configSpec;
		}

		private void guardedRun() throws InterruptedException {
			int[] configSpec = getConfigSpec();
			// In canvas mode no EGL is started, gl stays null and the renderer is handed null.
			if (renderMode == Labyrinth.RENDER_MODE_GL) {
				mEglHelper = new EglHelper();
				mEglHelper.start(configSpec);
			}
			GL11 gl = null;
			boolean tellRendererSurfaceCreated = true;
			boolean tellRendererSurfaceChanged = true;

			while (!mDone) {

				// This first half step runs on every pass, even before the wait, while the second
				// runs just before drawing.
				doGameLoop(Labyrinth.loopTime / 2L);
				// When pausing, release the EGL surface:

				boolean pausing = false;
				boolean sizeChanged;
				int w;
				int h;

				// Under the lock the queued events run, EGL is released on pause, the thread
				// sleeps while needToWait holds and the size is copied out, so UI-thread writes
				// are never read half done.
				synchronized (this) {
					Runnable r;
					while ((r = getEvent()) != null) {
						r.run();
					}
					// EGL is given up before waiting, so the thread holds no context while paused;
					// the pausing flag restarts it after wake-up.
					if (mPaused) {
						if (renderMode == Labyrinth.RENDER_MODE_GL) {
							mEglHelper.finish();
						}
						pausing = true;
					}
					if (needToWait()) {
						while (needToWait()) {
							wait();
						}
					}
					if (mDone) {
						break;
					}
					sizeChanged = mSizeChanged;
					w = mWidth;
					h = mHeight;
					// Cleared under the lock, so one resize is applied only once even if several
					// arrive between passes.
					mSizeChanged = false;

				} // end of synchronized (this)

				// restart EGL after a pause and recreate the surface
				if (pausing) {
					// After a pause the renderer is told both that the surface was created and
					// that its size changed, so it sets up again against the new EGL surface.
					if (renderMode == Labyrinth.RENDER_MODE_GL) {
						mEglHelper.start(configSpec);
					}
					tellRendererSurfaceCreated = true;
					sizeChanged = true;
				}
				if (sizeChanged) {
					if (renderMode == Labyrinth.RENDER_MODE_GL) {
						gl = (GL11) mEglHelper.createSurface(mHolder);
					}
					tellRendererSurfaceChanged = true;
				}
				if (tellRendererSurfaceCreated) {
					mRenderer.surfaceCreated(gl);
					tellRendererSurfaceCreated = false;
				}
				if (tellRendererSurfaceChanged) {
					mRenderer.sizeChanged(gl, w, h);
					tellRendererSurfaceChanged = false;
				}

				// Drawing needs a known nonzero size and an unpaused App; while paused the loop
				// keeps running only the first half step.
				if (w > 0 && h > 0
						&& !App.getInstance(context).isPaused()) {

					// loopTime is the gap between consecutive frames and feeds the next frame's
					// two half steps: frames 40 ms apart give 20 ms per step.
					Labyrinth.loopTime = System.currentTimeMillis()
							- Labyrinth.loopStartTime;
					// Restarting the clock here makes the next gap cover exactly one pass.
					Labyrinth.loopStartTime = System.currentTimeMillis();
					if (renderMode == Labyrinth.RENDER_MODE_GL) {
						doGameLoop(Labyrinth.loopTime / 2L);

						mRenderer.drawFrame(gl);

						mEglHelper.swap();
					} else {
						// Only the App's dirty rect is locked for redraw. The frame is skipped
						// when doGameLoop reports a completed level, but the canvas is still
						// posted.
						Rect dirty = App.getInstance(context).getDirtyRect();
						Canvas c = null;
						try {
							c = mHolder.lockCanvas(dirty);
							synchronized (mHolder) {
								// run the game step while holding the lock
								// on the canvas, in preparation of the
								// redraw.
								boolean result = doGameLoop(Labyrinth.loopTime / 2L);

								if (result) {
									mRenderer.drawFrame(c);
								}
							}
						} finally {
							// do this in a finally so that if an exception is
							// thrown during the above, we don't leave the
							// Surface in an inconsistent state
							if (c != null) {								
									mHolder.unlockCanvasAndPost(c);								
							}
						}
					}
				}
			}

			if (renderMode == Labyrinth.RENDER_MODE_GL) {
				mEglHelper.finish();
			}
		}

		/**
		 * mDone overrides every other reason, so requestExitAndWait always breaks the wait.
		 */
		private boolean needToWait() {
			return (mPaused || (!mHasFocus) || (!mHasSurface) || mContextLost)
					&& (!mDone);
		}

		public void surfaceCreated() {
			synchronized (this) {
				mHasSurface = true;
				// A new surface clears the lost-context flag so the loop may resume.
				mContextLost = false;
				notify();
			}
		}

		public void surfaceDestroyed() {
			synchronized (this) {
				mHasSurface = false;
				notify();
			}
		}

		/**
		 * No notify is needed; the loop sees mPaused on its next locked section.
		 */
		public void onPause() {
			synchronized (this) {
				mPaused = true;
			}
		}

		public void onResume() {
			synchronized (this) {
				mPaused = false;
				notify();
			}
		}

		/**
		 * Only gaining focus wakes the thread; losing it takes effect on the next check.
		 */
		public void onWindowFocusChanged(boolean hasFocus) {
			synchronized (this) {
				mHasFocus = hasFocus;
				if (mHasFocus) {
					notify();
				}
			}
		}

		/**
		 * No notify; if the thread is waiting for a surface, surfaceCreated wakes it and the
		 * stored size is then applied.
		 */
		public void onWindowResize(int w, int h) {
			synchronized (this) {
				mWidth = w;
				mHeight = h;
				mSizeChanged = true;
			}
		}

		public void requestExitAndWait() {
			// don't call this from the GameThread itself or it is a
			// guaranteed deadlock!
			synchronized (this) {
				mDone = true;
				notify();
			}
			try {
				// If the caller is interrupted while joining, its interrupt flag is restored and
				// it returns without waiting further.
				join();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * Queue an "event" to be run on the game thread.
		 * 
		 * @param r
		 *            the runnable to be run on the game thread.
		 */
		public void queueEvent(Runnable r) {
			synchronized (this) {
				mEventQueue.add(r);
			}
		}

		/**
		 * Removes from the front, so events run first in, first out; null ends the drain loop.
		 */
		private Runnable getEvent() {
			synchronized (this) {
				if (mEventQueue.size() > 0) {
					return mEventQueue.remove(0);
				}

			}
			return null;
		}

	}

	/**
	 * Null until createAndStartRenderThread and again after detach. mSizeChanged starts true so
	 * the first pass creates the EGL surface.
	 */
	private GameThread mGameThread = null;
	private boolean mSizeChanged = true;

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The thread is stopped and joined here, so no drawing continues after the view leaves the
		// window.
		mGameThread.requestExitAndWait();
		mGameThread = null;
	}

	/**
	 * Only down and up are used; moves are ignored. Returning true on ACTION_DOWN is what makes
	 * Android deliver the later ACTION_UP.
	 */
	@Override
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

	/**
	 * Works only above level 0 and while unpaused. The App is paused during the switch, the
	 * loading flag keeps a second switch out, and the position is saved only when the decrement
	 * succeeds.
	 */
	public void PrevLevel() {
		App app = App.getInstance(context);
		if (app.App_Ext_GetCurLevel() > 0) {
			if (!app.isPaused()) {
				app.setPaused(true);
				if (!app.getLevel().isLoadingLevel()) {
					app.getLevel().setLoadingLevel(true);
					if (app.App_Ext_DecCurLevelNbr()) {
						saveCurrent();
					}
					app.App_Ext_StartLevel(System.currentTimeMillis());
					app.scheduleFullRedraw();

				}
				app.setPaused(false);
			}
		}
	}

	/**
	 * The player may move forward only while the current level is below both the completed count
	 * and the highest level on disk. Example: with 3 levels completed, level 3 cannot advance.
	 */
	public void NextLevel() {
		App app = App.getInstance(context);
		if (app.App_Ext_GetCurLevel() < GameInfo.getNbrLevelsCompleted()
				&& app.App_Ext_GetCurLevel() < app.App_Ext_FindMaxLevelsOnDisk()) {
			if (!app.isPaused()) {
				app.setPaused(true);
				if (!app.getLevel().isLoadingLevel()) {
					app.getLevel().setLoadingLevel(true);
					if (app.App_Ext_IncCurLevelNbr())

					{
						saveCurrent();
					}
					app.App_Ext_StartLevel(System.currentTimeMillis());
					app.scheduleFullRedraw();

				}
				app.setPaused(false);
			}

		}
	}

	public void saveCurrent() {
		App app = App.getInstance(context);
		SharedPreferences.Editor editor = getContext()
				.getSharedPreferences(Labyrinth.PREF_LEVELPACK_FILE, Context.MODE_PRIVATE).edit();
		// The index is written only when it lies in 0 to levels on disk minus 1.
		if (app.App_Ext_GetCurLevel() < GameInfo.GetNbrLevelsOnDisk() && app.App_Ext_GetCurLevel() >= 0) {

			GameInfo.setCurrentLevel(app.App_Ext_GetCurLevel());
			editor.putInt(GameInfo.getId() + "current", app.App_Ext_GetCurLevel());
			editor.commit();
		}
	}

	/**
	 * Example: down at x=100, up at x=300 gives +200, over 150, so the previous level loads. Up at
	 * x=200 gives 100, so the activity's button is pressed instead.
	 */
	private void touchEnd(float x, float y) {

		if (Math.abs(x - touchStartX) > TOUCH_TOLERANCE) {

			// if moved _this much, then load next level _or_ prev level
			if (((x - touchStartX) > 0)) {
				PrevLevel();
			} else {
				NextLevel();
			}
		} else {
			parentActivity.pressButton();

		}
	}

	private void touchStart(float x, float y) {
		touchStartX = x;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {

		// Returning false leaves every key to the default handling.
		return false;
	}

	public boolean isFirstLevel() {
		App app = App.getInstance(context);
		return app.App_Ext_GetCurLevel() == 0;
	}

	public boolean isLastPlayableLevel() {
		App app = App.getInstance(context);
		// True at the last completed level or at the highest level on disk, matching the limits
		// NextLevel checks.
		return (app.App_Ext_GetCurLevel() >= GameInfo
				.getNbrLevelsCompleted())
				|| (app.App_Ext_GetCurLevel() == app
						.App_Ext_FindMaxLevelsOnDisk());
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

	/**
	 * Needs the renderer created by startGameThread.
	 */
	public void closeDown() {
		renderer.closeDown();
	}

}
