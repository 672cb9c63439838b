/*
 * Turns yaw changes from a SphericalPositionProvider into image switches for a multi-picture view.
 * It owns the current image index and one render state per State value, and starts in INITIAL. It
 * offsets each yaw event by a base point and forwards it to the current state, which may update
 * the index through this manager.
 */
package com.lge.gallery.vr.viewer.ui.multipicture;

import com.lge.gallery.vr.viewer.sight.OnSphericalPositionChangedListener;
import com.lge.gallery.vr.viewer.sight.SimpleSphericalPositionListener;
import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;

import java.util.HashMap;

public class RenderingManager implements RenderStateManager {

    private SphericalPositionProvider mPositionProvider;
    private RenderState mCurrentState;

    private float mBasePoint;

    private int mCurrentIndex;

    private HashMap<State, RenderState> mStates = new HashMap<State, RenderState>();

    private OnSphericalPositionChangedListener mListener = new YawListener();
    private boolean mInitialized;

    private final int mTotalIndex;

    public RenderingManager(int numberOfImages) {
        // One index more than the sub-image count, since index 0 is the main picture.
        mTotalIndex = numberOfImages + 1;
        RenderState state = new InitialRenderState(mTotalIndex);
        mStates.put(State.INITIAL, state);
        mStates.put(State.NORMAL, new NormalRenderState(mTotalIndex));
        mCurrentState = state;
    }

    public void setPositionProvider(SphericalPositionProvider positionProvider) {
        if (mPositionProvider != null) {
            mPositionProvider.unregisterChangeListener(mListener);
        }

        // After any provider change, the first yaw event only resets the base point and is not
        // handled.
        mInitialized = false;
        if (positionProvider != null) {
            positionProvider.registerChangeListener(mListener);
        }
        mPositionProvider = positionProvider;
    }

    public RenderState getCurrentState() {
        return mCurrentState;
    }

    @Override
    public int setCurrentIndex(int index) {
        mCurrentIndex = index;
        return index;
    }

    @Override
    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    @Override
    public void setCurrentState(RenderState state) {
        mCurrentState = state;
    }

    @Override
    public RenderState getState(State state) {
        return mStates.get(state);
    }

    private class YawListener extends SimpleSphericalPositionListener {
        @Override
        public void onYawChanged(float starting, float current, float adjusted) {
            if (!mInitialized) {
                mInitialized = true;
                mBasePoint = 0;
            } else {
                mCurrentState.handle(RenderingManager.this, getAdjustedValue(starting), getAdjustedValue(current), getAdjustedValue(adjusted));
            }
        }

        private float getAdjustedValue(float value) {
            float res = value;
            if (mBasePoint > 0) {
                // Offsets yaw by the base point and wraps with %, which keeps the dividend's sign:
                // base 30 with value 400 gives 10, and with −400 gives −430 % 360 = −70.
                res = (value - mBasePoint) % 360.0F;
            } else if (mBasePoint < 0) {
                res = (mBasePoint + value) % 360.0F;
            }
            return res;
        }
    }
}
