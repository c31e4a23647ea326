/*
 * Declares the work done on a GL surface: setup on creation, size change, frame drawing, touch
 * handling and reading the current FPS.
 */
package jp.ixdenex.particlemix.opengl;

import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

//
// GLサーフェス上の処理を行うためのインターフェイス
//

public interface IGLSurfaceFunc {
    void surfaceCreated(GL10 gl);
    void surfaceChanged(GL10 gl, int width, int height);
    void drawFrame(GL10 gl);
    boolean touchEvent(MotionEvent event);
    int getCurrentFps();
}
