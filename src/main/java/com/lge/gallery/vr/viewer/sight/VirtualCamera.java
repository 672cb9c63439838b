/*
 * Holds a viewer's position, centre, orientation (pitch, yaw, roll) and field of view together
 * with fixed limits, and reports orientation and fov changes to one Listener. Instances come from
 * Builder, whose defaults allow pitch -90..90, yaw 0..360, roll -180..180 and fov 60..120. Pitch,
 * roll, fov and z are clamped to their ranges, while yaw wraps. Each angle or fov setter passes
 * the previous, requested and approved value of the changed quantity to the listener. The other
 * quantities are passed as their current value three times.
 */
package com.lge.gallery.vr.viewer.sight;

public class VirtualCamera {
	/*
	 * mutable value
	 */
	//view parameters
	private float mX;
	private float mY;
	private float mZ;
	private float mPitch;
	private float mYaw;
	private float mRoll;
	private float mFov;
	
	private float mDefaultZ;
	
	
	private final float mMinPitch;
	private final float mMaxPitch;
	
	private final float mMinYaw;
	private final float mMaxYaw;
	/**
	 * True when the yaw range is narrower than a full turn, that is, when minYaw is above 0 or
	 * maxYaw is below 360. It switches setYaw from modulo wrapping to jumping to the opposite end.
	 */
	private final boolean mIsYawLimited;
	
	private final float mMinRoll;
	private final float mMaxRoll;
	
	private final float mMinFov;
	private final float mMaxFov;
	
	private final float mMinZ;
	private final float mMaxZ;
	
	//center
	private float mCenterX;
	private float mCenterY;
	private float mCenterZ;


	/**
	 * Starting pitch, yaw, roll and fov are stored as given, without clamping, and no listener is
	 * notified because none can be set yet.
	 */
	private VirtualCamera(float minPitch, float maxPitch, float minYaw, float maxYaw, 
			float minRoll, float maxRoll, float minFov, float maxFov,
			float minZ, float maxZ,
			float defaultZ,
			float x, float y, float z, float pitch, float yaw, float roll, float fov,
			float centerX, float centerY, float centerZ) {
		mMinPitch = minPitch;
		mMaxPitch = maxPitch;
		mMinYaw = minYaw;
		mMaxYaw = maxYaw;
		mMinRoll = minRoll;
		mMaxRoll = maxRoll;
		mMinFov = minFov;
		mMaxFov = maxFov;
		mMinZ = minZ;
		mMaxZ = maxZ;
		
		mDefaultZ = defaultZ; 
		
		mX = x;
		mY = y;
		mZ = z;
		mPitch = pitch;
		mYaw = yaw;
		mRoll = roll;
		mFov = fov;
		
		mCenterX = centerX;
		mCenterY = centerY;
		mCenterZ = centerZ;

		//limit yaw
		mIsYawLimited = (mMinYaw > 0 || mMaxYaw < 360);
		
		// The z argument is replaced here by defaultZ clamped to [minZ, maxZ]. With Builder's
		// defaults, minZ and maxZ are both 0, so z ends as 0 unless those limits are set.
		setZ(mDefaultZ);
	}
	
	public float getPitch() {
		return mPitch;
	}

	/**
	 * Clamps to [minPitch, maxPitch]. For example, with the defaults a request of 120 becomes 90,
	 * and the listener sees 120 requested and 90 approved.
	 */
	public void setPitch(float pitch) {
		float prevPitch = mPitch;
		float requested = pitch;
		
		if (pitch > mMaxPitch) {
			pitch = mMaxPitch;
		} else if (pitch < mMinPitch) {
			pitch = mMinPitch;
		}
		
		mPitch = pitch;
		notifyPitch(prevPitch, requested, mPitch);
	}

	public float getYaw() {
		return mYaw;
	}

	/**
	 * In a limited range, a value past one end jumps to the other end instead of stopping. For
	 * example, with limits 30..150, a request of 151 becomes 30 and a request of 29 becomes 150.
	 * Without limits, % 360 keeps the sign, so 370 gives 10 and -30 stays -30.
	 */
	public synchronized void setYaw(float yaw) {
		float prevYaw = mYaw;
		float requested = yaw;
		
		if (mIsYawLimited) {
			if (yaw > mMaxYaw) {
				yaw = mMinYaw;
			} else if (yaw < mMinYaw) {
				yaw = mMaxYaw;
			}
		} else {
			yaw = yaw % 360f;
		}
		
		mYaw = yaw;
		notifyYaw(prevYaw, requested, mYaw);
	}
	
