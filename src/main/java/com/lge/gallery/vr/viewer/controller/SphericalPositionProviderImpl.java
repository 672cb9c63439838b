/*
 * Turns drag, fling, pinch and pitch-reset input into pitch, yaw, roll, Z and field-of-view
 * changes on a VirtualCamera, and passes the camera's updates on to registered listeners. Zoom is
 * handled as one scalar distance, FOV * (1 - Z / radius), which adjustDistance maps back to a Z
 * and FOV pair. Fling velocity and pitch resets are stored and applied only by updatePosition,
 * which must run every frame and tells the caller whether another frame is needed. A camera whose
 * min and max Z are equal puts the provider in fixed mode, where updatePosition, drags, flings and
 * computeDistance change nothing.
 */
package com.lge.gallery.vr.viewer.controller;

import com.lge.gallery.vr.viewer.anim.Animator;
import com.lge.gallery.vr.viewer.anim.BaseAnimator;
import com.lge.gallery.vr.viewer.anim.ResetPositionAnimator;
import com.lge.gallery.vr.viewer.anim.ScaleAnimator;
import com.lge.gallery.vr.viewer.sight.OnSphericalPositionChangedListener;
import com.lge.gallery.vr.viewer.sight.SphericalPositionProvider;
import com.lge.gallery.vr.viewer.sight.VirtualCamera;

import java.util.ArrayList;
import java.util.List;

