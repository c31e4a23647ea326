/*
 * Hosts the particle wallpaper as a GL wallpaper service. The service creates one ParticleMix in
 * onCreate and shares it with every engine it creates: the renderer forwards the surface and draw
 * callbacks to it, and the engine forwards touches. Frames are drawn only on request, from a timer
 * that runs at the configured rate while the wallpaper is visible and stops while it is hidden.
 * onDestroy unregisters the preference listener and releases the shared instance.
 */
package jp.ixdenex.particlemix;

import android.content.Context;
import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.ixdenex.particlemix.opengl.GLWallpaperService;

public class ParticleMixService extends GLWallpaperService
{
	private static final String TAG = "ParticleMixService";
	static final boolean DEBUG = false;


	/**
	 * Created in onCreate and set to null in onDestroy; the inner engine and renderer reach it
	 * through the enclosing service.
	 */
	ParticleMix mParticleMix = null;

	@Override
	public void onCreate()
	{
		super.onCreate();
		mParticleMix = new ParticleMix(this);
		mParticleMix.registerOnSharedPreferenceChangeListener();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		mParticleMix.unregisterOnSharedPreferenceChangeListener();
		mParticleMix.release();
		mParticleMix = null;
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new ParticleMixEngine(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	class ParticleMixEngine extends GLWallpaperService.GLEngine
	{
		private static final boolean DEBUG = ParticleMixService.DEBUG;
		private static final String TAG = "ParticleMixEngine";

		private final ParticleMixRenderer mRenderer;

		ParticleMixEngine(Context context) {
			super();
			// Requests an OpenGL ES 2.0 context for this engine's renderer.
			setEGLContextClientVersion(2);
			mRenderer = new ParticleMixRenderer();
			setRenderer(mRenderer);
			// 要求があったときだけ描画する.
			setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
			// The renderer's timer calls requestRender on this engine, so the link must be set
			// before the timer starts.
			mRenderer.setEngine(this);
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
		}

		@Override
		public void onVisibilityChanged(boolean visible)
		{
			super.onVisibilityChanged(visible);
			// No frames are requested while the wallpaper is hidden, because the timer stops until
			// it becomes visible again.
			mRenderer.updateTimer(visible);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
		}

		@Override
		public void onTouchEvent(MotionEvent e) {
			// All touches go to the shared ParticleMix, which handles tap detection.
			mParticleMix.touchEvent(e);
		}

	}

	/**
	 * ParticleMix を描画する OpenGL ES レンダラ.
	 */
	class ParticleMixRenderer implements GLWallpaperService.Renderer
	{
		private static final boolean DEBUG = ParticleMixService.DEBUG;
		private static final String TAG = "ParticleMixRenderer";

		private ParticleMixEngine mEngine = null;
		/** アニメーション周期設定用のハンドラ. */
		private final TimerHandler mTimerHandler = new TimerHandler(new TimerHandler.OnTimerListener() {
			@Override
			public boolean onTimer() {
				// A tick that fires before setEngine has run requests nothing.
				if ( mEngine != null )
					mEngine.requestRender();
				return true;
			}
		});

		public void setEngine(ParticleMixEngine engine) {
			mEngine = engine;
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			mParticleMix.surfaceCreated(gl);
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int w, int h) {
			mParticleMix.surfaceChanged(gl, w, h);
			// Restarts the timer after every surface change, recomputing its period from the
			// current fps setting.
			updateTimer(true);
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			mParticleMix.drawFrame(gl);
		}

		/**
		 * The period is 1000 / fps in whole milliseconds, so 60 fps gives 16 ms and 30 fps gives
		 * 33 ms.
		 */
		void updateTimer(boolean visible)
		{
			// アニメーション周期の設定.
			if ( visible )
				mTimerHandler.startTimer(1000 / mParticleMix.getCurrentFps());
			else
				mTimerHandler.stopTimer();
		}
	}

}
