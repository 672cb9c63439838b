/*
 * Draws a GL button from two resource textures and turns touch and hover events into Listener
 * calls. A down event marks the button pressed and redraws it with the pressed image. An up event
 * clears the mark and calls onButtonSelected only when the point is still inside the bounds, so
 * dragging off the button drops the tap. Cancel and hide also clear the mark, so the button shows
 * again unpressed. Each texture decodes its bitmap only the first time it is loaded.
 */
package com.lge.gallery.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;

import com.lge.gallery.gl.GLCanvas;

/**
 * A GL button drawn from two drawables, one for the normal and one for the pressed state. A
 * button that is not touchable only shows (the phone icon). The listener is told about a tap
 * that ends inside the button and about a hover.
 */
public class ButtonView extends GLView {

    public interface Listener {
        boolean onButtonSelected(ButtonView button);

        void onButtonHovered(ButtonView button);
    }

    private final ResourceTexture mNormal;
    private final ResourceTexture mPressed;
    private final boolean mTouchable;
    private boolean mIsPressed;
    private Listener mListener;

    public ButtonView(Context context, int normalResId, int pressedResId) {
        this(context, normalResId, pressedResId, true);
    }

    public ButtonView(Context context, int normalResId, int pressedResId, boolean touchable) {
        mNormal = new ResourceTexture(context, normalResId);
        mPressed = new ResourceTexture(context, pressedResId);
        mTouchable = touchable;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        hide(0);
    }

    /** Hides the button; the fade time is not drawn by the stand-in renderer. */
    public void hide(int durationMs) {
        mIsPressed = false;
        setVisibility(INVISIBLE);
    }

    /** The size of the normal image, to lay the button out. */
    public int getButtonWidth() {
        // The reported size is right only once the bitmap has loaded, and the per-frame upload
        // limit can delay that load.
        mNormal.updateContent();
        return mNormal.getWidth();
    }

    public int getButtonHeight() {
        mNormal.updateContent();
        return mNormal.getHeight();
    }

    @Override
    protected void renderBackground(GLCanvas canvas, int x, int y) {
        // The chosen texture is stretched over the view's bounds, not drawn at its own size.
        canvas.drawTexture(mIsPressed ? mPressed : mNormal, x, y, getWidth(), getHeight());
    }

    @Override
    protected boolean onTouch(MotionEvent event) {
        // Returning false sends the event on to the parent's onTouch.
        if (!mTouchable || getVisibility() != VISIBLE) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on down makes the parent send the rest of this gesture here.
                mIsPressed = true;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
                // The parent has already moved the event into the button's coordinates, so an up
                // at (-3, 10) counts as outside and selects nothing.
                boolean inside = event.getX() >= 0 && event.getY() >= 0
                        && event.getX() < getWidth() && event.getY() < getHeight();
                mIsPressed = false;
                invalidate();
                if (inside && mListener != null) {
                    mListener.onButtonSelected(this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mIsPressed = false;
                invalidate();
                return true;
            // Moves and other actions are consumed, so the gesture stays with this button.
            default:
                return true;
        }
    }

    @Override
    protected boolean onHover(MotionEvent event) {
        if (!mTouchable) return false;
        // Only the enter action reports, so one hover over the button gives one call.
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_ENTER && mListener != null) {
            mListener.onButtonHovered(this);
        }
        return true;
    }

    /** A texture decoded from a drawable resource. */
    private static class ResourceTexture extends UploadedTexture {
        private final Context mContext;
        private final int mResId;
        private Bitmap mBitmap;

        ResourceTexture(Context context, int resId) {
            // The application context is kept so that a texture does not hold on to an activity.
            mContext = context.getApplicationContext();
            mResId = resId;
        }

        @Override
        protected Bitmap onGetBitmap() {
            // The decoded bitmap is cached for the texture's lifetime, and a decode that returns
            // null is tried again on the next load.
            if (mBitmap == null) {
                mBitmap = BitmapFactory.decodeResource(mContext.getResources(), mResId);
            }
            return mBitmap;
        }
    }
}
