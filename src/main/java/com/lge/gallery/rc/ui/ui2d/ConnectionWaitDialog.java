/*
 * Shows a non-cancelable loading spinner that checks once a second whether its Connection reports
 * connected. It dismisses itself when the Connection does, or when the wait time since show has
 * passed.
 */
package com.lge.gallery.rc.ui.ui2d;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.lge.gallery.rc.R;

public class ConnectionWaitDialog extends ProgressDialog {
    private static final int MSG_CHECK_FINISH = 1;

    private long mStartTime = 0;
    private long mWaitTime = 0;
    private Connection mConnection = null;

    public ConnectionWaitDialog(Context context) {
        this(context, R.style.LoadingDialog);
    }

    public ConnectionWaitDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void show() {
        // The start time is taken before showing, so the wait time counts from here.
        mStartTime = SystemClock.uptimeMillis();

        setProgressStyle(ProgressDialog.STYLE_SPINNER);
        setCancelable(false);

        super.show();

        // Puts the loader layout in as the dialog's content once it is showing.
        setContentView(R.layout.loader);
        
        mHandler.sendEmptyMessageDelayed(MSG_CHECK_FINISH, 1000);
    }

    public void setWaitTime(long waitTime) {
        mWaitTime = waitTime;
    }

    public void setConnection(Connection connection) {
        mConnection = connection;
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CHECK_FINISH:
                    // A dialog dismissed elsewhere stops the polling here.
                    if (isShowing()) {
                        // Example: with a wait time of 3000 ms and no connection, checks keep
                        // waiting while no more than 3000 ms have passed, and the first check
                        // after that dismisses. With the default wait time of 0, the first check
                        // dismisses.
                        if (!isConnected()
                                && SystemClock.uptimeMillis() - mStartTime <= mWaitTime) {
                            mHandler.sendEmptyMessageDelayed(MSG_CHECK_FINISH, 1000);
                        } else {
                            dismiss();
                        }
                    }
                    break;
            }
        }
    };

    private boolean isConnected() {
        // A missing Connection counts as not connected, so only the wait time ends the dialog.
        return mConnection != null ? mConnection.isConnected() : false;
    }
    
    public static interface Connection {
        public boolean isConnected();
    }
}
