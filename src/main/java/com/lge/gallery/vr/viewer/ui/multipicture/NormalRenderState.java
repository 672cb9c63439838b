/*
 * Render state that fades toward a neighbor both near a full turn and within the first 90 degrees
 * either way. Negative yaw targets the previous image and positive yaw the next, wrapping over the
 * total count. Passing ±360 on the raw yaw makes that target the manager's current index.
 */
package com.lge.gallery.vr.viewer.ui.multipicture;

import android.util.Log;

import com.lge.gallery.common.Utils;

public class NormalRenderState extends AbstractRenderState {

    private static final String TAG = "NormalRenderState";

    private final float mFullDegree;
    private float mBaseDegree;

    public NormalRenderState(int totalCount) {
        super(totalCount);
        // Total span of all images in degrees, used only in the log line.
        mFullDegree = totalCount * SPHERE_DEGREE;
    }

    @Override
    public void handle(RenderStateManager manager, float starting, float current, float adjusted) {
        mCurrentIndex = manager.getCurrentIndex();
        mBaseDegree = mCurrentIndex * SPHERE_DEGREE;

        float afterBaseDegree = mBaseDegree + adjusted;

        Log.d(TAG, "Full = " + mFullDegree + ", current = " + afterBaseDegree + ", " + adjusted + ", " + current);
        mProgress = 1;

        // Adjusted yaw of exactly 0 or between 90 and 270 degrees matches neither branch: progress
        // stays 1 and mNextIndex keeps its earlier value.
        if (adjusted < -BOUNDARY || (adjusted < 0 && adjusted > -THESHOLD)) {
            mNextIndex = mCurrentIndex == 0 ? mTotal - 1 : mCurrentIndex - 1;
            if (adjusted < -BOUNDARY) {
                mProgress = Utils.clamp((adjusted + SPHERE_DEGREE) / THESHOLD, 0, 1);
            } else {
                // Near the start the fade runs the other way: adjusted −45 gives (90 − 45)/90 =
                // 0.5, and −89 gives about 0.01.
                mProgress = Utils.clamp((THESHOLD + adjusted) / THESHOLD, 0, 1);
                if (starting < THESHOLD && adjusted > THESHOLD) {
                    current = SPHERE_DEGREE + 1;
                }
            }
        } else if (adjusted > BOUNDARY || (adjusted > 0 && adjusted < THESHOLD)) {
            mNextIndex = (mCurrentIndex + 1) % mTotal;
            if (adjusted > BOUNDARY) {
                mProgress = Utils.clamp((SPHERE_DEGREE - adjusted) / THESHOLD, 0, 1);
            } else {
                mProgress = Utils.clamp((THESHOLD - adjusted) / THESHOLD, 0, 1);
                if (starting < THESHOLD && adjusted > THESHOLD) {
                    current = SPHERE_DEGREE + 1;
                }
            }
        }

        if (current > SPHERE_DEGREE || current < -SPHERE_DEGREE) {
            mCurrentIndex = mNextIndex;
            mProgress = 1;
            manager.setCurrentIndex(mCurrentIndex);
            return;
        }
    }
}
