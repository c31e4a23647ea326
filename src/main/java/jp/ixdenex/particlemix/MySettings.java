/*
 * Keeps the particle simulation, frame-rate and background settings in a private SharedPreferences
 * file and mirrors them in static fields for fast reads. The constructor resolves every preference
 * key from string resources, seeds the values from integer resources or fixed constants, then
 * calls update() to overlay whatever is stored. Each setter commits to preferences and then
 * assigns the matching field, while the isXxxKey predicates let a preference-change listener sort
 * a changed key into the particle or background group. The background picture is kept as a JPEG in
 * the app's files directory, and its preference key holds only a save counter.
 */
package jp.ixdenex.particlemix;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

public class MySettings {
	private static final String TAG = "MySettings";	
	private static final boolean DEBUG = false;
	private Context mContext = null;
	private SharedPreferences mPrefs = null;

	/**
	 * Name of the preferences file that update() reads and every setter writes, opened with
	 * MODE_PRIVATE.
	 */
	public static final String SHARED_PREFS_NAME = "jp.ixdenex.particlemix";

	/**
	 * Preference keys, all filled in by the constructor from string resources; the getters,
	 * predicates, update() and setters all compare or store against these.
	 */
	private String SETTING_APARTICLE_KEY;
	private String SETTING_APARTICLE_SIZE_KEY;
	private String SETTING_APARTICLE_NUM_KEY;
	private String SETTING_APARTICLE_SPEED_KEY;
	private String SETTING_APARTICLE_BLAST_RANGE_KEY;
	private String SETTING_APARTICLE_BLAST_POWER_KEY;
	private String SETTING_FPARTICLE_KEY;
	private String SETTING_FPARTICLE_SIZE_KEY;
	private String SETTING_FPARTICLE_NUM_KEY;
	private String SETTING_FPARTICLE_VISCOSITY_KEY;
	private String SETTING_FPS_KEY;
	private String SETTING_FPS_MAX_KEY;
	private String SETTING_FPS_SHOW_KEY;
	private String SETTING_BG_TYPE_KEY;
	private String SETTING_BG_IMAGE_KEY;
	private String SETTING_BG_COLOR_KEY;
	private String SETTING_BG_T_COLOR_KEY;
	private String SETTING_BG_B_COLOR_KEY;

	/**
	 * Plain file name inside the app's internal files directory; writeBitmap writes it and
	 * getBgImageBitmap decodes it from there.
	 */
	private final static String BG_IMAGE_FILE = "bg_image_file.jpg";

	/**
	 * These values are static, so every MySettings instance shares them: a new instance resets
	 * them to defaults and reloads, and a setter on one instance is seen by getters on all others.
	 */
	private static int mAParticleSize;
	private static int mAParticleNum ;
	private static int mAParticleSpeed ;
	private static int mAParticleBlastRange ;
	private static int mAParticleBlastPower ;
	private static int mFParticleSize ;
	private static int mFParticleNum ;
	private static int mFParticleViscosity ;

