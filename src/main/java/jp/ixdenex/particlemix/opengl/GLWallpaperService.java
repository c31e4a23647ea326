/*
 * An abstract wallpaper service whose engine renders with OpenGL ES through a GLSurfaceView that
 * the engine never adds to a window. The view takes the engine's surface holder as its own, so its
 * GL thread draws into the wallpaper surface. Visibility changes pause and resume that thread, and
 * destroying the engine ends it.
 */
package jp.ixdenex.particlemix.opengl;

import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

//
// OpenGL ESで描画する壁紙サービスの基底クラス
// GLEngineは自身のSurfaceHolderをGLSurfaceViewに渡し、GLスレッドでRendererを呼び出す
//

public abstract class GLWallpaperService extends WallpaperService {

    public interface Renderer extends GLSurfaceView.Renderer {
    }

    public class GLEngine extends WallpaperService.Engine {
        private final EngineGLSurfaceView mGLSurfaceView = new EngineGLSurfaceView();

        // The view registers itself on the engine's holder, so the surface's creation, size
        // changes and destruction reach its GL thread.
        class EngineGLSurfaceView extends GLSurfaceView {
            EngineGLSurfaceView() {
                super(GLWallpaperService.this);
            }

            @Override
            public SurfaceHolder getHolder() {
                // Resolves to the enclosing engine's holder, because the view has no surface of
                // its own.
                return getSurfaceHolder();
            }

            // Ends the GL thread.
            void destroy() {
                // Called directly because the view is never attached to a window, so nothing else
                // would run this GLSurfaceView teardown.
                onDetachedFromWindow();
            }
        }

        /**
         * GLSurfaceView accepts this only before setRenderer.
         */
        public void setEGLContextClientVersion(int version) {
            mGLSurfaceView.setEGLContextClientVersion(version);
        }

        public void setRenderer(Renderer renderer) {
            mGLSurfaceView.setRenderer(renderer);
        }

        /**
         * GLSurfaceView accepts this only after setRenderer.
         */
        public void setRenderMode(int renderMode) {
            mGLSurfaceView.setRenderMode(renderMode);
        }

        public void requestRender() {
            mGLSurfaceView.requestRender();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible)
                mGLSurfaceView.onResume();
            else
                mGLSurfaceView.onPause();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mGLSurfaceView.destroy();
        }
    }
}
