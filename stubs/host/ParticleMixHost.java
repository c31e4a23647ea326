package host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import java.time.Duration;

import jp.ixdenex.particlemix.MySettings;
import jp.ixdenex.particlemix.ParticleMixService;
import jp.ixdenex.particlemix.ParticleMixSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, with Robolectric as the Android host: it starts the wallpaper or opens its
 * settings screen and prints what the host saw. Run from the README:
 *   mvn -q test -Dtest=ParticleMixHost#wallpaper [-Dsize=720x1280] [-Dtap=360,640]
 *   mvn -q test -Dtest=ParticleMixHost#settings
 */
@RunWith(RobolectricTestRunner.class)
public class ParticleMixHost {

    /** What WallpaperService does when an engine's surface appears: the engine's callbacks, then its holder's. */
    public static void showSurface(WallpaperService.Engine engine, int width, int height) {
        BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        engine.onSurfaceCreated(holder);
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        holder.setSurfaceFrameSize(width, height);
        // Passes RGBX_8888 to onSurfaceChanged and to each holder callback whatever format the
        // holder requested, whereas WallpaperService passes the engine's current surface format.
        engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
        // After these surfaceChanged callbacks WallpaperService also calls onSurfaceRedrawNeeded
        // and surfaceRedrawNeeded on each SurfaceHolder.Callback2 when a surface is first created;
        // this stub stops here, so neither of those is ever called.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, width, height);
    }

    /** What WallpaperService does when an engine's surface goes: the holder's callbacks, then the engine's. */
    public static void removeSurface(WallpaperService.Engine engine) {
        BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceDestroyed(holder);
        engine.onSurfaceDestroyed(holder);
    }

    /** Runs the main thread, and with it the wallpaper's timer, for the given real time. */
    public static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void wallpaper() throws InterruptedException {
        String[] size = System.getProperty("size", "720x1280").split("x");
        int width = Integer.parseInt(size[0]), height = Integer.parseInt(size[1]);
        String[] tap = System.getProperty("tap", width / 2 + "," + height / 2).split(",");
        float x = Float.parseFloat(tap[0]), y = Float.parseFloat(tap[1]);

        ParticleMixService service = Robolectric.buildService(ParticleMixService.class).create().get();
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        showSurface(engine, width, height);
        engine.onVisibilityChanged(true);
        System.out.println("surface: " + width + "x" + height);
        run(2000);
        System.out.println("frames shown in 2 s visible: " + ShadowEglHelper.framesShown.get());

        long down = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        engine.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        System.out.println("tap: down and up at " + x + "," + y + " within 50 ms");
        int tapped = ShadowEglHelper.framesShown.get();
        run(1000);
        System.out.println("frames shown in 1 s after the tap: " + (ShadowEglHelper.framesShown.get() - tapped));

        engine.onVisibilityChanged(false);
        int hidden = ShadowEglHelper.framesShown.get();
        run(1000);
        System.out.println("frames shown in 1 s hidden: " + (ShadowEglHelper.framesShown.get() - hidden));
        removeSurface(engine);
        engine.onDestroy();
        service.onDestroy();

        MySettings settings = new MySettings(service);
        System.out.println("settings: A particles size " + settings.getAParticleSize()
                + ", count " + settings.getAParticleNum() + ", speed " + settings.getAParticleSpeed()
                + ", blast range " + settings.getAParticleBlastRange()
                + ", blast power " + settings.getAParticleBlastPower()
                + "; F particles size " + settings.getFParticleSize()
                + ", count " + settings.getFParticleNum()
                + ", viscosity " + settings.getFParticleViscosity()
                + "; max FPS " + settings.getFpsMax() + ", show FPS " + settings.getFpsShow()
                + "; background type " + settings.getBgType()
                + String.format(", colours #%06X / #%06X",
                        settings.getBgTColor() & 0xffffff, settings.getBgBColor() & 0xffffff));
    }

    @Test
    public void settings() {
        ParticleMixSettings activity = Robolectric.buildActivity(ParticleMixSettings.class).setup().get();
        print(activity.getPreferenceScreen(), "");
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                System.out.println(indent + preference.getTitle());
                print((PreferenceGroup) preference, indent + "  ");
            } else {
                System.out.println(indent + preference.getTitle() + ": " + preference.getSummary()
                        + (preference.isEnabled() ? "" : " (disabled)"));
            }
        }
    }
}
