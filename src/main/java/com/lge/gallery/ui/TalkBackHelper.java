/*
 * Builds spoken accessibility announcements for the gallery and hands them to the system
 * accessibility service. Each requestTalkBack overload turns one kind of input into message text:
 * a string, an album, a media item, a text view or a string resource. It wraps that text in an
 * AccessibilityEvent whose source is a private View with a virtual child, and sends it only while
 * accessibility is enabled. The operation codes choose between plain, checked and unchecked
 * wordings, and media-item wording comes from the static getRequestMessage, so it can be built
 * without an instance. Other methods report accessibility and touch-exploration state and forward
 * touch-exploration listeners to the manager.
 */
package com.lge.gallery.ui;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.lge.gallery.data.core.MediaItem;
import com.lge.gallery.data.core.MediaObject;
import com.lge.gallery.data.core.MediaSet;
import com.lge.gallery.data.local.MediaSetUtils;
import com.lge.gallery.rc.R;
import com.lge.gallery.sys.SdkConstant;

public class TalkBackHelper {
    private static final String TAG = "TalkBack Helper";

    /**
     * Operation codes for the requestTalkBack overloads that take one; each picks which wording is
     * spoken, and any other value, including REQUEST_NONE, only logs a message and sends nothing.
     */
    public static final int REQUEST_NONE = 0;
    public static final int REQUEST_SELECT = 1;
    public static final int REQUEST_CHECKED = 2;
    public static final int REQUEST_UNCHECKED = 3;

    /**
     * Virtual child id passed to setSource, so every event is attributed to a virtual node of
     * mTalkbackRoot rather than to a view on screen.
     */
    private static final int VIRTUAL_DESCENDANT_ID = 1;

    private Context mContext;
    /**
     * Created here only to act as the source of announcement events; this class never adds it to a
     * layout.
     */
    private View mTalkbackRoot;
    private AccessibilityManager mAccessibilityManager;

    public TalkBackHelper(Context context) {
        this.mContext = context;
        this.mTalkbackRoot = new View(context);
        // Cached once for the instance methods, which use it without a null check; the static
        // queries below look the manager up on each call instead.
        this.mAccessibilityManager = (AccessibilityManager) mContext
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
    }

	/**
	 * Static form for callers without an instance; it resolves the manager from the given context
	 * each time and reports false when the service is unavailable.
	 */
	public static boolean isTalkBackEnabled(Context context) {
		AccessibilityManager accessibilityManager = (AccessibilityManager) context
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (accessibilityManager != null)
			return accessibilityManager.isEnabled();
		else
			return false;
	}

	public static boolean isTouchExplorationEnabled(Context context) {
		AccessibilityManager accessibilityManager = (AccessibilityManager) context
				.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if (accessibilityManager != null)
			return accessibilityManager.isTouchExplorationEnabled();
		else
			return false;
	}

    public boolean isTalkBackEnabled() {
        return mAccessibilityManager.isEnabled();
    }

    public boolean isTouchExplorationEnabled() {
        return mAccessibilityManager.isTouchExplorationEnabled();
    }

    /**
     * Only when accessibility is on and the view is non-null, it makes the view focusable, gives
     * it input focus and then requests accessibility focus; otherwise it leaves the view untouched
     * and returns false.
     */
    public boolean requestFocusForGlRootView(View glRootView) {
        if (mAccessibilityManager.isEnabled() && glRootView != null) {
            glRootView.setFocusable(true);
            glRootView.requestFocus();
            glRootView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
            return true;
        }
        return false;
    }

    /**
     * Shorthand that announces the album with the plain select wording.
     */
    public void requestTalkBack(MediaSet mediaSet) {
        requestTalkBack(mediaSet, REQUEST_SELECT);
    }

    /**
     * The event type depends only on the platform version and not on the operation: hover-enter
     * from API 17 (Jelly Bean MR1) on, view-selected before that.
     */
    private int getAccessibilityEventType(int requestOperation) {
        return SdkConstant.VERSION >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? AccessibilityEvent.TYPE_VIEW_HOVER_ENTER
                : AccessibilityEvent.TYPE_VIEW_SELECTED;
    }

