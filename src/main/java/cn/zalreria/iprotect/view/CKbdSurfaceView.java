package cn.zalreria.iprotect.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import cn.zalreria.iprotect.plugin.CKbdJniLib;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The surface a native keyboard session draws its keys on; touches on it go to the session, and
 * each touch's outcome (1 content changed, 2 done) goes to the listener.
 */
public class CKbdSurfaceView extends GLSurfaceView implements GLSurfaceView.Renderer {
    public interface OnKeyListener {
        void onKey(int result);
    }

    private final CKbdJniLib ckbd;
    private final OnKeyListener listener;

    public CKbdSurfaceView(Context context, CKbdJniLib ckbd, OnKeyListener listener) {
        super(context);
        this.ckbd = ckbd;
        this.listener = listener;
        // Must come before setRenderer, which starts the GL thread.
        setEGLContextClientVersion(2);
        setRenderer(this);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // getDisplay is null until the view is attached, and rotation 0 is passed then.
        ckbd.setSurfaceChanged(w, h, getDisplay() == null ? 0 : getDisplay().getRotation());
    }

    /** The keyboard takes its own touches, before any touch listener set on it from outside. */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes to the session. A result of 0 means there is nothing to report.
        int result = ckbd.touchEvent(event.getAction(), event.getX(), event.getY());
        if (result != 0) {
            listener.onKey(result);
        }
        // Always true, so every later event of a gesture keeps arriving here.
        return true;
    }

    /**
     * The renderer callbacks run on the GL thread, not the UI thread.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        ckbd.setSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        ckbd.setSurfaceChanged(width, height, 0);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        ckbd.setDrawFrame();
    }
}
