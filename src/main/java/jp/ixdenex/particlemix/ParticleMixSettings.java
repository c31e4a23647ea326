/*
 * Preference screen for the wallpaper. It uses the same package-named preferences file as
 * ParticleMix and finds its preferences by keys taken from MySettings. While the screen is
 * resumed, any change reloads MySettings and rewrites the summaries. Choosing the background image
 * opens an image picker, and the returned bitmap is stored through MySettings and shown by the
 * image preference.
 */
package jp.ixdenex.particlemix;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import jp.ixdenex.particlemix.preference.ImageListPreference;

public class ParticleMixSettings extends PreferenceActivity
	implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final boolean DEBUG = false;
	private static final String TAG = "ParticleMixSettings";

	/**
	 * Request code checked in onActivityResult to recognize the picker result.
	 */
	private static final int PICK_IMAGE_REQUEST = 0;

	private Preference mPrefAParticle = null;
	private Preference mPrefFParticle = null;
	private Preference mPrefFps = null;
	private Preference mPrefBgType = null;
	private Preference mPrefBgColor = null;
	private ImageListPreference mPrefBgImage = null;

	private MySettings mMySettings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before addPreferencesFromResource, so that the preferences declared in XML
		// read and write the package-named file that ParticleMix listens to.
		getPreferenceManager().setSharedPreferencesName(getClass().getPackage().getName());
		addPreferencesFromResource(R.xml.settings);
		//
		mMySettings = new MySettings(this);
		//
		PreferenceManager pm = getPreferenceManager();
		mPrefAParticle = pm.findPreference(mMySettings.getAPARTICLE_KEY());
		mPrefFParticle = pm.findPreference(mMySettings.getFPARTICLE_KEY());
		mPrefFps = pm.findPreference(mMySettings.getFPS_KEY());
		mPrefBgType = pm.findPreference(mMySettings.getBG_TYPE_KEY());
		mPrefBgColor = pm.findPreference(mMySettings.getBG_COLOR_KEY());
		// The cast requires the preference under this key to be declared as an ImageListPreference
		// in the settings XML.
		mPrefBgImage = (ImageListPreference)pm.findPreference(mMySettings.getBG_IMAGE_KEY());
		//
		mPrefBgImage.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Accepts any image type; the result comes back to onActivityResult under
				// PICK_IMAGE_REQUEST.
				startActivityForResult(
						new Intent(Intent.ACTION_PICK).setType("image/*"),
						PICK_IMAGE_REQUEST);
				return true;
			}
		});
		//
		updateSummary();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The listener is active only while the screen is resumed, matching the unregister call in
		// onPause.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences sharedPreferences, String key)
	{
		// MySettings must reload before updateSummary, or the summaries would show old values.
		mMySettings.update();
		updateSummary();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case PICK_IMAGE_REQUEST:
			if ( resultCode == RESULT_OK ) {
				// A cancelled pick, a missing intent or a missing URI leaves the stored image
				// unchanged.
				Uri uri = (data != null) ? data.getData(): null;
				if ( uri != null ) {
					ContentResolver cr = getContentResolver();
					try {
						// Any decode or storage error is caught and printed, and the earlier image
						// stays in place.
						Bitmap bmp = MediaStore.Images.Media.getBitmap(cr, uri);
						mMySettings.setBgImageBitmap(bmp);
						// Refreshes the preview once the new bitmap is stored.
						mPrefBgImage.updateImage();
					}
					catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
		}
	}

	private void updateSummary()
	{
		Resources res = getResources();
		// Each summary joins every label with its current value, separated by slashes.
		mPrefAParticle.setSummary(
				  res.getString(R.string.settings_aparticle_sz)+mMySettings.getAParticleSize()
				+" / "+res.getString(R.string.settings_aparticle_nm)+mMySettings.getAParticleNum()
				+" / "+res.getString(R.string.settings_aparticle_sp)+mMySettings.getAParticleSpeed()
				+" / "+res.getString(R.string.settings_aparticle_bl)
						+" "+res.getString(R.string.settings_aparticle_br)+mMySettings.getAParticleBlastRange()
						+" / "+res.getString(R.string.settings_aparticle_bp)+mMySettings.getAParticleBlastPower()
		);
		mPrefFParticle.setSummary(
				  res.getString(R.string.settings_fparticle_sz)+mMySettings.getFParticleSize()
				+" / "+res.getString(R.string.settings_fparticle_nm)+mMySettings.getFParticleNum()
				+" / "+res.getString(R.string.settings_fparticle_vs)+mMySettings.getFParticleViscosity());
		mPrefFps.setSummary(
				  res.getString(R.string.settings_fps_max)+mMySettings.getFpsMax()
				+(mMySettings.getFpsShow()? " / "+res.getString(R.string.settings_fps_show):""));
		//
		mPrefBgType.setSummary(res.getString(R.string.settings_bg_type_summary) +
				res.getStringArray(R.array.settings_bg_type_entries)[mMySettings.getBgType()]);
		//
		mPrefBgImage.setEnabled(mMySettings.getBgType() == 1);
		mPrefBgImage.updateImage();
		//
		mPrefBgColor.setEnabled(mMySettings.getBgType() == 2);
		mPrefBgColor.setSummary(res.getString(R.string.settings_bg_color_summary)
				+String.format("#%06X", mMySettings.getBgTColor()&0xffffff)+" / "
				+String.format("#%06X", mMySettings.getBgBColor()&0xffffff));
	}
}
