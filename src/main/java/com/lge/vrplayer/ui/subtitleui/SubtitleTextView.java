/*
 * A subtitle TextView that reads the captioning settings through SubtitleFontUtil and applies them
 * as a window color, a per-text background span, a scaled font size, a text color and an edge
 * style. The init methods store that state in fields, and onDraw reads it on every pass: it paints
 * the background span, then adds a stroked outline or an offset copy of the text for the edge
 * style before drawing the normal fill. When a line count has been set, text and height changes
 * scroll the view so the newest lines stay visible. Touch input is never consumed.
 */
package com.lge.vrplayer.ui.subtitleui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lge.vrplayer.R;
import com.lge.vrplayer.gadgets.externalsubtitle.util.SubtitleFontUtil;
import com.lge.vrplayer.util.VLog;

/**
 * A representation of subtitle TextView element.
 */
public class SubtitleTextView extends TextView {

    /**
     * Edge style codes, matched against the captioning edge type in setFontColorOpacity and
     * against mEdgeIndex in onDraw.
     */
    private static final String TAG = "SubtitleTextView";
    public static final int EDGE_NONE = 0;
    public static final int EDGE_UNIFORM = 1;
    public static final int EDGE_DROP_SHADOW = 2;
    public static final int EDGE_RAISED = 3;
    public static final int EDGE_DEPRESSED = 4;

    public static final int STOP_ROLLUP = 1;

    /**
     * Font scale indexes handled by setFontSize; any other index keeps the base size.
     */
    public static final int SIZE_MINIMUM = 0;
    public static final int SIZE_SMALL = 1;
    public static final int SIZE_NORMAL = 2;
    public static final int SIZE_LARGE = 3;
    public static final int SIZE_MAXIMUM = 4;

    /**
     * Last value passed to setLines or setMinLines; zero disables the automatic scroll-to-bottom.
     */
    private int mLineCount;
    private int mOutlineColor;
    private int mBgColor;

    private int mEdgeIndex;
    /**
     * One span instance is attached to the whole text during drawing; it is replaced each time
     * setBgColorOpacity runs.
     */
    private BackgroundColorSpan mBgSpan;

    /**
     * Stroke width in pixels for the uniform edge, otherwise zero; a value above zero selects the
     * outline path in onDraw.
     */
    private float mOutlineWidth;

    private Context mContext;
    private SizeChangedListener mSizeChangedListener;

    private int mFontOpacity;

    private static final float QVGA_SCALING_FACTOR = 0.75f;
    /**
     * Set on each text change so the plain-style branch of onDraw attaches the background span
     * once per new text.
     */
    private boolean mTextChanged = true;

    interface SizeChangedListener {
        void textSizeChanged();
    }

    public SubtitleTextView(Context context) {
        super(context);
        mContext = context;
    }

    public SubtitleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SubtitleTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * A non-null default movement method makes TextView store its text as a Spannable, which the
     * cast in onDraw depends on, and it lets scrollTo move the content.
     */
    @Override
    protected MovementMethod getDefaultMovementMethod() {
        return ScrollingMovementMethod.getInstance();
    }

    /**
     * Same steps as init(), plus storing the listener that onSizeChanged notifies; onDraw uses
     * mBgSpan, so an init or setBgColorOpacity call must come before the first draw of non-blank
     * text.
     */
    protected void init(SizeChangedListener listener) {
        initFontEdge();
        initBgColor();
        initFontSize();
        initWindow();
        setVerticalScrollBarEnabled(false);
        mSizeChangedListener = listener;
    }

    public void init() {
        initFontEdge();
        initBgColor();
        initFontSize();
        initWindow();
        setVerticalScrollBarEnabled(false);
    }

    public void initWindow() {
        int windowColor = SubtitleFontUtil.getIntValueForCaption(mContext,
                "accessibility_captioning_window_color");
        setWindowColorOpacity(windowColor);
    }

    public void initFontSize() {
        int fontSizeIdx = SubtitleFontUtil.getIntValueForCaption(mContext,
                "accessibility_captioning_font_scale");
        setFontSize(fontSizeIdx);
    }

    public void initBgColor() {
        int bgColor = SubtitleFontUtil.getIntValueForCaption(mContext,
                "accessibility_captioning_background_color");
        setBgColorOpacity(bgColor);
    }