    /**
     * All three valid operation codes are handled alike here: the string is added unchanged, with
     * no checked or unchecked wording around it.
     */
    public void requestTalkBack(String string, int requestOperation) {
        if (string != null && mAccessibilityManager.isEnabled()) {
            AccessibilityEvent ae = AccessibilityEvent.obtain(getAccessibilityEventType(requestOperation));
            if (ae != null) {
                // Every overload sets this source before adding text, so every announcement comes
                // from the same virtual node.
                ae.setSource(mTalkbackRoot, VIRTUAL_DESCENDANT_ID);
                switch (requestOperation) {
                    case REQUEST_SELECT:
                    case REQUEST_CHECKED:
                    case REQUEST_UNCHECKED:
                        ae.getText().add(string);
                        mAccessibilityManager.sendAccessibilityEvent(ae);
                        break;

                    default:
                        Log.i(TAG, "requestTalkBack(String): check the requestOperation code.");
                        break;
                }
            }
        }
    }

    public void requestTalkBack(MediaSet mediaSet, int requestOperation) {
        if (mediaSet != null && mAccessibilityManager.isEnabled()) {
            AccessibilityEvent ae = AccessibilityEvent.obtain(getAccessibilityEventType(requestOperation));
            if (ae != null) {
                ae.setSource(mTalkbackRoot, VIRTUAL_DESCENDANT_ID);
                // MediaSetUtils.getCameraAlbumName may supply a name for this bucket id; when it
                // returns null, the set's own name is used instead.
                String mediaSetName = MediaSetUtils.getCameraAlbumName(mContext,
                        mediaSet.getBucketId());
                if (mediaSetName == null) {
                    mediaSetName = mediaSet.getName();
                }

                String messageString;
                // Each branch formats the album name into a different resource; for example,
                // REQUEST_CHECKED uses sp_album_name_checked_NORMAL.
                switch (requestOperation) {
                    case REQUEST_SELECT:
                        messageString = mContext.getResources().getString(
                                R.string.sp_album_name_NORMAL, mediaSetName);
                        ae.getText().add(messageString);
                        mAccessibilityManager.sendAccessibilityEvent(ae);
                        break;
                    case REQUEST_CHECKED:
                        messageString = mContext.getResources().getString(
                                R.string.sp_album_name_checked_NORMAL, mediaSetName);
                        ae.getText().add(messageString);
                        mAccessibilityManager.sendAccessibilityEvent(ae);
                        break;
                    case REQUEST_UNCHECKED:
                        messageString = mContext.getResources().getString(
                                R.string.sp_album_name_unchecked_NORMAL, mediaSetName);
                        ae.getText().add(messageString);
                        mAccessibilityManager.sendAccessibilityEvent(ae);
                        break;

                    default:
                        Log.i(TAG, "requestTalkBack(mediaSet): check the requestOperation code.");
                        break;
                }
            }
        }
    }

    public void requestTalkBack(MediaItem mediaItem) {
        requestTalkBack(mediaItem, REQUEST_SELECT);
    }

    public void requestTalkBack(MediaItem mediaItem, int requestOperation) {
        // An empty prefix means the message is spoken with nothing in front of it.
        requestTalkBack(mediaItem, requestOperation, "");
    }

    /**
     * The prefix must be non-null, because getRequestMessage calls isEmpty on it. A media type
     * other than image or video yields an empty message, or just the prefix, and that text is
     * still sent.
     */
    public void requestTalkBack(MediaItem mediaItem, int requestOperation, String prefix) {
        if (mediaItem != null && mAccessibilityManager.isEnabled()) {
            AccessibilityEvent ae = AccessibilityEvent.obtain(getAccessibilityEventType(requestOperation));
            if (ae != null) {
                ae.setSource(mTalkbackRoot, VIRTUAL_DESCENDANT_ID);

                switch (requestOperation) {
                    case REQUEST_SELECT:
                    case REQUEST_CHECKED:
                    case REQUEST_UNCHECKED:
                        String message = getRequestMessage(mediaItem.getName(),
                                mediaItem.getMediaType(), requestOperation, prefix);
                        ae.getText().add(message);
                        mAccessibilityManager.sendAccessibilityEvent(ae);
                        break;
                    default:
                        Log.i(TAG, "requestTalkBack(mediaItem): check the requestOperation code.");
                        break;
                }
            }
        }
    }

    private String getRequestMessage(String name, int mediaType, int requestOperation,
            String prefix) {
        return getRequestMessage(mContext, name, mediaType, requestOperation, prefix);
    }

