package jp.ixdenex.particlemix;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records each bitmap handed to GL: width, height, and the colours at the middle of its top and bottom rows. */
@Implements(GLUtils.class)
public class ShadowTextureUpload {
    static final List<int[]> uploads = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        uploads.add(new int[] {w, h, bitmap.getPixel(w / 2, 0), bitmap.getPixel(w / 2, h - 1)});
    }
}
