/*
 * Loads an image from a Bitmap, a file path or a resource into a new GL_TEXTURE_2D and returns its
 * texture name, or -1 when decoding or the GL upload fails. The file and resource paths first read
 * only the image bounds. They then pick a sample size so the longest side fits within half of
 * GL_MAX_TEXTURE_SIZE, decode the reduced bitmap, pass it to the shared upload step and recycle
 * it. The upload step can center-crop to a w:h ratio, sets clamp-to-edge wrapping and linear
 * filtering, and reports any GL error as -1. Every path needs a current GL context on the calling
 * thread.
 */
package jp.ixdenex.particlemix.opengl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

//
// テクスチャ生成(画像をGL側へ転送+テクスチャ番号作成)
// エラー時のテクスチャ番号は-1
//

public class Texture {
    private static final String TAG = "Texture";
    private static final boolean DEBUG = false;

    // ビットマップから
    public static int createTexture(GL10 gl, int w, int h, boolean aspect,
                                    Bitmap bmp) {
        // The caller's bitmap is not recycled here; only a cropped copy made during upload is
        // freed.
        return createTextureMain(gl, w, h, aspect, bmp);
    }

    // ファイル直接
    public static int createTexture(GL10 gl, int w, int h, boolean aspect,
                                    String FileName) {
        // 一回目、サイズのみ取得
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false; // 元画像サイズ維持
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(FileName, opt);
        opt.inJustDecodeBounds = false;

        // 最大テクスチャサイズの半分を上限とする
        IntBuffer val = IntBuffer.allocate(1);
        gl.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, val);
        // Example: a reported maximum of 4096 gives a limit of 2048 pixels per side.
        int max_tex = val.get(0) / 2;

        int sample_len = Math.max(opt.outWidth, opt.outHeight);
        // Ceiling division: a 3000x2000 image with a limit of 2048 gives 3000/2048 = 1, plus 1 for
        // the remainder, so a sample size of 2 decodes about 1500x1000. An image already within
        // the limit gets 0 or 1, and both mean no reduction.
        opt.inSampleSize = (sample_len / max_tex)
                + (((sample_len % max_tex) != 0) ? 1 : 0);
        // 二回目、縮小してデコード
        Bitmap bitmap_in = BitmapFactory.decodeFile(FileName, opt);
        if (bitmap_in == null) return -1; // 読めない画像

        int name = createTextureMain(gl, w, h, aspect, bitmap_in);
        bitmap_in.recycle(); // 速やかにメモリ解放
        return name;
    }

    // リソース直接
    public static int createTexture(GL10 gl, int w, int h, boolean aspect,
                                    Resources resources, int id) {
        // 一回目、サイズのみ取得
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inScaled = false; // 元画像サイズ維持
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, id, opt);
        opt.inJustDecodeBounds = false;

        // 最大テクスチャサイズの半分を上限とする
        IntBuffer val = IntBuffer.allocate(1);
        gl.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, val);
        int max_tex = val.get(0) / 2;

        int sample_len = Math.max(opt.outWidth, opt.outHeight);
        // Same sizing as the file path; only the decode source differs.
        opt.inSampleSize = (sample_len / max_tex)
                + (((sample_len % max_tex) != 0) ? 1 : 0);
        // 二回目、縮小してデコード
        Bitmap bitmap_in = BitmapFactory.decodeResource(resources, id, opt);
        if (bitmap_in == null) return -1; // 読めない画像

        int name = createTextureMain(gl, w, h, aspect, bitmap_in);
        bitmap_in.recycle(); // 速やかにメモリ解放
        return name;
    }

    /**
     * Only the static methods are used, so no instance is needed.
     */
    private Texture() {

    }

    // aspectが真なら w:h の比率に合わせて中央をトリミングしてから転送
    // ラップはGL_CLAMP_TO_EDGE、フィルタはGL_LINEAR
    private static int createTextureMain(GL10 gl, int w, int h, boolean aspect,
                                         Bitmap bitmap) {
        Bitmap bitmap_del = null;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // アスペクト合わせ
        if (aspect) {
            int tran_width = width;
            int tran_height = height;
            // Compares height/width with h/w without dividing: negative means the bitmap is wider
            // than the target ratio, positive means it is taller, and zero means it already
            // matches.
            int aspect_compare = (height * w) - (width * h);
            if (aspect_compare < 0) {
                // Example: a 1:1 target and a 400x300 bitmap give -100, so the width shrinks to
                // 300 and the crop starts 50 pixels in from the left.
                tran_width = (height * w) / h;
            } else if (aspect_compare > 0) {
                tran_height = (width * h) / w;
            }
            if ((tran_width != width) || (tran_height != height)) {
                bitmap = Bitmap.createBitmap(bitmap, (width - tran_width)
                        / 2, (height - tran_height) / 2, tran_width,
                        tran_height);
                // Kept so the temporary crop can be recycled after upload while the caller's
                // bitmap is left alone.
                bitmap_del = bitmap;
            }
        }

        // 既存のエラーをクリア
        gl.glGetError();

        gl.glActiveTexture(GLES20.GL_TEXTURE0);
        int[] res = new int[1];
        gl.glGenTextures(1, res, 0);

        gl.glBindTexture(GLES20.GL_TEXTURE_2D, res[0]);

        gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
                GLES20.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
                GLES20.GL_CLAMP_TO_EDGE);

        gl.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        gl.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        // トリミングで作成した画像のみ解放
        if (bitmap_del != null) {
            bitmap_del.recycle();
        }

        // Because earlier errors were cleared, an error here comes from the generate, bind,
        // parameter or upload calls above.
        int error = gl.glGetError();

        // エラー(0はGL_NO_ERROR)
        if (error != GLES20.GL_NO_ERROR) {
            // The generated name is deleted so a failed texture does not stay allocated; -1 then
            // signals failure to the caller.
            if (res[0] > 0) {
                gl.glDeleteTextures(1, res, 0);
            }
            res[0] = -1;
        }

        return res[0];
    }
}
