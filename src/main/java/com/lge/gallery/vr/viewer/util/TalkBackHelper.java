/*
 * Sends spoken announcements to accessibility services without needing any view on screen. A
 * detached View made from the context serves as the event source. requestTalkBack builds one
 * accessibility event that carries the text. It sends the event only when accessibility is enabled
 * and the operation is one of the three request codes.
 */
package com.lge.gallery.vr.viewer.util;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.lge.gallery.sys.SdkConstant;

/**
 * Talkback helper to help to
 * 1. decide whether talkbacks enabled
 * 2. request talkback when you need
 */
public class TalkBackHelper {
    private static final String TAG = "TalkBack Helper";

    /**
     * All three request codes are handled the same way; any other value is only logged, and
     * nothing is sent.
     */
    public static final int REQUEST_SELECT = 1;
    public static final int REQUEST_CHECKED = 2;
    public static final int REQUEST_UNCHECKED = 3;

    private static final int VIRTUAL_DESCENDANT_ID = 1;

    private Context mContext;

    private View mTalkbackRoot;
    private AccessibilityManager mAccessibilityManager;

    public TalkBackHelper(Context context) {
        mContext = context;
        // This view is never attached to a window; it exists only to be named as the source of
        // events.
        mTalkbackRoot = new View(context);
        mAccessibilityManager = (AccessibilityManager) mContext.getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

    public boolean isTalkBackEnabled() {
        // This reports whether accessibility as a whole is enabled, not whether one particular
        // service is running.
        return mAccessibilityManager.isEnabled();
    }

    private int getAccessibilityEventType() {
        // SdkConstant.VERSION is compared with the platform version codes. The event type is
        // hover-enter on JELLY_BEAN_MR1 and later, and view-selected on older versions.
        return (SdkConstant.VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? AccessibilityEvent.TYPE_VIEW_HOVER_ENTER :
                AccessibilityEvent.TYPE_VIEW_SELECTED;
    }

    /**
     * @param requestString string containing talkback
     * @param requestOperation operation for talkback to announce
     */
    public void requestTalkBack(String requestString, int requestOperation) {
        // A null text returns before any event is obtained, so nothing is announced.
        if (requestString == null) return;

        if (mAccessibilityManager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(getAccessibilityEventType());

            if (event != null) {
                // report the root view with a virtual descendant as the event source
                event.setSource(mTalkbackRoot, VIRTUAL_DESCENDANT_ID);
                switch (requestOperation) {
                    case REQUEST_CHECKED:
                    case REQUEST_UNCHECKED:
                    case REQUEST_SELECT:
                        event.getText().add(requestString);
                        mAccessibilityManager.sendAccessibilityEvent(event);
                        break;
                    default:
                        Log.i(TAG, "requestTalkBack(String): check the requestOperation code.");
                }
            }

        }
    }
}
