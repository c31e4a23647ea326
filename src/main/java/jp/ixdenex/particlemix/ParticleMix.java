/*
 * Connects a live-wallpaper renderer to a native particle simulation. Settings read through
 * MySettings and the surface size are pushed into native code, each frame passes four texture ids
 * to native_draw, and finger taps become native_click calls. Setting or size changes only raise
 * mUpdateTexture, and the textures are rebuilt on the next drawFrame, on the thread that owns the
 * GL context. native_draw and native_click both run under mLock, so a tap arriving on the touch
 * path never overlaps a frame. drawFrame does nothing until surfaceCreated or surfaceChanged has
 * run and a positive size is known.
 */
package jp.ixdenex.particlemix;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import javax.microedition.khronos.opengles.GL10;

import jp.ixdenex.particlemix.opengl.IGLSurfaceFunc;
import jp.ixdenex.particlemix.opengl.Texture;

public class ParticleMix implements IGLSurfaceFunc, SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String TAG = "ParticleMix";
	private static final boolean DEBUG = false;

	/**
	 * Held around native_draw and native_click so that tap handling and drawing never run inside
	 * native code at the same time.
	 */
	private Object mLock = new Object();
	//
	private boolean mBeforeSurfaceCreated = true;
	/**
	 * Last size from surfaceChanged; drawFrame skips while either value is zero or less.
	 */
	private int mSurfaceW = 0;
	private int mSurfaceH = 0;
	/**
	 * Raised by updateSettings and updateSize, and cleared by drawFrame when it starts rebuilding
	 * the textures.
	 */
	private boolean mUpdateTexture = false;
	/**
	 * Texture ids in the order native_draw receives them: f_particle, a_particle, font_image, then
	 * the background. A non-zero slot 0 shows that a set was created earlier.
	 */
	private final int[] mTextureIds = new int[4];
	/**
	 * Where and when a pointer went down, indexed by pointer id, so that a later up can be tested
	 * as a tap.
	 */
	class PointerState
	{
		boolean mDown = false;
		float mX,mY;
		long mET;
	};
	// タッチイベント保持用配列.
	private final int POINTER_MAX = 10;
	/**
	 * Pointer ids at or above POINTER_MAX are ignored by touchEvent.
	 */
	private PointerState[] mPointerStates;
	// タップ検出用設定値.
	private final int TAP_SLOP;
	private final int TAP_TIMEOUT;
	//
	private final Context mContext;
	private final SharedPreferences mPrefs;
	private final MySettings mMySettings;

	public ParticleMix(Context context)
	{
		mContext = context;
		// Uses the package name as the file name, the same file ParticleMixSettings assigns to its
		// PreferenceManager, so edits made there reach onSharedPreferenceChanged here.
		mPrefs = context.getSharedPreferences(getClass().getPackage().getName(), Context.MODE_PRIVATE);
		mMySettings = new MySettings(context);
		// Sends the stored settings to native code at once and marks the textures for building on
		// the first frame.
		updateSettings();
		// タッチイベント保持用配列の初期化.
		mPointerStates = new PointerState[POINTER_MAX];
		for ( int i = 0 ; i < mPointerStates.length ; i++ )
			mPointerStates[i] = new PointerState();
		// タップ検出設定値の初期化.
		ViewConfiguration vc = ViewConfiguration.get(context);
		// With a system slop of 8 px, a release counts as a tap only if it lands less than 16 px
		// from the down point on each axis.
		TAP_SLOP = vc.getScaledTouchSlop()*2;
        // Half the long-press timeout, so a 500 ms timeout gives a 250 ms tap window.
        TAP_TIMEOUT = ViewConfiguration.getLongPressTimeout() / 2;
	}

	public void release()
	{
		// ネイティブ側の解放は無効化されている.
		boolean nativeRelease = false;
		if ( nativeRelease )
			native_release();
	}

	@Override
	public int getCurrentFps()
	{
		// ParticleMixRenderer divides 1000 by this value to get its timer period in milliseconds.
		return mMySettings.getFpsMax();
	}

	void registerOnSharedPreferenceChangeListener()
	{
		mPrefs.registerOnSharedPreferenceChangeListener(this);
	}

	void unregisterOnSharedPreferenceChangeListener()
	{
		mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key)
	{
		// Any key change reloads every setting and schedules a texture rebuild.
		mMySettings.update();
		updateSettings();
	}

	@Override
	public void surfaceCreated(GL10 gl)
	{
		mBeforeSurfaceCreated = false;
		//
		gl.glDisable(GL10.GL_DITHER);
		gl.glClearColor(0,0,0,1);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_DEPTH_TEST);
	}

	@Override
	public void surfaceChanged(GL10 gl, int w, int h)
	{
		mBeforeSurfaceCreated = false;
		// Recording the size also marks the textures for rebuilding, because the background bitmap
		// is sized from it.
		updateSize(w,h);
	}

	@Override
	public void drawFrame(GL10 gl)
	{
		// No drawing happens before the GL surface exists, because texture creation needs a live
		// context.
		if ( mBeforeSurfaceCreated ) return;
		if ( mSurfaceW <= 0 || mSurfaceH <= 0 ) return;
		if ( mUpdateTexture ) {
			mUpdateTexture = false;
			// A non-zero slot 0 shows that an earlier rebuild ran, so all four old textures are
			// freed before the new ones are made.
			if ( mTextureIds[0] != 0 ) {
				gl.glDeleteTextures(1, mTextureIds, 0);
				gl.glDeleteTextures(1, mTextureIds, 1);
				gl.glDeleteTextures(1, mTextureIds, 2);
				gl.glDeleteTextures(1, mTextureIds, 3);
				mTextureIds[0] = 0;
				mTextureIds[1] = 0;
				mTextureIds[2] = 0;
				mTextureIds[3] = 0;
			}
			mTextureIds[0] = Texture.createTexture(gl, 0, 0, false, mContext.getResources(), R.raw.f_particle);
			mTextureIds[1] = Texture.createTexture(gl, 0, 0, false, mContext.getResources(), R.raw.a_particle);
			mTextureIds[2] = Texture.createTexture(gl, 0, 0, false, mContext.getResources(), R.raw.font_image);
			// The background is twice the surface width and the same height, so a 1080x1920
			// surface gives a 2160x1920 bitmap.
			int w = mSurfaceW*2;
			int h = mSurfaceH;
			// Type 0 uses the wallpaper bitmap and type 1 the picked image. Any other value draws
			// a vertical gradient from the top color to the bottom color.
			switch(mMySettings.getBgType()) {
			case 0: // 壁紙
				mTextureIds[3] = Texture.createTexture(gl, w, h, true, mMySettings.getBgWallpaperBitmap());
				break;
			case 1: // 画像
				mTextureIds[3] = Texture.createTexture(gl, w, h, true, mMySettings.getBgImageBitmap());
				break;
			default: // グラデーション
				{
					Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					Paint paint = new Paint(Paint.DITHER_FLAG);
					paint.setShader(new LinearGradient(
							0, 0, 0, h,
							mMySettings.getBgTColor(),
							mMySettings.getBgBColor(),
							Shader.TileMode.CLAMP));
					new Canvas(bmp).drawPaint(paint);
					mTextureIds[3] = Texture.createTexture(gl, w, h, true, bmp);
					// The bitmap is recycled as soon as createTexture returns, so createTexture
					// must be finished with it by then.
					bmp.recycle();
				}
				break;
			}
		}

		synchronized(mLock) {
			native_draw(mTextureIds);
		}
	}

	@Override
	public boolean touchEvent(MotionEvent e)
	{
		final int action = e.getAction();
		// The pointer index is packed into the action bits and is used only by the POINTER_DOWN
		// and POINTER_UP cases.
		final int pindex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		switch(action&MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			// Records every pointer listed in the event, up to the array length, and stamps each
			// with the event time.
			for ( int i = 0 ; i < e.getPointerCount() && i < mPointerStates.length ; i++ ) {
				int id = e.getPointerId(i);
				// Ids past the array are dropped so they can never index beyond mPointerStates.
				if ( id < mPointerStates.length ) {
					mPointerStates[id].mDown = true;
					mPointerStates[id].mX = e.getX(i);
					mPointerStates[id].mY = e.getY(i);
					mPointerStates[id].mET = e.getEventTime();
				}
			}
			break;
		 case MotionEvent.ACTION_POINTER_DOWN:
			 {
				int id = e.getPointerId(pindex);
				if ( id < mPointerStates.length ) {
					mPointerStates[id].mDown = true;
					mPointerStates[id].mX = e.getX(pindex);
					mPointerStates[id].mY = e.getY(pindex);
					mPointerStates[id].mET = e.getEventTime();
				}
			}
			break;
		// When the last finger lifts, each pointer still listed is tested against its own down
		// record.
		case MotionEvent.ACTION_UP:
			for ( int i = 0 ; i < e.getPointerCount() && i < mPointerStates.length ; i++ ) {
				int id = e.getPointerId(i);
				if ( id < mPointerStates.length ) {
					// 移動量と経過時間が閾値未満ならタップとみなす.
					if ( mPointerStates[id].mDown
							&& Math.abs(e.getX(i)-mPointerStates[id].mX) < TAP_SLOP
							&& Math.abs(e.getY(i)-mPointerStates[id].mY) < TAP_SLOP
							&& (e.getEventTime()-mPointerStates[id].mET) < TAP_TIMEOUT ) {
						// click receives the down position, not the release position.
						click(mPointerStates[id].mX, mPointerStates[id].mY);
					}
					// Cleared whether or not a tap fired, so a later up without a new down cannot
					// fire again.
					mPointerStates[id].mDown = false;
				}
			}
			break;
		 // A finger lifting while others remain is tested the same way, using the index taken from
		 // the action bits.
		 case MotionEvent.ACTION_POINTER_UP:
			 {
				 int id = e.getPointerId(pindex);
				 if ( id < mPointerStates.length ) {
						// 移動量と経過時間が閾値未満ならタップとみなす.
					 	if ( mPointerStates[id].mDown
					 			&& Math.abs(e.getX(pindex)-mPointerStates[id].mX) < TAP_SLOP
					 			&& Math.abs(e.getY(pindex)-mPointerStates[id].mY) < TAP_SLOP
					 			&& (e.getEventTime()-mPointerStates[id].mET) < TAP_TIMEOUT ) {
							click(mPointerStates[id].mX, mPointerStates[id].mY);
						}
						mPointerStates[id].mDown = false;
				 }
			 }
			break;
		// Movement is not tracked. Only the offset between down and up is compared with TAP_SLOP.
		case MotionEvent.ACTION_MOVE:
			break;
		default:
			break;
		}
		// Reports every event as not consumed.
		return false;
	}

	/**
	 * Passes nine values in the parameter order of native_updateSettings, then marks the textures
	 * for rebuilding, because the background settings are read when they are rebuilt.
	 */
	private void updateSettings()
	{
		native_updateSettings(
				mMySettings.getFpsShow(),
				mMySettings.getAParticleSize(),
				mMySettings.getAParticleNum(),
				mMySettings.getAParticleSpeed(),
				mMySettings.getAParticleBlastRange(),
				mMySettings.getAParticleBlastPower(),
				mMySettings.getFParticleSize(),
				mMySettings.getFParticleNum(),
				mMySettings.getFParticleViscosity());
		mUpdateTexture = true;
	}

	private void updateSize(int w, int h)
	{
		mSurfaceW = w;
		mSurfaceH = h;
		native_updateSize(w,h);
		mUpdateTexture = true;
	}

	private void click(float x, float y)
	{
		synchronized(mLock) {
			native_click(x,y);
		}
	}

	protected native void native_updateSize(int w, int h);
	protected native void native_updateSettings(boolean drawFps,
			int aparticle_size, int aparticle_num,
			int aparticle_speed, int aparticle_blast_range, int aparticle_blast_power,
			int fparticle_size, int fparticle_num, int fparticle_viscosity);
	protected native void native_draw(int[] texture_ids);
	protected native void native_click(float x, float y);
	protected native void native_release();
	//
	static {
		// Loads the native library when the class is first initialized; every native_ method
		// depends on it.
		System.loadLibrary("ParticleMix");
	}
}
