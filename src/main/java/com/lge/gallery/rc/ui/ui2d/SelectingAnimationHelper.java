/*
 * Plays a centered scale animation on a grid item's SquareImageView when its selection toggles.
 * The checkbox is updated at once. After the shrink ends, the view's own selection and hold scale
 * keep the smaller size.
 */
package com.lge.gallery.rc.ui.ui2d;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;

import com.lge.gallery.rc.R;

/**
 * Shows the selection of a thumbnail: selecting shrinks the picture to 80% and holds it there,
 * deselecting grows it back. The item's checkbox follows the selection.
 */
public class SelectingAnimationHelper {

    private static final float SELECTED_SCALE = 0.8f;
    private static final int DURATION = 150;

    /**
     * Static helper only.
     */
    private SelectingAnimationHelper() {
    }

    public static void startToggleAnimation(final boolean selected, View itemView) {
        // A missing item view, checkbox or image view is skipped rather than causing a failure.
        if (itemView == null) return;
        final SquareImageView imageView = (SquareImageView) itemView.findViewById(R.id.imageview);
        CheckBox checkBox = (CheckBox) itemView.findViewById(R.id.select_checkbox);
        if (checkBox != null) {
            checkBox.setChecked(selected);
        }
        if (imageView == null) return;

        float from = selected ? 1f : SELECTED_SCALE;
        float to = selected ? SELECTED_SCALE : 1f;
        // Pivots at half the view's own width and height, so the picture scales about its center.
        ScaleAnimation animation = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // DURATION is in milliseconds.
        animation.setDuration(DURATION);
        if (selected) {
            // The view draws itself at 80% once the hold scale is set, so the shrink ends there.
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {
                    imageView.setSelection(true);
                    imageView.setHoldScale();
                    imageView.invalidate();
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }
            });
        } else {
            // Deselecting clears the view's selection before the grow starts, while selecting sets
            // it only after the shrink ends.
            imageView.setSelection(false);
        }
        imageView.startAnimation(animation);
    }
}