    /**
     * Picks one of six resources from the media type (image or video) and the operation (select,
     * checked or unchecked), then formats the name into it; any other combination leaves the
     * message empty. For example, a video with REQUEST_CHECKED uses sp_video_name_checked_NORMAL.
     */
    public static String getRequestMessage(Context context, String name, int mediaType,
            int requestOperation, String prefix) {
        String message = "";
        if (mediaType == MediaObject.MEDIA_TYPE_IMAGE) {
            if (requestOperation == REQUEST_SELECT) {
                message = context.getResources().getString(
                        R.string.sp_image_name_NORMAL, name);
            } else if (requestOperation == REQUEST_CHECKED) {
                message = context.getResources().getString(
                        R.string.sp_image_name_checked_NORMAL, name);
            } else if (requestOperation == REQUEST_UNCHECKED) {
                message = context.getResources().getString(
                        R.string.sp_image_name_unchecked_NORMAL, name);
            }
        } else if (mediaType == MediaObject.MEDIA_TYPE_VIDEO) {
            if (requestOperation == REQUEST_SELECT) {
                message = context.getResources().getString(
                        R.string.sp_video_name_NORMAL, name);
            } else if (requestOperation == REQUEST_CHECKED) {
                message = context.getResources().getString(
                        R.string.sp_video_name_checked_NORMAL, name);
            } else if (requestOperation == REQUEST_UNCHECKED) {
                message = context.getResources().getString(
                        R.string.sp_video_name_unchecked_NORMAL, name);
            }
        } else {
            Log.i(TAG, "media item type is not image and video.");
        }

        // A non-empty prefix is joined with a single space; for example, prefix "P" and message
        // "M" become "P M".
        if (!prefix.isEmpty()) {
            message = prefix + " " + message;
        }

        return message;
    }

    /**
     * Reads the view's current text at call time and formats it into the generic checked or
     * unchecked resource.
     */
    public void requestTalkBack(TextView textView, int requestOperation) {
        if (mAccessibilityManager.isEnabled()) {
            if (textView != null) {
                AccessibilityEvent ae = AccessibilityEvent.obtain(getAccessibilityEventType(requestOperation));
                if (ae != null) {
                    ae.setSource(mTalkbackRoot, VIRTUAL_DESCENDANT_ID);
                    String talkbackString = textView.getText().toString();
                    String messageString;
                    switch (requestOperation) {
                        case REQUEST_SELECT:
                            break;

                        case REQUEST_CHECKED:
                            messageString = mContext.getResources().getString(
                                    R.string.sp_name_checked_NORMAL, talkbackString);
                            ae.getText().add(messageString);
                            mAccessibilityManager.sendAccessibilityEvent(ae);
                            break;

                        case REQUEST_UNCHECKED:
                            messageString = mContext.getResources().getString(
                                    R.string.sp_name_unchecked_NORMAL, talkbackString);
                            ae.getText().add(messageString);
                            mAccessibilityManager.sendAccessibilityEvent(ae);
                            break;

                        default:
                            Log.i(TAG, "requestTalkBack(TextView): check the requestOperation code.");
                            break;
                    }
                }
            }
        }
    }

    /**
     * Unlike the other overloads, this one always uses hover-enter whatever the platform version,
     * and speaks the resource text as it is. strID must be a valid string resource id, or
     * getString throws.
     */
    public void requestTalkBack(int strID) {
        if (mAccessibilityManager.isEnabled()) {
            AccessibilityEvent ae = AccessibilityEvent
                    .obtain(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
            if (ae != null) {
                ae.setSource(mTalkbackRoot, VIRTUAL_DESCENDANT_ID);
                String messageString = mContext.getResources().getString(strID);
                ae.getText().add(messageString);
                mAccessibilityManager.sendAccessibilityEvent(ae);
            }
        }
    }

    /**
     * Both listener methods pass straight through to the cached manager and return its result.
     */
    public boolean addTouchExplorationStateChangeListener(
            AccessibilityManager.TouchExplorationStateChangeListener listener) {
        return mAccessibilityManager.addTouchExplorationStateChangeListener(listener);
    }

    public boolean removeTouchExplorationStateChangeListener(
            AccessibilityManager.TouchExplorationStateChangeListener listener) {
        return mAccessibilityManager.removeTouchExplorationStateChangeListener(listener);
    }
}