public class SphericalPositionProviderImpl implements SphericalPositionProvider,
        VirtualCamera.Listener {

    /**
     * Each frame multiplies the fling remainder by 0.95, so a remainder of 1.0 drops below
     * FLING_MIN after about 45 frames.
     */
    private static final float FLING_DECREASE_FACTOR = 0.95F;
    /**
     * A remainder strictly between -0.1 and 0.1 is zeroed, which ends the fling.
     */
    private static final float FLING_MIN = 0.1F;
    /**
     * Fling velocity is negated and divided by this, so a velocity of 2400 adds -2 to the
     * remainder.
     */
    private static final float FLING_UNIT = 1200F;
    /**
     * The fixed constructor uses this as min, default and max Z.
     */
    private static final float MAX_Z = 0.0F;

    private Animator mScaleAnim = new ScaleAnimator();
    private Animator mResetAnim = new ResetPositionAnimator();

    private List<OnSphericalPositionChangedListener> mListeners = new ArrayList<>();
    private final float mRadius;
    private VirtualCamera mCamera;
    /**
     * Pitch requested by setPitch, which the reset animation started in the next updatePosition
     * moves toward.
     */
    private float mTargetPitch;
    /**
     * Rotation still owed by a fling, applied per frame; it decays in calculateRemained and
     * stopLazyComputation clears it.
     */
    private float mRemainPitch;
    private float mRemainYaw;
    private boolean mResetAnimationNeeded;
    private boolean mIsFixed;

    /**
     * Distance at min FOV and max Z: the floor for setPreferredDistance and the zoom target when
     * already at the default.
     */
    private final float mMinDistance;
    /**
     * Distance at the starting FOV and default Z, which is the zoom target from any other
     * distance.
     */
    private final float mDefaultDistance;

    /**
     * FOV 90 and default Z -1.5 * radius give a default distance of 90 + 135 = 225, which
     * adjustDistance turns into Z = -radius and FOV 112.5.
     */
    public SphericalPositionProviderImpl(float radius) {
        this(radius,
                new VirtualCamera.Builder()
                        .setMinFov(60)
                        .setMaxFov(120)
                        .setFov(90)
                        .setMinZ(-1.7f * radius)
                        .setDefaultZ(-1.5f * radius).create());
    }

    /**
     * Min, default and max Z are all MAX_Z, so the three-argument constructor puts this provider
     * in fixed mode at FOV 120.
     */
    public SphericalPositionProviderImpl(float radius, boolean isFixed) {
        this(radius,
                new VirtualCamera.Builder()
                        .setMinFov(60)
                        .setMaxFov(120)
                        .setFov(120)
                        .setMinZ(MAX_Z)
                        .setDefaultZ(MAX_Z)
                        .setMaxZ(MAX_Z).create());
    }

    public SphericalPositionProviderImpl(float radius, VirtualCamera camera) {
        mRadius = radius;
        mCamera = camera;
        if (Float.compare(mCamera.getMinZ(), mCamera.getMaxZ()) == 0) {
            mIsFixed = true;
        }
        // Both distances are taken from the builder's values before adjustDistance rewrites Z and
        // FOV.
        mMinDistance = computeCurrentDistance(mCamera.getMinFov(), mCamera.getMaxZ());
        mDefaultDistance = computeCurrentDistance(mCamera.getFov(), mCamera.getDefaultZ());
        if (mIsFixed) {
            // Fixed mode keeps the camera at its min Z and starting FOV and does not go through
            // adjustDistance.
            mCamera.setDefaultZ(mCamera.getMinZ());
            mCamera.setZ(mCamera.getDefaultZ());
            mCamera.setFov(mCamera.getFov());
        } else {
            // Maps the default distance onto the camera, so a builder FOV of 90 can end up as
            // 112.5.
            adjustDistance(mDefaultDistance);
        }
        camera.setListener(this);
    }

    /**
     * Takes the current time in milliseconds. It returns true while the reset or scale animation
     * runs or a fling remainder is left, so the caller keeps rendering.
     */
    @Override
    public boolean updatePosition(long currentTimeInMiils) {
        if (!mIsFixed) {
            // Decay runs before the remainder is applied, so the first frame after a fling already
            // uses 95% of it.
            calculateRemained();
            boolean animating = false;
            if (mResetAnimationNeeded) {
                mResetAnimationNeeded = false;
                // On this frame the reset is only started from the current pitch and does not
                // count toward the return value. Pitch starts moving on the next call.
                mResetAnim.setStartTime(mCamera.getPitch(), mTargetPitch, currentTimeInMiils);
            } else {
                animating = mResetAnim.isAnimating();
                // A running reset owns pitch and holds back fling rotation, while the remainder
                // keeps decaying.
                if(animating) {
                    mCamera.setPitch(mResetAnim.getInterpolation(currentTimeInMiils));
                } else {
                    mCamera.setPitch(mCamera.getPitch() + mRemainPitch);
                    mCamera.addYaw(mRemainYaw);
                }
            }

            if (mScaleAnim.isAnimating()) {
                float result = mScaleAnim.getInterpolation(currentTimeInMiils);
                // ANIM_NOT_NEEDED means there is no distance to apply
                if (result != BaseAnimator.ANIM_NOT_NEEDED) {
                    adjustDistance(result);
                }
                animating = true;
            }


            // Together these comparisons are true for any non-zero remainder.
            return animating || mRemainPitch > 0 || mRemainYaw > 0
                    || mRemainPitch < 0 || mRemainYaw < 0;
        } else {
            return false;
        }
    }

    @Override
    public void addPitch(float degrees) {
        mCamera.setPitch(mCamera.getPitch() + degrees);
    }

    @Override
    public void addYaw(float degrees) {
        mCamera.addYaw(degrees);
    }

    @Override
    public void addRoll(float degrees) {
        mCamera.setRoll(mCamera.getRoll() + degrees);
    }

    /**
     * Does not move the camera; the flag makes the next updatePosition start an animation to this
     * pitch, which never happens in fixed mode.
     */
    @Override
    public void setPitch(float pitch) {
        mTargetPitch = pitch;
        mResetAnimationNeeded = true;
    }

    @Override
    public void computeRotate(float dx, float dy, float reference) {
        if (!mIsFixed) {
            // Drag deltas are applied at once: dy goes to pitch and dx goes to yaw, both converted
            // by calculateDistanceToDegree.
            mCamera.setPitch(mCamera.getPitch() + calculateDistanceToDegree(dy, reference));
            mCamera.addYaw(calculateDistanceToDegree(dx, reference));
        }
    }

    @Override
    public void computeRotateLazy(float velX, float velY) {
        if (!mIsFixed) {
            // Flings add up: two flings of velY 1200 leave a pitch remainder of -2.
            mRemainPitch += -(velY / FLING_UNIT);
            mRemainYaw += -(velX / FLING_UNIT);
        }
    }

    @Override
    public void stopLazyComputation() {
        mRemainPitch = 0;
        mRemainYaw = 0;
    }

    private void calculateRemained() {
        // Zeroing comes before the decay, so 0.105 is still applied once as about 0.0998 and is
        // cleared on the next call.
        if (mRemainPitch < FLING_MIN && mRemainPitch > -FLING_MIN) {
            mRemainPitch = 0;
        }
        if (mRemainYaw < FLING_MIN && mRemainYaw > -FLING_MIN) {
            mRemainYaw = 0;
        }
        mRemainPitch *= FLING_DECREASE_FACTOR;
        mRemainYaw *= FLING_DECREASE_FACTOR;
    }

    @Override
    public void computeDistance(float diff) {
        if (!mIsFixed) {
            // Pinch input is scaled by 1/5, so a diff of 50 moves the distance by 10.
            adjustDistance(computeCurrentDistance(mCamera.getFov(), mCamera.getZ()) + diff / 5f);
        }
    }

    private float computeCurrentDistance(float FOV, float Z) {
        // FOV 90 at Z 0 gives 90, and at Z = -radius gives 180; a more negative Z gives a larger
        // distance.
        return FOV - FOV * Z / mRadius;
    }

    /**
     * Splits distance into three bands at maxFov and 2 * maxFov. With FOV limits 60 and 120: 90
     * gives FOV 60 and Z -0.5, 180 gives Z -radius and FOV 90, and 300 gives FOV 120 and Z -1.5.
     */
    private void adjustDistance(float currentDistance) {
        float z;
        float fov;

        float MAX_2FOV = mCamera.getMaxFov() * 2.0f;

        if (Float.compare(currentDistance, mCamera.getMaxFov()) < 0) {
            z = (currentDistance - mCamera.getMinFov()) / mCamera.getMinFov();
            fov = mCamera.getMinFov();

            z = -z;

        } else if (Float.compare(currentDistance, MAX_2FOV) < 0) {
            z = -mRadius;
            fov = mCamera.getMinFov() + (currentDistance - mCamera.getMaxFov()) / 2.0f;
        } else {
            fov = mCamera.getMaxFov();
            z = (fov - currentDistance) / fov;
        }

        mCamera.setZ(z);
        mCamera.setFov(fov);
    }

    @Override
    public void computeDistanceLazy(long curTimeInMillis) {
        // Any running scale animation is dropped, and a new one runs from the current distance to
        // computeTargetDistance.
        if (mScaleAnim.isAnimating()) {
            mScaleAnim.stopAnimation();
        }

        float currentDistance = computeCurrentDistance(mCamera.getFov(), mCamera.getZ());
        mScaleAnim.setStartTime(currentDistance, computeTargetDistance(currentDistance),
                curTimeInMillis);
    }

    @Override
    public void setPreferredDistance(float preferredDistance) {
        // Values at or below zero are ignored and values under mMinDistance are raised to it; with
        // no upper bound, large values reach the max-FOV band.
        if (preferredDistance <= 0) {
            return;
        }
        if (preferredDistance < mMinDistance) {
            preferredDistance = mMinDistance;
        }
        adjustDistance(preferredDistance);
    }

    @Override
    public synchronized void registerChangeListener(OnSphericalPositionChangedListener listener) {
        mListeners.add(listener);
    }

    @Override
    public synchronized void unregisterChangeListener(OnSphericalPositionChangedListener listener) {
        mListeners.remove(listener);
    }

    private float computeTargetDistance(float currentDistance) {
        // Exact comparison: only a distance equal to the default goes to mMinDistance, and
        // anything else, even one off by rounding, goes back to the default.
        return Float.compare(currentDistance, mDefaultDistance) != 0
                ? mDefaultDistance : mMinDistance;
    }

    private float calculateDistanceToDegree(float distance, float reference) {
        // This is fov * distance * (1 - z) / reference: FOV 90, Z 0, a drag of 100 and reference
        // 1000 give 9 degrees, and at Z -1 the same drag gives 18.
        return mCamera.getFov() * (-mCamera.getZ() * distance + distance) / reference;
    }

    @Override
    public VirtualCamera getCamera() {
        return mCamera;
    }

    @Override
    public synchronized void onUpdate(float fromPitch, float toPitch, float currentPitch,
            float fromYaw, float toYaw, float currentYaw,
            float fromRoll, float toRoll, float currentRoll,
            float fromFOV, float toFOV, float currentFOV) {
        // Every listener, in registration order, gets all four callbacks on each update, even for
        // values that did not change.
        for (OnSphericalPositionChangedListener listener : mListeners) {
            listener.onPitchChanged(fromPitch, toPitch, currentPitch);
            listener.onYawChanged(fromYaw, toYaw, currentYaw);
            listener.onRollChanged(fromRoll, toRoll, currentRoll);
            listener.onFovChanged(fromFOV, toFOV, currentFOV);
        }
    }
}
