/*
 * Square thumbnail view whose height follows its measured width and which paints status icons over
 * the image. The icon bitmaps are static: the first constructed instance decodes them, and every
 * instance shares them until destoryResource clears them, after which the next constructor decodes
 * them again. Setters store the media type and the 360, downloaded and hold-scale flags. onDraw
 * reads these flags to shrink the canvas, centre a play icon on video and place badges in the top
 * corner that matches the layout direction.
 */
package com.lge.gallery.rc.ui.ui2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.lge.gallery.data.core.MediaObject;
import com.lge.gallery.rc.R;
import com.lge.gallery.sys.LanguageHelper;
import com.lge.gallery.util.GalleryUtils;

public class SquareImageView extends ImageView {

    private static final String TAG = "SquareImageView";

    /**
     * Pixel gap around the badges, converted from 4 dp once when the class loads.
     */
    private static final int ICON_MARGIN = GalleryUtils.dpToPixel(4);

    // 1: image, 4: video
    private int mMediaType = 1;
    private boolean mIs360 = false;
    private boolean mIsSelected;
    private boolean mIsDownloaded = false;
    private static Bitmap sPlayIcon;
    private static Bitmap s360Icon;
    private static Bitmap sPhoneIcon;
    private Paint mPaint;
    private boolean mNeedToHoldAnimationScale;
    /**
     * Read once at construction, so a later direction change does not move the badges of an
     * existing view.
     */
    private final boolean mIsR2L;

    public SquareImageView(Context context) {
        super(context);
        mIsR2L = LanguageHelper.getLanguageDirection()
                == LanguageHelper.Language.LANGUAGE_DIRECTION_R2L;
        loadIcons(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsR2L = LanguageHelper.getLanguageDirection()
                == LanguageHelper.Language.LANGUAGE_DIRECTION_R2L;
        loadIcons(context);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mIsR2L = LanguageHelper.getLanguageDirection()
                == LanguageHelper.Language.LANGUAGE_DIRECTION_R2L;
        loadIcons(context);
    }

    @SuppressWarnings("unused")
    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mIsR2L = LanguageHelper.getLanguageDirection()
                == LanguageHelper.Language.LANGUAGE_DIRECTION_R2L;
        loadIcons(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // While hold-scale is on, any running animation is cleared and the image and icons alike
        // are drawn at 80% around the canvas centre.
        if (mNeedToHoldAnimationScale) {
            clearAnimation();
            canvas.scale(0.8f, 0.8f, canvas.getWidth() / 2, canvas.getHeight() / 2);
        }

        super.onDraw(canvas);

        drawPlayIcon(canvas);
        drawDecorator(canvas);
    }

    private void drawPlayIcon(Canvas canvas) {
        if (sPlayIcon != null && mMediaType == MediaObject.MEDIA_TYPE_VIDEO) {
            canvas.drawBitmap(sPlayIcon, (canvas.getWidth() / 2) - (sPlayIcon.getWidth() / 2),
                    (canvas.getHeight() / 2) - (sPlayIcon.getHeight() / 2), mPaint);
        }
    }

    private void drawDecorator(Canvas canvas) {
        // Both badge bitmaps must exist. After destoryResource this returns early and no badges
        // are drawn, while the play icon has its own null check.
        if (s360Icon == null || sPhoneIcon == null) {
            return;
        }
        // Room taken by the 360 badge plus its margin, so the phone badge sits beside it instead
        // of over it; zero when there is no 360 badge.
        int derMarginWidthFactor;
        if (mIs360) {
            derMarginWidthFactor = s360Icon.getWidth() + ICON_MARGIN;
        } else {
            derMarginWidthFactor = 0;
        }

        // Example with ICON_MARGIN 8 and 40 px badges on a 200 px canvas: left-to-right puts the
        // 360 badge at x = 200 - 48 = 152 and the phone badge at 200 - (40 + 8 + 48) = 104;
        // right-to-left puts them at 8 and 56.
        if (mIsR2L) {
            if (mIs360) {
                canvas.drawBitmap(s360Icon,
                        ICON_MARGIN, ICON_MARGIN,
                        mPaint);
            }

            if (mIsDownloaded) {
                canvas.drawBitmap(sPhoneIcon,
                        ICON_MARGIN + derMarginWidthFactor, ICON_MARGIN,
                        mPaint);
            }
        } else {
            if (mIs360) {
                canvas.drawBitmap(s360Icon,
                        canvas.getWidth() - (s360Icon.getWidth() + ICON_MARGIN),
                        ICON_MARGIN,
                        mPaint);
            }

            if (mIsDownloaded) {
                canvas.drawBitmap(sPhoneIcon,
                        canvas.getWidth() - (sPhoneIcon.getWidth() + ICON_MARGIN + derMarginWidthFactor),
                        ICON_MARGIN,
                        mPaint);
            }
        }
    }

    /**
     * Deselecting drops hold-scale, but selecting does not set it. No setter invalidates the view,
     * so changes show on the next draw.
     */
    public void setSelection(boolean isSelected) {
        mIsSelected = isSelected;
        if (!mIsSelected) {
            mNeedToHoldAnimationScale = false;
        }
    }

    public void setHoldScale() {
        mNeedToHoldAnimationScale = true;
    }

    public boolean isHoldScale() {
        return mNeedToHoldAnimationScale;
    }

    public void setIs360(boolean is360) {
        this.mIs360 = is360;
    }

    public void setIsDownloaded(boolean isDownloaded) {
        this.mIsDownloaded = isDownloaded;
    }

    public void setMediaType(int type) {
        mMediaType = type;
    }

    /**
     * Decodes each bitmap only when its static slot is empty, so later instances reuse the shared
     * bitmaps; the filtering Paint belongs to each instance.
     */
    private void loadIcons(Context context) {
        if (sPlayIcon == null) {
            sPlayIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_gallery_play);
        }

        if (s360Icon == null) {
            s360Icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_vr_panorama);
        }

        if (sPhoneIcon == null) {
            sPhoneIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_phone);
        }

        mPaint = new Paint();
        mPaint.setFilterBitmap(true);
    }

    public static void destoryResource() {
        sPlayIcon = null;
        s360Icon = null;
        sPhoneIcon = null;
        Log.d(TAG, "destoryResource: free icon bitmap");
    }
}
