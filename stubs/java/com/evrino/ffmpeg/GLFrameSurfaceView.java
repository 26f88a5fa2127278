// Stand-in for the maker's YUV video view (com.evrino.ffmpeg.GLFrameSurfaceView, part of a native
// ffmpeg wrapper library that cannot be had), written for this project. Only the members the app
// calls are here.
package com.evrino.ffmpeg;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL view that shows the decoded I420 video frames. The stand-in keeps the last frame, the
 * frame size and the show flag, and asks for a redraw on each change, but its renderer only
 * clears the view to black: no picture is drawn (the stand-in decoder produces none either).
 * Rendering is on demand (RENDERMODE_WHEN_DIRTY).
 */
public class GLFrameSurfaceView extends GLSurfaceView {

    private final Object frameLock = new Object();
    private byte[] frameY;
    private byte[] frameU;
    private byte[] frameV;
    private int frameWidth;
    private int frameHeight;
    private boolean showPic;

    public GLFrameSurfaceView(Context context) {
        super(context);
        init();
    }

    public GLFrameSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setEGLContextClientVersion(2);
        setRenderer(new BlankRenderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /** Takes the planes of the next frame to show (the caller hands over its own copies). */
    public void update(byte[] y, byte[] u, byte[] v) {
        synchronized (frameLock) {
            frameY = y;
            frameU = u;
            frameV = v;
        }
        requestRender();
    }

    /** Size in pixels of the frames given to update. */
    public void updateRenderWidthHeight(int width, int height) {
        synchronized (frameLock) {
            frameWidth = width;
            frameHeight = height;
        }
        requestRender();
    }

    /** false hides the last frame until a new one is shown with true. */
    public void setRenderShowPic(boolean show) {
        synchronized (frameLock) {
            showPic = show;
        }
        requestRender();
    }

    private static final class BlankRenderer implements Renderer {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }
}
