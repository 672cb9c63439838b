/*
 * Shows the model's current screen nail, scaled to fit and centered, and turns touches into
 * navigation through a GestureDetector. Every touch reaches the detector. A mostly horizontal
 * fling calls Model.moveTo with the current index plus or minus one, and a single tap goes to the
 * Listener in view coordinates. notifyImageChange yields the texture, asks for a redraw and tells
 * the listener, so the page calls it whenever the current item or its picture changes.
 */
package com.lge.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.gl.GLCanvas;

/**
 * The full-screen picture of the photo page: it shows the model's current picture fitted to the
 * view, moves to the next or previous item on a horizontal fling and reports a single tap.
 */
public class PhotoView extends GLView {

    /** The items of the page, relative to the current one (offset 0). */
    public interface Model {
        /** 1 once the picture at the offset is loaded. */
        int getLoadingState(int offset);

        MediaItem getMediaItem(int offset);

        int getCurrentIndex();

        /** Makes the item at the index current; out-of-range indexes are ignored. */
        void moveTo(int index);

        /** The current picture, or null while it loads. */
        Bitmap getScreenNail();
    }

    public interface Listener {
        void onSingleTapUp(int x, int y);

        void onCurrentImageUpdated();
    }

    /**
     * Matches the model's loaded state. Any other state draws nothing.
     */
    private static final int LOADING_COMPLETE = 1;

    private final GestureDetector mGestureDetector;
    private final PictureTexture mTexture = new PictureTexture();
    private Model mModel;
    private Listener mListener;

    public PhotoView(Context context) {
        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (mListener != null) {
                            mListener.onSingleTapUp((int) e.getX(), (int) e.getY());
                        }
                        return true;
                    }

                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                            float velocityY) {
                        // Mostly vertical flings are ignored: a velocity of (-800, 1200) does
                        // nothing, while (-1200, 800) moves to the next item.
                        if (mModel == null || Math.abs(velocityX) < Math.abs(velocityY)) {
                            return false;
                        }
                        // A fling to the left shows the next item.
                        int step = velocityX < 0 ? 1 : -1;
                        // Range checks are left to the model, which ignores indexes past either
                        // end.
                        mModel.moveTo(mModel.getCurrentIndex() + step);
                        return true;
                    }
                });
    }

    public void setModel(Model model) {
        mModel = model;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** The model's current item or its picture changed. */
    public void notifyImageChange() {
        mTexture.yield();
        invalidate();
        if (mListener != null) mListener.onCurrentImageUpdated();
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        mGestureDetector.onTouchEvent(event);
        // Always returns true, so after a down this view becomes its parent's target for the whole
        // gesture.
        return true;
    }

    @Override
    protected void renderBackground(GLCanvas canvas, int x, int y) {
        // Nothing is drawn until the item at offset 0 has finished loading.
        if (mModel == null || mModel.getLoadingState(0) != LOADING_COMPLETE) return;
        Bitmap bitmap = mModel.getScreenNail();
        // Zero sizes are rejected before they are used as divisors.
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) return;
        // The smaller ratio keeps the whole picture in view. A 2000x1000 bitmap in a 1000x1000
        // view gives scale 0.5, and it draws 1000x500 with a y offset of 250.
        float scale = Math.min((float) getWidth() / bitmap.getWidth(),
                (float) getHeight() / bitmap.getHeight());
        int w = Math.round(bitmap.getWidth() * scale);
        int h = Math.round(bitmap.getHeight() * scale);
        canvas.drawTexture(mTexture, x + (getWidth() - w) / 2, y + (getHeight() - h) / 2, w, h);
    }

    private class PictureTexture extends UploadedTexture {
        @Override
        protected Bitmap onGetBitmap() {
            // The bitmap is read from the model each time the texture loads, so it follows
            // whatever the model holds at that moment.
            return mModel == null ? null : mModel.getScreenNail();
        }
    }
}