	/**
	 * Synchronized like setYaw, so the read-modify-write runs under the camera's lock when callers
	 * go through these two methods.
	 */
	public synchronized void addYaw(float addYaw) {
		setYaw(getYaw() + addYaw);
	}

	public float getRoll() {
		return mRoll;
	}

	/**
	 * Clamps in the same way as setPitch. Roll limits can only come from the constructor, because
	 * Builder has no setters for them.
	 */
	public void setRoll(float roll) {
		float prevRoll = mRoll;
		float requested = roll; 
		
		if (roll > mMaxRoll) {
			roll = mMaxRoll;
		} else if (roll < mMinRoll) {
			roll = mMinRoll;
		}
		
		mRoll = roll;
		notifyRoll(prevRoll, requested, mRoll);
	}

	public float getFov() {
		return mFov;
	}

	public void setFov(float fov) {
		float prevFov = mFov;
		float requested = fov;
		
		if (fov > mMaxFov) {
			fov = mMaxFov;
		} else if (fov < mMinFov) {
			fov = mMinFov;
		}
		
		mFov = fov;
		notifyFov(prevFov, requested, mFov);
	}
	
	
	public float getX() {
		return mX;
	}

	/**
	 * Package-private, like the centre setters. These setters neither clamp nor notify.
	 */
	void setX(float x) {
		mX = x;
	}

	public float getY() {
		return mY;
	}

	void setY(float y) {
		mY = y;
	}

	public float getZ() {
		return mZ;
	}

	/**
	 * Clamps to [minZ, maxZ] and, unlike the angle and fov setters, sends no notification.
	 */
	public void setZ(float z) {
		if (z > mMaxZ) {
			z = mMaxZ;
		} else if (z < mMinZ) {
			z = mMinZ;
		}
		
		mZ = z;
	}
	
	private void notifyPitch(float prevPitch, float pitch, float approved) {
		notifyChange(prevPitch, pitch, approved, 
				mYaw, mYaw, mYaw, 
				mRoll, mRoll, mRoll, 
				mFov, mFov, mFov);
	}
	
	private void notifyYaw(float prevYaw, float yaw, float approved) {
		notifyChange(mPitch, mPitch, mPitch, 
				prevYaw, yaw, approved, 
				mRoll, mRoll, mRoll, 
				mFov, mFov, mFov);
	}
	
	private void notifyRoll(float prevRoll, float roll, float approved) {
		notifyChange(mPitch, mPitch, mPitch, 
				mYaw, mYaw, mYaw, 
				prevRoll, roll, approved, 
				mFov, mFov, mFov);
	}
	
	private void notifyFov(float prevFov, float fov, float approved) {
		notifyChange(mPitch, mPitch, mPitch, 
				mYaw, mYaw, mYaw, 
				mRoll, mRoll, mRoll, 
				prevFov, fov, approved);
	}
	
	
	/**
	 * mListener is read once into a local variable, so a setListener(null) made between the null
	 * check and the call cannot cause a null dereference.
	 */
	private void notifyChange(float prevPitch, float pitch, float approvedPitch,
						float prevYaw, float yaw, float approvedYaw, 
						float prevRoll, float roll, float approvedRoll,
						float prevFov, float fov, float approvedFov) {
		Listener listener = mListener;
		if (listener != null) {
			listener.onUpdate(prevPitch, pitch, approvedPitch, 
					prevYaw, yaw, approvedYaw, 
					prevRoll, roll, approvedRoll, 
					prevFov, fov, approvedFov);
		}
	}
	
	private Listener mListener;
	
	/**
	 * Receives all four triples on each change. For unchanged quantities the three values are
	 * equal, so a listener can find which one changed by comparing them.
	 */
	public static interface Listener {
		void onUpdate(float prevPitch, float pitch, float approvedPitch,
				float prevYaw, float yaw, float approvedYaw, 
				float prevRoll, float roll, float approvedRoll,
				float prevFov, float fov, float approvedFov);
	}
	
	/**
	 * Fields without an initializer start at 0, so position, centre, starting angles, fov, minZ
	 * and defaultZ are 0 unless set. Each create call builds a new camera from the current values.
	 */
	public static class Builder {
		//minimum limit of pitch
		private float mMinPitch = -90f;
		
		//maximum limit of pitch
		private float mMaxPitch = 90f;
		