	private static int mFpsMax;
	private static boolean mFpsShow;
	private static int mBgType;
	/**
	 * Not an image but a revision count, bumped on each successful background save and stored
	 * under the background image key.
	 */
	private static int mBgImage = 0;
	/**
	 * Cached decoded background; null means it will be loaded lazily by getBgImageBitmap.
	 */
	private static Bitmap mBgImageBitmap = null;
	/**
	 * Colors are packed ARGB ints as used by android.graphics.Color.
	 */
	private static int mBgTColor;
	private static int mBgBColor;

	
	public MySettings(Context context){
		// The application context is kept instead of the caller's, so this object does not hold on
		// to an Activity or Service.
		mContext = context.getApplicationContext();
		mPrefs = mContext.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		
		Resources res = mContext.getResources();

		SETTING_APARTICLE_KEY =		res.getString(R.string.settings_aparticle_key);
		SETTING_APARTICLE_SIZE_KEY =	res.getString(R.string.settings_aparticle_size_key);
		SETTING_APARTICLE_NUM_KEY =		res.getString(R.string.settings_aparticle_num_key);
		SETTING_APARTICLE_SPEED_KEY =	res.getString(R.string.settings_aparticle_speed_key);
		SETTING_APARTICLE_BLAST_RANGE_KEY =	res.getString(R.string.settings_aparticle_blast_range_key);
		SETTING_APARTICLE_BLAST_POWER_KEY =	res.getString(R.string.settings_aparticle_blast_power_key);
		SETTING_FPARTICLE_KEY =		res.getString(R.string.settings_fparticle_key);
		SETTING_FPARTICLE_SIZE_KEY =	res.getString(R.string.settings_fparticle_size_key);
		SETTING_FPARTICLE_NUM_KEY =		res.getString(R.string.settings_fparticle_num_key);
		SETTING_FPARTICLE_VISCOSITY_KEY =	res.getString(R.string.settings_fparticle_viscosity_key);
		SETTING_FPS_KEY =		res.getString(R.string.settings_fps_key);
		SETTING_FPS_MAX_KEY =		res.getString(R.string.settings_fps_max_key);
		SETTING_FPS_SHOW_KEY =		res.getString(R.string.settings_fps_show_key);
		SETTING_BG_TYPE_KEY =		res.getString(R.string.settings_bg_type_key);
		SETTING_BG_IMAGE_KEY =		res.getString(R.string.settings_bg_image_key);
		SETTING_BG_COLOR_KEY =		res.getString(R.string.settings_bg_color_key);
		SETTING_BG_T_COLOR_KEY =	res.getString(R.string.settings_bg_t_color_key);
		SETTING_BG_B_COLOR_KEY =	res.getString(R.string.settings_bg_b_color_key);

		// These resource defaults matter only as fallbacks: update() keeps them for any key that
		// has never been stored.
		mAParticleSize =		res.getInteger(R.integer.a_particle_size);
		mAParticleNum =		res.getInteger(R.integer.a_particle_num);
		mAParticleSpeed =		res.getInteger(R.integer.a_particle_speed);
		mAParticleBlastRange =	res.getInteger(R.integer.a_particle_blast_range);
		mAParticleBlastPower =	res.getInteger(R.integer.a_particle_blast_power);
		mFParticleSize =		res.getInteger(R.integer.f_particle_size);
		mFParticleNum =		res.getInteger(R.integer.f_particle_num);
		mFParticleViscosity =	res.getInteger(R.integer.f_particle_viscosity);

		mFpsMax = 60;
		mFpsShow = true;

		mBgType = 0;
		mBgImage = 0;
		mBgImageBitmap = null;
		mBgTColor = Color.TRANSPARENT;
		mBgBColor = Color.WHITE;

		// 初期化
		update();
	}
	
	public final String getAPARTICLE_KEY(){return SETTING_APARTICLE_KEY;}
	public final String getAPARTICLE_SIZE_KEY(){return SETTING_APARTICLE_SIZE_KEY;}
	public final String getAPARTICLE_NUM_KEY(){return SETTING_APARTICLE_NUM_KEY;}
	public final String getAPARTICLE_SPEED_KEY(){return SETTING_APARTICLE_SPEED_KEY;}
	public final String getAPARTICLE_BLAST_RANGE_KEY(){return SETTING_APARTICLE_BLAST_RANGE_KEY;}
	public final String getAPARTICLE_BLAST_POWER_KEY(){return SETTING_APARTICLE_BLAST_POWER_KEY;}
	public final String getFPARTICLE_KEY(){return SETTING_FPARTICLE_KEY;}
	public final String getFPARTICLE_SIZE_KEY(){return SETTING_FPARTICLE_SIZE_KEY;}
	public final String getFPARTICLE_NUM_KEY(){return SETTING_FPARTICLE_NUM_KEY;}
	public final String getFPARTICLE_VISCOSITY_KEY(){return SETTING_FPARTICLE_VISCOSITY_KEY;}	
	public final String getFPS_KEY(){return SETTING_FPS_KEY;}
	public final String getFPS_MAX_KEY(){return SETTING_FPS_MAX_KEY;}
	public final String getFPS_SHOW_KEY(){return SETTING_FPS_SHOW_KEY;}
	public final String getBG_TYPE_KEY(){return SETTING_BG_TYPE_KEY;}
	public final String getBG_IMAGE_KEY(){return SETTING_BG_IMAGE_KEY;}
	public final String getBG_COLOR_KEY(){return SETTING_BG_COLOR_KEY;}
	public final String getBG_T_COLOR_KEY(){return SETTING_BG_T_COLOR_KEY;}
	public final String getBG_B_COLOR_KEY(){return SETTING_BG_B_COLOR_KEY;}

