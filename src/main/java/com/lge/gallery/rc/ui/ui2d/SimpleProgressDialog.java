/*
 * Extends ProgressDialog to hide its built-in percent and number labels through reflection. It
 * formats the message as a bold title with an optional gray trailing part. When built with
 * isKeepScreenOn true, it holds a screen-dim wake lock from show to dismiss. The wake lock exists
 * only after onCreate, so setKeepScreenOn does nothing before the dialog is first created.
 */
package com.lge.gallery.rc.ui.ui2d;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lge.gallery.sys.LanguageHelper;
import com.lge.resource.ResourceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SimpleProgressDialog extends ProgressDialog implements DialogInterface.OnShowListener,
        DialogInterface.OnDismissListener {
    private static final String TAG = "SimpleProgressDialog";
    private Context mContext;
    private final boolean mEnableKeepScreenOn;
    private PowerManager.WakeLock mWakeLock = null;

    public SimpleProgressDialog(Context context) {
        super(context);
        mContext = context;
        mEnableKeepScreenOn = false;
    }

    public SimpleProgressDialog(Context context, int theme) {
        super(context, theme);
        mContext = context;
        mEnableKeepScreenOn = false;
    }

    public SimpleProgressDialog(Context context, boolean isKeepScreenOn) {
        super(context);
        mContext = context;
        mEnableKeepScreenOn = isKeepScreenOn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The labels exist only after super.onCreate has built the views, so hiding must follow
        // it.
        setFieldVisibility("mProgressPercent", View.GONE);
        setFieldVisibility("mProgressNumber", View.GONE);
        // The dialog registers itself for show and dismiss so it can style the message and take or
        // drop the wake lock. This replaces any listeners set before onCreate.
        setOnShowListener(this);
        setOnDismissListener(this);
        if (mEnableKeepScreenOn) {
            mWakeLock = ((PowerManager) mContext
                    .getSystemService(Context.POWER_SERVICE)).newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK, "SimpleProgressDialog");
        }
    }

    /**
     * Searches the declared fields of getClass().getSuperclass() for a case-insensitive name match
     * and calls setVisibility on the first one found. Any reflection failure is only logged, and
     * the label stays as it was.
     */
    private void setFieldVisibility(String name, int visibility) {
        try {
            Method m = TextView.class.getMethod("setVisibility", int.class);
            Field[] fields = getClass().getSuperclass().getDeclaredFields();

            for (Field f : fields) {
                if (f.getName().equalsIgnoreCase(name)) {
                    f.setAccessible(true);
                    TextView obj = (TextView) f.get(this);
                    m.invoke(obj, visibility);
                    break;
                }
            }
        } catch (Exception ex) {
            Log.w(TAG, "fail to set visibility for field name " + name);
        }
    }

    public void onDismiss(DialogInterface dialog) {
        if (mEnableKeepScreenOn) {
            setKeepScreenOn(false);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ResourceUtils.setDialogMessageTextType(mContext, dialog);
        if (mEnableKeepScreenOn) {
            setKeepScreenOn(true);
        }
    }

    public void setMessage(String msg) {
        // A null message clears the text.
        if (msg == null) {
            super.setMessage(null);
            return;
        }
        boolean isOrientationRtl = LanguageHelper.getLanguageDirection()
                == LanguageHelper.Language.LANGUAGE_DIRECTION_R2L;
        StringBuilder sb = new StringBuilder(msg);
        // Only the last "(" splits the message. "Saving 2/3 (5MB)" becomes "<b>Saving 2/3
        // </b><br/><font color='gray'>(5MB)</font>". For right-to-left languages, a right-to-left
        // mark is inserted before the gray part.
        int progressStringStart = sb.lastIndexOf("(");
        if (progressStringStart > -1) {
            if (isOrientationRtl) {
                sb.insert(progressStringStart, "</b><br/>\u200f<font color='gray'>");
            } else {
                sb.insert(progressStringStart, "</b><br/><font color='gray'>");
            }
            sb.insert(0, "<b>");
            sb.append("</font>");
        } else {
            sb.insert(0, "<b>");
            sb.append("</b>");
        }
        super.setMessage(Html.fromHtml(sb.toString()));
    }

    /**
     * Control the screen off
     *
     * @param isKeep
     *            true - keep screen on false - screen off
     */
    public void setKeepScreenOn(boolean isKeep) {
        // Does nothing unless keep-screen-on was enabled and onCreate created the lock. Each true
        // call acquires the lock. A false call releases it only if it is held.
        if (mWakeLock != null && mEnableKeepScreenOn) {
            if (isKeep) {
                mWakeLock.acquire();
                Log.i(TAG, "setKeepScreenOn, acquire WakeLock");
            } else {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                    Log.i(TAG, "setKeepScreenOn, release WakeLock");
                }
            }
        }
    }
}