		//minimum limit of yaw
		private float mMinYaw = 0f;
		//maximum limit of yaw
		private float mMaxYaw = 360f;
		
		//minimum limit of roll
		private float mMinRoll = -180f;
		//maximum limit of roll
		private float mMaxRoll = 180f;
		
		//minimum limit of fov
		private float mMinFov = 60f;
		//maximum limit of fov
		private float mMaxFov = 120f;

		//position
		private float mX;
		private float mY;
		private float mZ;
		//minimum limit of z
		private float mMinZ;
		//maximum limit of z
		private float mMaxZ = 0f;
		//default z point
		private float mDefaultZ;
		
		private float mCenterX;
		private float mCenterY;
		private float mCenterZ;
		
		private float mPitch;
		private float mYaw;
		private float mRoll;
		private float mFov;
		
		public VirtualCamera create() {
			return new VirtualCamera(mMinPitch, mMaxPitch, mMinYaw, mMaxYaw, 
					mMinRoll, mMaxRoll, mMinFov, mMaxFov,
					mMinZ, mMaxZ,
					mDefaultZ,
					mX, mY, mZ, mPitch, mYaw, mRoll, mFov,
					mCenterX, mCenterY, mCenterZ);
		}

		public Builder setMinPitch(float minPitch) {
			this.mMinPitch = minPitch;
			return this;
		}

		public Builder setMaxPitch(float maxPitch) {
			this.mMaxPitch = maxPitch;
			return this;
		}

		public Builder setMinYaw(float minYaw) {
			this.mMinYaw = minYaw;
			return this;
		}

		public Builder setMaxYaw(float maxYaw) {
			this.mMaxYaw = maxYaw;
			return this;
		}

		public Builder setMinFov(float minFov) {
			this.mMinFov = minFov;
			return this;
		}

		public Builder setMaxFov(float maxFov) {
			this.mMaxFov = maxFov;
			return this;
		}

		public Builder setX(float x) {
			this.mX = x;
			return this;
		}

		public Builder setY(float y) {
			this.mY = y;
			return this;
		}

		public Builder setZ(float z) {
			this.mZ = z;
			return this;
		}

		public Builder setMinZ(float mMinZ) {
			this.mMinZ = mMinZ;
			return this;
		}
		
		public Builder setMaxZ(float mMaxZ) {
			this.mMaxZ = mMaxZ;
			return this;
		}
		
		public Builder setDefaultZ(float defaultZ) {
			mDefaultZ = defaultZ;
			return this;
		}
		
		public Builder setCenterX(float centerX) {
			this.mCenterX = centerX;
			return this;
		}

		public Builder setCenterY(float centerY) {
			this.mCenterY = centerY;
			return this;
		}

		public Builder setCenterZ(float centerZ) {
			this.mCenterZ = centerZ;
			return this;
		}
		
		public Builder setPitch(float pitch) {
			this.mPitch = pitch;
			return this;
		}
		
		public Builder setYaw(float yaw) {
			this.mYaw = yaw;
			return this;
		}
		
		public Builder setRoll(float roll) {
			this.mRoll = roll;
			return this;
		}
		
		public Builder setFov(float fov) {
			this.mFov = fov;
			return this;
		}
	}

	public float getCenterX() {
		return mCenterX;
	}

	void setCenterX(float centerX) {
		this.mCenterX = centerX;
	}

	public float getCenterY() {
		return mCenterY;
	}

	void setCenterY(float centerY) {
		this.mCenterY = centerY;
	}

	public float getCenterZ() {
		return mCenterZ;
	}

	void setCenterZ(float centerZ) {
		this.mCenterZ = centerZ;
	}

	public float getMinPitch() {
		return mMinPitch;
	}

	public float getMaxPitch() {
		return mMaxPitch;
	}

	public float getMinYaw() {
		return mMinYaw;
	}

	public float getMaxYaw() {
		return mMaxYaw;
	}

	public float getMinFov() {
		return mMinFov;
	}

	public float getMaxFov() {
		return mMaxFov;
	}
	
	public float getMinZ() {
		return mMinZ;
	}
	
	public float getMaxZ() {
		return mMaxZ;
	}
	
	public float getDefaultZ() {
		return mDefaultZ;
	}
	
	/**
	 * Changes only the stored default and does not move the current z.
	 */
	public void setDefaultZ(float defaultZ) {
		mDefaultZ = defaultZ;
	}

	public void setListener(Listener l) {
		mListener = l;
	}
}