	public final boolean isAParticleSizeKey(String key){return SETTING_APARTICLE_SIZE_KEY.equals(key);}
	public final boolean isAParticleNumKey(String key){return SETTING_APARTICLE_NUM_KEY.equals(key);}
	public final boolean isAParticleSpeedKey(String key){return SETTING_APARTICLE_SPEED_KEY.equals(key);}
	public final boolean isAParticleBlastRangeKey(String key){return SETTING_APARTICLE_BLAST_RANGE_KEY.equals(key);}
	public final boolean isAParticleBlastPowerKey(String key){return SETTING_APARTICLE_BLAST_POWER_KEY.equals(key);}
	public final boolean isFParticleSizeKey(String key){return SETTING_FPARTICLE_SIZE_KEY.equals(key);}
	public final boolean isFParticleNumKey(String key){return SETTING_FPARTICLE_NUM_KEY.equals(key);}
	public final boolean isFParticleViscosityKey(String key){return SETTING_FPARTICLE_VISCOSITY_KEY.equals(key);}	
	public final boolean isFpsMaxKey(String key){return SETTING_FPS_MAX_KEY.equals(key);}
	public final boolean isFpsShowKey(String key){return SETTING_FPS_SHOW_KEY.equals(key);}
	public final boolean isBgTypeKey(String key){return SETTING_BG_TYPE_KEY.equals(key);}
	public final boolean isBgImageKey(String key){return SETTING_BG_IMAGE_KEY.equals(key);}
	public final boolean isBgTColorKey(String key){return SETTING_BG_T_COLOR_KEY.equals(key);}
	public final boolean isBgBColorKey(String key){return SETTING_BG_B_COLOR_KEY.equals(key);}

	/**
	 * The FPS-show key counts as a particle key here, while the FPS-max key belongs to neither
	 * this group nor isBgKey.
	 */
	public final boolean isParticleKey(String key){
		return ( isFpsShowKey(key) 
			|| isAParticleSizeKey(key) 
			|| isAParticleNumKey(key) 
			|| isAParticleSpeedKey(key) 
			|| isAParticleBlastRangeKey(key) 
			|| isAParticleBlastPowerKey(key) 
			|| isFParticleSizeKey(key) 
			|| isFParticleNumKey(key) 
			|| isFParticleViscosityKey(key)
		);
	}
	
	public final boolean isBgKey(String key){
		return ( isBgTypeKey(key) 
			|| isBgImageKey(key) 
			|| isBgTColorKey(key) 
			|| isBgBColorKey(key) 
		);
	}
	
