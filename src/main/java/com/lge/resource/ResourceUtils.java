/*
 * Restyles the message of a framework dialog by reaching into private fields through reflection.
 * It reads the dialog's mAlert controller, then that controller's mMessageView and mScrollView. It
 * applies a text appearance and top and bottom padding taken from resources. If a field is not
 * found, it falls back to finding android.R.id.message in the window's decor view, with the dialog
 * cast to ProgressDialog.
 */
package com.lge.resource;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Field;

public class ResourceUtils {

    /**
     * This will make
     * <ul>
     * <li>text style to 'type_d03_sp'</li>
     * <li>series of gap to top, bottom defined in 'dialog_message_top_bottom_padding'</li>
     * </ul>
     *
     * @param context  information about application environments.
     * @param dialog  dialog you wanted to set the text style for it's message text view.
     */
    public static void setDialogMessageTextType(Context context, DialogInterface dialog) {

        // getDeclaredField searches only this runtime class, not its superclasses, so the dialog
        // must declare mAlert itself or the fallback runs.
        Class<?> dialogClass = dialog.getClass();
        try {
            Field ftAlert = dialogClass.getDeclaredField("mAlert");
            // setAccessible is needed because these fields are private. Each get reads from the
            // object found one step earlier in the chain.
            ftAlert.setAccessible(true);
            Object fiAlert = ftAlert.get(dialog);

            Class<?> alertControllerClass = fiAlert.getClass();
            Field ftMessage = alertControllerClass.getDeclaredField("mMessageView");
            ftMessage.setAccessible(true);
            Object fiMessage = ftMessage.get(fiAlert);
            ((TextView)fiMessage).setTextAppearance(
                    context, R.style.type_d03_sp);

            // This runs after the message is styled, so if mScrollView is missing, the fallback
            // applies the same text appearance a second time.
            Field ftScrollView = alertControllerClass.getDeclaredField("mScrollView");
            ftScrollView.setAccessible(true);
            Object fiScrollView = ftScrollView.get(fiAlert);
            Resources resources = context.getResources();
            ((ScrollView)fiScrollView).setPadding(
                    0, resources.getDimensionPixelOffset(R.dimen.dialog_message_top_bottom_padding),
                    0, resources.getDimensionPixelOffset(R.dimen.dialog_message_top_bottom_padding));
        } catch (NoSuchFieldException e) {
            // Only the text appearance is set on this path; no padding is applied.
            TextView messageView = (TextView) ((ProgressDialog) dialog).getWindow().getDecorView()
                    .findViewById(android.R.id.message);
            messageView.setTextAppearance(context,
                    R.style.type_d03_sp);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