    public void initFontEdge() {
        int fontColor = SubtitleFontUtil.getIntValueForCaption(mContext,
                "accessibility_captioning_foreground_color");
        int edgeStyle = SubtitleFontUtil.getIntValueForCaption(mContext,
                "accessibility_captioning_edge_type");
        int edgeColor = SubtitleFontUtil.getIntValueForCaption(mContext,
                "accessibility_captioning_edge_color");
        setFontColorOpacity(fontColor, edgeStyle, edgeColor);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start,
                          int before, int after) {
        // Scrolls only with a fixed line count, a real length change and more laid-out lines than
        // that count, so edits that keep the text within the visible lines leave the scroll
        // position alone.
        if (mLineCount > 0 && (before != after) && getLineCount() > mLineCount)
            scrollBottom();
        mTextChanged = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only height changes are reported; width-only changes neither notify nor scroll.
        if (h != oldh && mSizeChangedListener != null) {
            mSizeChangedListener.textSizeChanged();
        }
        if (mLineCount > 0 && h != oldh) {
            scrollBottom();
        }
    }

    /**
     * Keeps the last line in view, working in content coordinates: areabot is the lowest visible
     * pixel of the text area. It finds the line at that point and steps to the next line if that
     * one already begins at or above areabot. It then scrolls so the bottom of that line sits on
     * the visible bottom, and it repeats through recursion while lines remain below, pausing 200
     * ms after each inner call returns.
     */
    private void scrollBottom() {
        try {
            int padding = getTotalPaddingTop() + getTotalPaddingBottom();
            int areabot = getScrollY() + getHeight() - padding;
            Layout layout = getLayout();
            if (layout != null) {
                int line = layout.getLineForVertical(areabot);
                // getLineTop(line + 1) is the bottom edge of the line; when it is at or above
                // areabot, the line is already fully visible, so the next one is the target.
                if (layout.getLineTop(line + 1) < areabot + 1) {
                    line++;
                }
                // For the last line, getLineTop(line + 1) is the bottom of the whole layout, which
                // is still a valid offset.
                if (line <= layout.getLineCount() - 1) {
                    scrollTo(getScrollX(), layout.getLineTop(line + 1)
                            - (getHeight() - padding));
                }
                if (line + 1 < layout.getLineCount()) {
                    scrollBottom();
                    try {
                        SystemClock.sleep(200);
                    } catch (Exception e) {
                        VLog.e(TAG, e.getMessage());
                    }
                }
            }
        } catch (NullPointerException e) {
            VLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void setLines(int line) {
        mLineCount = line;
        super.setLines(line);
    }

    /**
     * Returns the stored count from setLines or setMinLines, whichever ran last.
     */
    public int getLines() {
        return mLineCount;
    }

    @Override
    public void setMinLines(int line) {
        mLineCount = line;
        super.setMinLines(line);
    }

    /*
     * This function is to set the color of Window(which is in behind the subtitles)
     */
    public void setWindowColorOpacity(int color) {
        setBackgroundColor(color);
    }

    /**
     * The color is ARGB. The single span is reused on every draw.
     */
    public void setBgColorOpacity(int color) {
        // The color keeps its alpha, so the background opacity comes from the setting itself.
        mBgColor = color;
        mBgSpan = new BackgroundColorSpan(mBgColor);
    }

    public void setFontColorOpacity(int fontColor, int edgeStyle, int edgeColor) {
        setTextColor(fontColor);
        // Reset first so that a change away from EDGE_UNIFORM drops the outline; an unknown style
        // leaves any earlier shadow layer in place.
        mOutlineWidth = 0;
        switch (edgeStyle) {
            case EDGE_NONE:
                getPaint().clearShadowLayer();
                break;
            case EDGE_UNIFORM:
                // Example: at a density of 2.0, 1.33dp gives a stroke of about 2.66px; on a
                // low-density screen dp2px scales it by 0.75 first.
                mOutlineWidth = dp2px(mContext, 1.33f);
                getPaint().clearShadowLayer();
                break;
            case EDGE_DROP_SHADOW:
                // Drop shadow is left to the paint's shadow layer, with radius 4 and offset 2,2 in
                // the edge color; raised and depressed are drawn by hand in onDraw instead.
                setShadowLayer(4, 2, 2, edgeColor);
                break;
            case EDGE_RAISED:
            case EDGE_DEPRESSED:
                getPaint().clearShadowLayer();
                break;
            default:
                break;
        }
        mOutlineColor = edgeColor;
        // Used later as the alpha of the offset edge copy, so the edge follows the font's opacity
        // rather than the edge color's own alpha.
        mFontOpacity = (fontColor & 0xFF000000) >> 24;
        VLog.d(TAG, " mFontOpacity : " + mFontOpacity);
        mEdgeIndex = edgeStyle;
    }

    public void setFontSize(int index) {
        // Example: a base resource of 2000 gives 20dp for SIZE_NORMAL, 10dp for SIZE_SMALL, 30dp
        // for SIZE_LARGE and 40dp for SIZE_MAXIMUM, since the result is divided by 100 and applied
        // as dips.
        float fontsize = mContext.getResources().getInteger(R.integer.subtitle_normal);
        switch (index) {
            case SIZE_MINIMUM:
                fontsize *= 0.25f;
                break;
            case SIZE_SMALL:
                fontsize *= 0.5f;
                break;
            case SIZE_NORMAL:
                break;
            case SIZE_LARGE:
                fontsize *= 1.5f;
                break;
            case SIZE_MAXIMUM:
                fontsize *= 2.0f;
                break;
            default:
                break;
        }
        VLog.d(TAG, "fontsize is " + fontsize);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize / 100f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText().toString();
        // The cast relies on the text being stored as a Spannable.
        Spannable espan = (Spannable) getText();
        // Styles that draw the text more than once first paint one pass with the background span
        // and then remove it, so that the outline and offset passes below are drawn over the
        // background without painting it again.
        if ((mEdgeIndex == EDGE_RAISED || mEdgeIndex == EDGE_DEPRESSED)
                || mOutlineWidth > 0) {
            if (!text.trim().equals("")) {
                espan.setSpan(mBgSpan, 0, text.length(),
                        Spanned.SPAN_COMPOSING);
                super.onDraw(canvas);
                espan.removeSpan(mBgSpan);
            }
        } else if (mTextChanged) {
            mTextChanged = false;
            if (!text.trim().equals("")) {
                espan.setSpan(mBgSpan, 0,
                        text.length(),
                        Spanned.SPAN_COMPOSING);
                super.onDraw(canvas);
                return;
            }
        }
        // The original color list is saved so that it can be restored after the edge pass recolors
        // the text.
        ColorStateList color = getTextColors();
        if (mOutlineWidth > 0 && !(text.trim().equals(""))) {
            // The outline pass strokes the glyphs in the edge color, and the fill pass on top
            // restores the text color, so only a ring of the stroke stays visible.
            getPaint().setStyle(Paint.Style.STROKE);
            getPaint().setStrokeWidth(mOutlineWidth);
            setTextColor(mOutlineColor);

            super.onDraw(canvas);
            getPaint().setStyle(Paint.Style.FILL);
            setTextColor(color);
            super.onDraw(canvas);
        } else {
            if (mEdgeIndex == EDGE_RAISED) {
                // Raised draws the edge copy 2px down and to the right before the main text, and
                // depressed draws it 2px up and to the left. Each translate is undone before the
                // final draw.
                canvas.translate(2, 2);
                setTextColor(mOutlineColor);
                setTextColor(getTextColors().withAlpha(mFontOpacity));
                super.onDraw(canvas);
                canvas.translate(-2, -2);
                setTextColor(color);
            } else if (mEdgeIndex == EDGE_DEPRESSED) {
                canvas.translate(-2, -2);
                setTextColor(mOutlineColor);
                setTextColor(getTextColors().withAlpha(mFontOpacity));
                super.onDraw(canvas);
                canvas.translate(2, 2);
                setTextColor(color);
            }
            super.onDraw(canvas);
        }
    }

    /**
     * Converts dips to pixels with the display metrics, first shrinking the value by
     * QVGA_SCALING_FACTOR on low-density screens.
     */
    public static float dp2px(Context context, float dp) {
        if (SubtitleTextView.isQVGAResolution(context)) {
            dp = dp * QVGA_SCALING_FACTOR;
        }

        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static boolean isQVGAResolution(Context context) {
        boolean retVal = false;
        // Only DENSITY_LOW counts; every other density returns false.
        if (context.getResources().getDisplayMetrics().densityDpi == DisplayMetrics.DENSITY_LOW) {
            retVal = true;
        }
        return retVal;
    }

}