	/**
	 * Every read passes the current field as its default, so a missing key leaves the field as it
	 * was; the keys with getters but no read here (the two particle group keys, the FPS key and
	 * the background color key) never change any value.
	 */
	public void update()
	{
		mAParticleSize = mPrefs.getInt(SETTING_APARTICLE_SIZE_KEY, mAParticleSize);
		mAParticleNum = mPrefs.getInt(SETTING_APARTICLE_NUM_KEY	, mAParticleNum);
		mAParticleSpeed = mPrefs.getInt(SETTING_APARTICLE_SPEED_KEY, mAParticleSpeed);
		mAParticleBlastRange = mPrefs.getInt(SETTING_APARTICLE_BLAST_RANGE_KEY, mAParticleBlastRange);
		mAParticleBlastPower = mPrefs.getInt(SETTING_APARTICLE_BLAST_POWER_KEY, mAParticleBlastPower);
		mFParticleSize = mPrefs.getInt(SETTING_FPARTICLE_SIZE_KEY, mFParticleSize);
		mFParticleNum = mPrefs.getInt(SETTING_FPARTICLE_NUM_KEY, mFParticleNum);
		mFParticleViscosity = mPrefs.getInt(SETTING_FPARTICLE_VISCOSITY_KEY, mFParticleViscosity);
		mFpsMax = mPrefs.getInt(SETTING_FPS_MAX_KEY, mFpsMax);
		mFpsShow = mPrefs.getBoolean(SETTING_FPS_SHOW_KEY, mFpsShow);
		// Background type is kept as a string; the default round-trips the current int, e.g. 0
		// becomes "0" and parses back to 0.
		mBgType = Integer.valueOf(mPrefs.getString(SETTING_BG_TYPE_KEY, String.valueOf(mBgType)));
		// Reading the stored counter back lets the next setBgImageBitmap continue from it instead
		// of restarting at zero.
		mBgImage = mPrefs.getInt(SETTING_BG_IMAGE_KEY, mBgImage);
		mBgTColor = mPrefs.getInt(SETTING_BG_T_COLOR_KEY, mBgTColor);
		mBgBColor = mPrefs.getInt(SETTING_BG_B_COLOR_KEY, mBgBColor);
	}

	public final int getAParticleSize(){return mAParticleSize;}
	public final int getAParticleNum(){return mAParticleNum;}
	public final int getAParticleSpeed(){return mAParticleSpeed;}
	public final int getAParticleBlastRange(){return mAParticleBlastRange;}
	public final int getAParticleBlastPower(){return mAParticleBlastPower;}
	public final int getFParticleSize(){return mFParticleSize;}
	public final int getFParticleNum(){return mFParticleNum;}
	public final int getFParticleViscosity(){return mFParticleViscosity;}	
	public final int getFpsMax(){return mFpsMax;}
	public final boolean getFpsShow(){return mFpsShow;}
	public final int getBgType(){return mBgType;}
	/**
	 * The cache is reused until it is null or recycled; decodeFile returns null when the file is
	 * missing or cannot be decoded, which leads to the wallpaper fallback below.
	 */
	public final Bitmap getBgImageBitmap(){
		if( mBgImageBitmap == null || mBgImageBitmap.isRecycled() ){
			mBgImageBitmap = BitmapFactory.decodeFile(mContext.getFilesDir().getPath()+"/"+BG_IMAGE_FILE);
		}
		// Fall back to the current wallpaper when no saved image is available
		if( mBgImageBitmap == null || mBgImageBitmap.isRecycled() ){
			// copy creates a separate immutable ARGB_8888 bitmap, so the cache does not share the
			// wallpaper drawable's own bitmap object.
			mBgImageBitmap = getBgWallpaperBitmap().copy(Bitmap.Config.ARGB_8888, false);
		}
		return  mBgImageBitmap;
	}
		
	/**
	 * Scales to a fixed 80x80 with filtering and without keeping the aspect ratio, e.g. a
	 * 1080x1920 image is squeezed to 80x80; a new bitmap is created on each call.
	 */
	public final Bitmap getBgImageThumbnail(){
		return Bitmap.createScaledBitmap(getBgImageBitmap(), 80, 80, true); 
	};

	/**
	 * The cast to BitmapDrawable means this returns a result only when the wallpaper manager
	 * supplies a bitmap-backed drawable.
	 */
	public final Bitmap getBgWallpaperBitmap() {
        WallpaperManager wm = WallpaperManager.getInstance(mContext);
        return ((BitmapDrawable) wm.getDrawable()).getBitmap();
    }

	public final int getBgTColor(){return mBgTColor;}
	public final int getBgBColor(){return mBgBColor;}

