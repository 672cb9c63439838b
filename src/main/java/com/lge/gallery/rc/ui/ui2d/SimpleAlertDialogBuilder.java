/*
 * Builds alert dialogs that register the builder itself as the show listener. ResourceUtils can
 * then apply its message text styling each time a dialog created here appears. Only create
 * attaches the listener, so every dialog obtained through create gets it.
 */
package com.lge.gallery.rc.ui.ui2d;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lge.resource.ResourceUtils;

public class SimpleAlertDialogBuilder extends AlertDialog.Builder implements
        DialogInterface.OnShowListener {
    private Context mContext;

    public SimpleAlertDialogBuilder(Context context) {
        super(context);
        mContext = context;
    }

    public SimpleAlertDialogBuilder(Context context, int theme) {
        super(context, theme);
        mContext = context;
    }

    public AlertDialog create() {
        AlertDialog dialog = super.create();
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        ResourceUtils.setDialogMessageTextType(mContext, dialog);
    }
}
