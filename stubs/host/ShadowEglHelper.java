package host;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the GPU, which the host (Robolectric) lacks: GLSurfaceView's EGL helper gets a
 * config and a window surface, its buffer swaps succeed and are counted as frames shown, and its
 * GL10 answers the calls that ParticleMix and Texture make as a driver would, drawing nothing.
 */
@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {
    /** Frames that reached the display. */
    public static final AtomicInteger framesShown = new AtomicInteger();
    private static final AtomicInteger lastTextureName = new AtomicInteger();

    @RealObject
    private Object eglHelper;

    @Implementation
    protected void start() {
        ReflectionHelpers.setField(eglHelper, "mEglConfig", new EGLConfig() {});
    }

    @Implementation
    protected boolean createSurface() {
        return true;
    }

    @Implementation
    protected int swap() {
        framesShown.incrementAndGet();
        return EGL10.EGL_SUCCESS;
    }

    // GL10 and GL come from different class loaders here, so the GL is a proxy of both.
    @Implementation
    protected GL createGL() {
        return (GL) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {GL10.class, GL.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "glGenTextures": // (n, names, offset)
                        for (int i = 0; i < (int) args[0]; i++)
                            ((int[]) args[1])[(int) args[2] + i] = lastTextureName.incrementAndGet();
                        break;
                    case "glGetIntegerv": // (GL_MAX_TEXTURE_SIZE, IntBuffer)
                        if ((int) args[0] == GL10.GL_MAX_TEXTURE_SIZE)
                            ((IntBuffer) args[1]).put(0, 4096);
                        break;
                    }
                    // glGetError: GL_NO_ERROR
                    return method.getReturnType() == int.class ? 0 : null;
                });
    }
}