	/**
	 * Each setter commits synchronously to preferences and then assigns the static field, so
	 * getters return the new value without a call to update().
	 */
	public void setAParticleSize( final int value){mPrefs.edit().putInt(SETTING_APARTICLE_SIZE_KEY, value).commit();mAParticleSize = value;}
	public void setAParticleNum( final int value){mPrefs.edit().putInt(SETTING_APARTICLE_NUM_KEY, value).commit();mAParticleNum = value;}
	public void setAParticleSpeed( final int value){mPrefs.edit().putInt(SETTING_APARTICLE_SPEED_KEY, value).commit();mAParticleSpeed = value;}
	public void setAParticleBlastRange( final int value){mPrefs.edit().putInt(SETTING_APARTICLE_BLAST_RANGE_KEY, value).commit();mAParticleBlastRange = value;}
	public void setAParticleBlastPower( final int value){mPrefs.edit().putInt(SETTING_APARTICLE_BLAST_POWER_KEY, value).commit();mAParticleBlastPower = value;}
	public void setFParticleSize( final int value){mPrefs.edit().putInt(SETTING_FPARTICLE_SIZE_KEY, value).commit();mFParticleSize = value;}
	public void setFParticleNum( final int value){mPrefs.edit().putInt(SETTING_FPARTICLE_NUM_KEY, value).commit();mFParticleNum = value;}
	public void setFParticleViscosity( final int value){mPrefs.edit().putInt(SETTING_FPARTICLE_VISCOSITY_KEY, value).commit();mFParticleViscosity = value;}
	public void setFpsMax( final int value){mPrefs.edit().putInt(SETTING_FPS_MAX_KEY, value).commit();mFpsMax = value;}
	public void setFpsShow( final boolean value){mPrefs.edit().putBoolean(SETTING_FPS_SHOW_KEY, value).commit();mFpsShow = value;}
	// Stored as a string because update() reads this key with getString
	public void setBgType( final int value){mPrefs.edit().putString(SETTING_BG_TYPE_KEY, String.valueOf(value)).commit();mBgType = value;}
	public void setBgImageBitmap( final Bitmap value)
	{ 
		// File and cache are updated before the key is committed, so a listener reacting to the
		// key change already gets the new bitmap from getBgImageBitmap(). A failed write changes
		// nothing.
		if( !writeBitmap(value, BG_IMAGE_FILE) ) return;
		mBgImageBitmap = value; 
		// The bitmap itself never goes into preferences; the counter gives the key a different
		// value on each save, e.g. 3 becomes 4, so the key registers as changed even when the same
		// picture is saved twice.
		mBgImage++; 
		mPrefs.edit().putInt(SETTING_BG_IMAGE_KEY, mBgImage).commit();
	}
	/**
	 * Both background colors are stored as raw ARGB ints under their own keys.
	 */
	public void setBgTColor( final int value){mPrefs.edit().putInt(SETTING_BG_T_COLOR_KEY, value).commit();mBgTColor = value;}
	public void setBgBColor( final int value){mPrefs.edit().putInt(SETTING_BG_B_COLOR_KEY, value).commit();mBgBColor = value;}

	/**
	 * Errors are printed, never thrown; the result tells whether the file was written.
	 */
	private boolean writeBitmap(Bitmap src, String name)
	{
		// The whole JPEG is encoded into memory before the file is opened, so the write is a
		// single call of known length.
		byte[] w = bmp2data(src);
		OutputStream os = null;
		try{
			// MODE_PRIVATE replaces any existing file of the same name rather than appending.
			os =  mContext.openFileOutput(name, Context.MODE_PRIVATE);
			os.write(w,0,w.length);
			os.close();
			return true;
		}catch(Exception e){
			e.printStackTrace();
			// The stream is closed only if opening succeeded; any failure, including a failed
			// close here, ends in a false result.
			if(os!=null){
				try{				
					os.close();
				}catch(Exception e1){				
					e1.printStackTrace();				
				}
			}
		}		
		return false;
	}

	private static byte[] bmp2data(Bitmap src)
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// JPEG at quality 90 has no alpha channel, so transparency in the source bitmap is not
		// kept in the saved file.
		src.compress(Bitmap.CompressFormat.JPEG, 90, os);
		return os.toByteArray();
	}
}
