package host;

import android.app.WallpaperManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the phone's wallpaper, which belongs to the host: getDrawable gives the wallpaper
 * last set with setBitmap, or a plain default one, since a phone always has a wallpaper.
 */
@Implements(WallpaperManager.class)
public class ShadowPhoneWallpaper {
    private Bitmap wallpaper;

    @Implementation
    protected int setBitmap(Bitmap bitmap, Rect visibleCropHint, boolean allowBackup, int which) {
        wallpaper = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        return 1;
    }

    @Implementation
    protected Drawable getDrawable() {
        if (wallpaper == null) {
            wallpaper = Bitmap.createBitmap(1440, 1280, Bitmap.Config.ARGB_8888);
            wallpaper.eraseColor(Color.rgb(0x33, 0x66, 0x99));
        }
        return new BitmapDrawable(Resources.getSystem(), wallpaper);
    }
}
