/*
 * Robolectric tests of the settings screen. Each test stores values through MySettings or through
 * a preference's dialog, then checks the stored values, the dialogs' seek bars and labels, and the
 * summaries and enabled states on the screen. The helpers open a dialog by clicking its preference
 * and close it with one of its buttons. Each click is followed by idling the main looper so that
 * the posted work has run before the assertions.
 */
package jp.ixdenex.particlemix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MySettings settings;
    private ParticleMixSettings activity;

    @Before
    public void openSettings() {
        settings = new MySettings(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so its preference screen
        // exists before any test touches it.
        activity = Robolectric.buildActivity(ParticleMixSettings.class).setup().get();
    }

    private Preference preference(int keyId) {
        return activity.findPreference(activity.getString(keyId));
    }

    private String summary(int keyId) {
        return preference(keyId).getSummary().toString();
    }

    private AlertDialog openDialog(int keyId) {
        Preference preference = preference(keyId);
        // A DialogPreference builds and shows its dialog when clicked.
        preference.performClick(activity.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        // The casts hold only for keys of DialogPreferences whose dialog is an AlertDialog; any
        // other key throws ClassCastException here.
        return (AlertDialog) ((DialogPreference) preference).getDialog();
    }

    private static void close(AlertDialog dialog, int button) {
        // The tests below show that only the positive button stores the dialog's values and the
        // negative one discards them.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static SeekBar seekBar(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void screenShowsTheStoredSettings() {
        settings.setAParticleSize(20);
        settings.setFParticleNum(500);
        settings.setFpsMax(30);
        settings.setFpsShow(false);
        settings.setBgTColor(0xff336699);
        settings.setBgType(2);
        // The activity is rebuilt so it reads the values just stored; the one built in
        // openSettings came before them.
        activity = Robolectric.buildActivity(ParticleMixSettings.class).setup().get();
        // Only the size was stored, so the other four fields show their defaults of 10, 5, 10 and
        // 10.
        assertEquals("Size: 20 / Count: 10 / Speed: 5 / Blast Range: 10 / Power: 10",
                summary(R.string.settings_aparticle_key));
        assertEquals("Size: 8 / Count: 500 / Viscosity: 10", summary(R.string.settings_fparticle_key));
        assertEquals("Max FPS: 30", summary(R.string.settings_fps_key));
        // Type 2 is shown as Gradient, which enables the colour preference and disables the image
        // one.
        assertEquals("Type: Gradient", summary(R.string.settings_bg_type_key));
        // Colours are shown as six hex digits without alpha, so 0xff336699 becomes #336699; the
        // bottom colour keeps its default white.
        assertEquals("Top / bottom: #336699 / #FFFFFF", summary(R.string.settings_bg_color_key));
        assertFalse(preference(R.string.settings_bg_image_key).isEnabled());
        assertTrue(preference(R.string.settings_bg_color_key).isEnabled());
        assertEquals(activity.getString(R.string.settings_about_message), summary(R.string.settings_about_key));
        assertEquals(activity.getString(R.string.settings_changelog_message), summary(R.string.settings_changelog_key));
    }

    @Test
    public void aParticleDialogSavesOnOkOnly() {
        AlertDialog dialog = openDialog(R.string.settings_aparticle_key);
        int[] bars = {R.id.seekbar_sz, R.id.seekbar_nm, R.id.seekbar_sp, R.id.seekbar_br, R.id.seekbar_bp};
        int[] texts = {R.id.text_sz, R.id.text_nm, R.id.text_sp, R.id.text_br, R.id.text_bp};
        // Each label is the bar's progress plus an offset: size 24 shows 32 (offset 8), and the
        // others at 9 or 4 show 10 or 5 (offset 1). The maxima 56, 29 and 19 therefore give top
        // values of 64, 30 and 20.
        int[] max = {56, 29, 19, 19, 19}, progress = {24, 9, 4, 9, 9}, shown = {32, 10, 5, 10, 10};
        for (int i = 0; i < 5; i++) {
            assertEquals(max[i], seekBar(dialog, bars[i]).getMax());
            assertEquals(progress[i], seekBar(dialog, bars[i]).getProgress());
            assertEquals(String.valueOf(shown[i]), text(dialog, texts[i]));
        }
        // Moving the size bar to 0 updates its label at once to the minimum, 8.
        seekBar(dialog, R.id.seekbar_sz).setProgress(0);
        assertEquals("8", text(dialog, R.id.text_sz));
        close(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Cancel keeps the stored size at its default of 32 even though the label had changed.
        assertEquals(32, new MySettings(activity).getAParticleSize());

        dialog = openDialog(R.string.settings_aparticle_key);
        for (int i = 0; i < 5; i++)
            seekBar(dialog, bars[i]).setProgress(seekBar(dialog, bars[i]).getMax());
        close(dialog, DialogInterface.BUTTON_POSITIVE);
        MySettings saved = new MySettings(activity);
        assertEquals(64, saved.getAParticleSize());
        assertEquals(30, saved.getAParticleNum());
        assertEquals(20, saved.getAParticleSpeed());
        assertEquals(20, saved.getAParticleBlastRange());
        assertEquals(20, saved.getAParticleBlastPower());
        // After OK the summary shows the new values without the screen being rebuilt.
        assertEquals("Size: 64 / Count: 30 / Speed: 20 / Blast Range: 20 / Power: 20",
                summary(R.string.settings_aparticle_key));
    }

    @Test
    public void fParticleDialogCountsInHundreds() {
        AlertDialog dialog = openDialog(R.string.settings_fparticle_key);
        // The size bar runs from 0 to 12, and the default size of 8 fits in that range.
        assertEquals(12, seekBar(dialog, R.id.seekbar_sz).getMax());
        assertEquals(99, seekBar(dialog, R.id.seekbar_nm).getMax());
        // The count bar works in hundreds: progress 19 shows (19 + 1) × 100 = 2000, and its
        // maximum of 99 gives 10000.
        assertEquals(19, seekBar(dialog, R.id.seekbar_nm).getProgress());
        assertEquals("2000", text(dialog, R.id.text_nm));
        seekBar(dialog, R.id.seekbar_nm).setProgress(24);
        // Viscosity at progress 0 is saved as 1, the same plus-one offset as the other bars.
        seekBar(dialog, R.id.seekbar_vs).setProgress(0);
        assertEquals("2500", text(dialog, R.id.text_nm));
        close(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Size: 8 / Count: 2500 / Viscosity: 1", summary(R.string.settings_fparticle_key));
        assertEquals(2500, new MySettings(activity).getFParticleNum());
    }

    @Test
    public void fpsDialogSavesMaxAndShow() {
        AlertDialog dialog = openDialog(R.string.settings_fps_key);
        // The offset here is 10, so progress 0 shows 10 and the maximum of 90 gives 100.
        assertEquals(90, seekBar(dialog, R.id.seekbar).getMax());
        assertEquals("60", text(dialog, R.id.text));
        CheckBox show = dialog.findViewById(R.id.checkbox);
        assertTrue(show.isChecked());
        seekBar(dialog, R.id.seekbar).setProgress(0);
        show.setChecked(false);
        assertEquals("10", text(dialog, R.id.text));
        close(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Max FPS: 10", summary(R.string.settings_fps_key));
        // The checkbox is saved with the dialog, so clearing it stores false.
        assertFalse(new MySettings(activity).getFpsShow());
    }

    @Test
    public void backgroundTypeListStoresAStringAndEnablesItsItem() {
        String[] entries = {"Wallpaper", "Image", "Gradient"};
        // Each pass picks a different type from the one before it.
        for (int type : new int[] {2, 1, 0}) {
            AlertDialog dialog = openDialog(R.string.settings_bg_type_key);
            assertEquals(3, dialog.getListView().getCount());
            // Clicking a list item picks that entry and closes the dialog.
            dialog.getListView().performItemClick(null, type, type);
            shadowOf(Looper.getMainLooper()).idle();
            // The type is stored as the string of its index, not as an int, so it is read back
            // with getString.
            assertEquals(String.valueOf(type), activity.getSharedPreferences(MySettings.SHARED_PREFS_NAME, 0)
                    .getString(activity.getString(R.string.settings_bg_type_key), null));
            assertEquals("Type: " + entries[type], summary(R.string.settings_bg_type_key));
            // Only type 1 (Image) enables the image preference and only type 2 (Gradient) enables
            // the colour one; type 0 enables neither.
            assertEquals(type == 1, preference(R.string.settings_bg_image_key).isEnabled());
            assertEquals(type == 2, preference(R.string.settings_bg_color_key).isEnabled());
        }
    }

    private int thumbnailColour() {
        // The thumbnail is found in the activity's list view. It is an 80×80 bitmap whose centre
        // pixel gives the colour of a one-colour image.
        ImageView thumbnail = activity.getListView().findViewById(R.id.image_list_image);
        Bitmap bitmap = ((BitmapDrawable) thumbnail.getDrawable()).getBitmap();
        assertEquals(80, bitmap.getWidth());
        assertEquals(80, bitmap.getHeight());
        return bitmap.getPixel(40, 40);
    }

    @Test
    public void pickedImageIsStoredAndShown() throws Exception {
        settings.setBgType(1);
        // This baseline comes from the phone's wallpaper, since no image has been picked yet.
        int wallpaper = thumbnailColour();
        preference(R.string.settings_bg_image_key).performClick(activity.getPreferenceScreen());
        // Robolectric records the started intent instead of launching a picker, so the test can
        // answer it with a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // A picked image is copied here in the app's files directory.
        File stored = new File(activity.getFilesDir(), "bg_image_file.jpg");

        // A cancelled pick stores no file, so nothing decodes, and the thumbnail keeps the
        // wallpaper's colour.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(BitmapFactory.decodeFile(stored.getPath()));
        assertEquals(wallpaper, thumbnailColour());

        // The picked image is written to the cache directory and handed back as a file Uri, the
        // same way a picker would return it.
        File picked = new File(activity.getCacheDir(), "picked.png");
        Bitmap image = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The stored copy keeps the full 300×200 size; only the thumbnail is scaled down to 80×80.
        Bitmap saved = BitmapFactory.decodeFile(stored.getPath());
        assertEquals(300, saved.getWidth());
        assertEquals(200, saved.getHeight());
        assertEquals(Color.MAGENTA, thumbnailColour());
    }

    @Test
    public void colourDialogEditsTopAndBottom() {
        settings.setBgTColor(0xff112233);
        settings.setBgBColor(0xff445566);
        settings.setBgType(2);
        AlertDialog dialog = openDialog(R.string.settings_bg_color_key);
        RadioButton top = dialog.findViewById(R.id.radio_t);
        RadioButton bottom = dialog.findViewById(R.id.radio_b);
        // The dialog opens editing the top colour. The radio buttons' backgrounds show both
        // colours.
        assertTrue(top.isChecked());
        assertEquals(0xff112233, ((ColorDrawable) top.getBackground()).getColor());
        assertEquals(0xff445566, ((ColorDrawable) bottom.getBackground()).getColor());
        // Channels are shown as two hex digits, so the red channel of 0x112233 shows as "11"; each
        // bar runs from 0 to 255.
        assertEquals("11", text(dialog, R.id.text_val_r));
        assertEquals(255, seekBar(dialog, R.id.seekbar_b).getMax());

        ((RadioGroup) dialog.findViewById(R.id.radioGroup)).check(R.id.radio_b);
        // Checking the bottom button loads the bottom colour into the bars: the green channel of
        // 0xff445566 is 0x55.
        assertEquals(0x55, seekBar(dialog, R.id.seekbar_g).getProgress());
        // Setting red to 0xff changes only that channel, so 0xff445566 becomes 0xffff5566 and the
        // label shows FF.
        seekBar(dialog, R.id.seekbar_r).setProgress(0xff);
        assertEquals("FF", text(dialog, R.id.text_val_r));
        assertEquals(0xffff5566, ((ColorDrawable) bottom.getBackground()).getColor());
        close(dialog, DialogInterface.BUTTON_POSITIVE);
        MySettings saved = new MySettings(activity);
        // The top colour was not being edited, so it is saved unchanged.
        assertEquals(0xff112233, saved.getBgTColor());
        assertEquals(0xffff5566, saved.getBgBColor());
        assertEquals("Top / bottom: #112233 / #FF5566", summary(R.string.settings_bg_color_key));
    }
}
