/*
 * Render state that crossfades only near a full turn. Past ±270 adjusted degrees it targets the
 * neighboring image, wrapping over the total, and fades by how close the turn is to 360. Once the
 * raw yaw passes ±360, the manager's current index is set to that target.
 */
package com.lge.gallery.vr.viewer.ui.multipicture;

import android.util.Log;

import com.lge.gallery.common.Utils;

public class InitialRenderState extends AbstractRenderState {

    private static final String TAG = "InitialRenderState";

    public InitialRenderState(int totalCount) {
        super(totalCount);
    }

    @Override
    public void handle(RenderStateManager manager, float starting, float current, float adjusted) {
        mCurrentIndex = manager.getCurrentIndex();
        mProgress = 1;

        if (adjusted < -BOUNDARY) {
            mNextIndex = mCurrentIndex == 0 ? mTotal - 1 : mCurrentIndex - 1;
            // Adjusted −315 gives (−315 + 360)/90 = 0.5, so both images are drawn at half opacity.
            mProgress = Utils.clamp((adjusted + SPHERE_DEGREE) / THESHOLD, 0, 1);
        } else if (adjusted > BOUNDARY) {
            mNextIndex = (mCurrentIndex + 1) % mTotal;
            mProgress = Utils.clamp((SPHERE_DEGREE - adjusted) / THESHOLD, 0, 1);
        }

        if (current > SPHERE_DEGREE || current < -SPHERE_DEGREE) {
            Log.d(TAG, "Change index : " + mCurrentIndex + " -> " + mNextIndex);
            mCurrentIndex = mNextIndex;
            mProgress = 1;
            manager.setCurrentIndex(mCurrentIndex);
            return;
        }
    }
}
