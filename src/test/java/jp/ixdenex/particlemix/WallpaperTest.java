/*
 * Robolectric tests of the running wallpaper. Setup creates ParticleMixService and swaps its
 * ParticleMix for a subclass that records the clicks and settings passed to the engine. It then
 * shows a 720×1280 surface and makes the engine visible. The GL thread runs for real against
 * ShadowEglHelper, which counts buffer swaps as frames shown, while ShadowTextureUpload records
 * each bitmap uploaded as a texture. Main-looper time only moves when a test advances it, so each
 * timer tick and the frame it requests are awaited with real sleeps.
 */
package jp.ixdenex.particlemix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.opengles.GL10;

import jp.ixdenex.particlemix.opengl.Texture;

import host.ParticleMixHost;
import host.ShadowEglHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {
    /** ParticleMix with its calls of the engine's click and settings recorded on their way in. */
    static class RecordingParticleMix extends ParticleMix {
        final List<float[]> clicks = new CopyOnWriteArrayList<>();
        volatile int[] settings;

        RecordingParticleMix(Context context) {
            super(context);
        }

        @Override
        protected void native_click(float x, float y) {
            clicks.add(new float[] {x, y});
            // The call is recorded before being passed on to the real engine.
            super.native_click(x, y);
        }

        @Override
        protected void native_updateSettings(boolean drawFps, int aSize, int aNum, int aSpeed,
                int aBlastRange, int aBlastPower, int fSize, int fNum, int fViscosity) {
            // The values are flattened in parameter order, with drawFps as 1 or 0, so one array
            // comparison checks them all.
            settings = new int[] {drawFps ? 1 : 0, aSize, aNum, aSpeed, aBlastRange, aBlastPower, fSize, fNum, fViscosity};
            super.native_updateSettings(drawFps, aSize, aNum, aSpeed, aBlastRange, aBlastPower, fSize, fNum, fViscosity);
        }
    }

    private ParticleMixService service;
    private RecordingParticleMix mix;
    private WallpaperService.Engine engine;
    private MySettings settings;

    @Before
    public void startWallpaper() throws InterruptedException {
        ShadowTextureUpload.uploads.clear();
        ShadowEglHelper.framesShown.set(0);
        service = Robolectric.buildService(ParticleMixService.class).create().get();
        // The service's own ParticleMix is unregistered first, so that only the recording instance
        // reacts to preference changes.
        service.mParticleMix.unregisterOnSharedPreferenceChangeListener();
        mix = new RecordingParticleMix(service);
        // The instance is swapped in before the engine is created below, so the engine works with
        // the recording one.
        service.mParticleMix = mix;
        mix.registerOnSharedPreferenceChangeListener();
        settings = new MySettings(service);
        engine = service.onCreateEngine();
        // onCreate is given the engine's own holder, as WallpaperService does.
        engine.onCreate(engine.getSurfaceHolder());
        // The background textures are twice this surface's width, so 1440 wide.
        ParticleMixHost.showSurface(engine, 720, 1280);
        // The first frame comes after the GL thread's onSurfaceChanged, which starts the timer.
        frames();
        // Making the engine visible resumes the GL thread; idling then runs what had been posted
        // to the main thread.
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        frames();
    }

    @After
    public void stopWallpaper() {
        engine.onDestroy();
        service.onDestroy();
    }

    /** The frames shown, once the GL thread has drawn all that it was asked for. */
    private static int frames() throws InterruptedException {
        // The count is sampled, the thread sleeps 100 ms, and the count is compared again. The
        // method returns only once the count is non-zero and has not changed across one sleep.
        int shown;
        do {
            shown = ShadowEglHelper.framesShown.get();
            Thread.sleep(100);
        } while (shown == 0 || shown != ShadowEglHelper.framesShown.get());
        return shown;
    }

    /** One timer tick at 60 FPS, and the frame that it asks for. */
    private static void tick() throws InterruptedException {
        int before = frames();
        // This advances the main looper by 16 ms, which is 1000 / 60 in integer division.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000 / 60));
        // The wait is at most 500 × 10 ms, about 5 s, for the count to pass its value from before
        // the tick. If no frame comes, the method returns anyway and the caller's assertions
        // decide.
        for (int i = 0; i < 500 && ShadowEglHelper.framesShown.get() == before; i++)
            Thread.sleep(10);
    }

    private int[] background() {
        // The most recent upload is the newest background, because backgrounds follow the three
        // fixed textures.
        return ShadowTextureUpload.uploads.get(ShadowTextureUpload.uploads.size() - 1);
    }

    @Test
    public void animatesWithFourTexturesAndAFramePerTick() throws InterruptedException {
        // f_particle, a_particle, font_image, then the background at twice the surface width.
        assertEquals(4, ShadowTextureUpload.uploads.size());
        // 1440×1280 is twice the 720 surface width by its full height.
        int[][] sizes = {{16, 16}, {64, 64}, {160, 24}, {1440, 1280}};
        for (int i = 0; i < 4; i++)
            assertArrayEquals(sizes[i], new int[] {ShadowTextureUpload.uploads.get(i)[0], ShadowTextureUpload.uploads.get(i)[1]});
        int before = frames();
        tick();
        tick();
        tick();
        // Three ticks give exactly three frames, and the upload count stays at 4, so drawing a
        // frame does not rebuild textures.
        assertEquals(before + 3, frames());
        assertEquals(4, ShadowTextureUpload.uploads.size());
    }

    @Test
    public void hiddenDrawsNoFramesAndVisibleDrawsAgain() throws InterruptedException {
        engine.onVisibilityChanged(false);
        int hidden = frames();
        // A full second of main-looper time passes while hidden, with no new frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(hidden, frames());
        engine.onVisibilityChanged(true);
        tick();
        assertTrue(frames() > hidden);
    }

    @Test
    public void aTimerStoppedAndStartedBeforeItsTickKeepsOneTickPerInterval() {
        AtomicInteger ticks = new AtomicInteger();
        TimerHandler timer = new TimerHandler(() -> {
            ticks.incrementAndGet();
            return true;
        });
        timer.startTimer(100);
        timer.stopTimer();
        timer.startTimer(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(950));
        // Ten ticks in 950 ms at 100 ms intervals mean one chain of ticks, not two. The stop
        // before the restart leaves no extra tick pending.
        assertEquals(10, ticks.get());
        timer.stopTimer();
    }

    @Test
    public void anImageFileThatDoesNotDecodeGivesNoTexture() {
        // Every call on this proxy, whatever its method, writes 4096 at index 0 of the IntBuffer
        // in its second argument and returns null.
        GL10 gl = (GL10) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    ((IntBuffer) args[1]).put(0, 4096); // glGetIntegerv(GL_MAX_TEXTURE_SIZE)
                    return null;
                });
        // A path that decodes to no bitmap gives -1 instead of a texture name.
        assertEquals(-1, Texture.createTexture(gl, 0, 0, false, service.getFilesDir() + "/missing.jpg"));
    }

    @Test
    public void backgroundComesFromTheChosenSource() throws Exception {
        Bitmap wallpaper = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.RED);
        // The top colour is changed while the type is still the wallpaper, so it must not show in
        // this background.
        WallpaperManager.getInstance(service).setBitmap(wallpaper);
        settings.setBgTColor(Color.YELLOW);
        // The tick is what lets the settings change reach a new background texture.
        tick();
        // Cropped to 1440:1280 in the middle of the phone's wallpaper.
        assertArrayEquals(new int[] {675, 600, Color.RED, Color.RED}, background());

        Bitmap image = Bitmap.createBitmap(1000, 1000, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GREEN);
        settings.setBgImageBitmap(image);
        settings.setBgType(1);
        tick();
        // A 1000×1000 image keeps its width, and the 1440:1280 ratio gives a height of 1000 × 1280
        // / 1440 = 888.
        assertArrayEquals(new int[] {1000, 888, Color.GREEN, Color.GREEN}, background());

        settings.setBgBColor(Color.BLUE);
        settings.setBgType(2);
        tick();
        int[] gradient = background();
        assertEquals(1440, gradient[0]);
        assertEquals(1280, gradient[1]);
        // The top row is near yellow and the bottom row near blue. A margin of 16 allows for rows
        // that are not exactly the end colours.
        assertTrue(Color.red(gradient[2]) > 240 && Color.green(gradient[2]) > 240 && Color.blue(gradient[2]) < 16);
        assertTrue(Color.red(gradient[3]) < 16 && Color.blue(gradient[3]) > 240);
    }

    private static MotionEvent event(long time, int action, float... xy) {
        // The floats come in x, y pairs, one pair per pointer, with pointer ids 0, 1 and so on in
        // that order.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Every event shares a down time of 0, with no meta or button state, a precision of 1 and
        // no flags.
        return MotionEvent.obtain(0, time, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void tapBlastsWhereThePointerWentDown() {
        engine.onTouchEvent(event(1000, MotionEvent.ACTION_DOWN, 100, 200));
        // An up 50 ms later that moved 4 and 3 pixels still counts as a tap, and the click goes at
        // the down point, not the up point.
        engine.onTouchEvent(event(1050, MotionEvent.ACTION_UP, 104, 203));
        assertEquals(1, mix.clicks.size());
        assertArrayEquals(new float[] {100, 200}, mix.clicks.get(0), 0);
    }

    @Test
    public void dragsAndLongPressesAreNoTapsButASecondPointerTaps() {
        // A move of twice the touch slop makes the first gesture a drag.
        int slop = ViewConfiguration.get(service).getScaledTouchSlop() * 2;
        // Held for only half the long-press timeout, the second gesture still gives no tap, so the
        // tap window is shorter than this.
        int timeout = ViewConfiguration.getLongPressTimeout() / 2;
        engine.onTouchEvent(event(1000, MotionEvent.ACTION_DOWN, 100, 200));
        engine.onTouchEvent(event(1050, MotionEvent.ACTION_UP, 100 + slop, 200));
        engine.onTouchEvent(event(2000, MotionEvent.ACTION_DOWN, 100, 200));
        engine.onTouchEvent(event(2000 + timeout, MotionEvent.ACTION_UP, 100, 200));
        engine.onTouchEvent(event(3000, MotionEvent.ACTION_DOWN, 10, 10));
        // The pointer index is shifted into the action, so these events are about the second
        // pointer.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        engine.onTouchEvent(event(3010, MotionEvent.ACTION_POINTER_DOWN | second, 10, 10, 300, 400));
        engine.onTouchEvent(event(3060, MotionEvent.ACTION_POINTER_UP | second, 10, 10, 302, 401));
        // The first pointer, held for a whole second, gives no tap of its own; only the second
        // pointer's quick press counts.
        engine.onTouchEvent(event(4000, MotionEvent.ACTION_UP, 10, 10));
        assertEquals(1, mix.clicks.size());
        assertArrayEquals(new float[] {300, 400}, mix.clicks.get(0), 0);
    }

    @Test
    public void settingsChangeReachesTheEngineAndRebuildsTextures() throws InterruptedException {
        settings.setAParticleSize(50);
        // This is checked without idling the looper, so the values were pushed by the time the
        // setter returned: show FPS on, size 50, and every other value at its default.
        assertArrayEquals(new int[] {1, 50, 10, 5, 10, 10, 8, 2000, 10}, mix.settings);
        tick();
        // One tick rebuilds all four textures, so the count goes from 4 to 8.
        assertEquals(8, ShadowTextureUpload.uploads.size());
    }
}
