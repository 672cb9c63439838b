/*
 * Typed camera state reply: a fingerprint string plus a nested State with session, battery,
 * capture status, recording times, an error list, the latest file URI and a storage-changed flag.
 * It only carries values, and all its members are plain getters and setters. State is a non-static
 * inner class, so each instance belongs to an enclosing StateResponseBody.
 */
package com.lge.gallery.data.osc.connection.entry;

public class StateResponseBody {

    /**
     * Kept as an opaque string; this class never parses or compares it.
     */
    private String fingerprint;
    private State state;

    public String getFingerprint() {
        return fingerprint;
    }

    public State getState() {
        return state;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setState(State state) {
        this.state = state;
    }

    public class State{

        private String sessionId;
        /**
         * Stored exactly as given, with no range check.
         */
        private float batteryLevel;
        private String _batteryState;
        private String _captureStatus;
        /**
         * Both are plain ints, default to 0, and have no unit fixed by this class.
         */
        private int _recordableTime;
        private int _recordedTime;
        /**
         * The array is stored and returned by reference, and it is null until set.
         */
        private String[] _cameraError;
        private String _latestFileUri;
        /**
         * False until setStorageChanged is called.
         */
        private boolean storageChanged;

        public boolean getStorageChanged() {
            return storageChanged;
        }

        public float getBatteryLevel() {
            return batteryLevel;
        }
        public String getBatteryState() {
            return _batteryState;
        }
        public String[] getCameraError() {
            return _cameraError;
        }
        public String getCaptureStatus() {
            return _captureStatus;
        }
        public String getLatestFileUri() {
            return _latestFileUri;
        }
        public int getRecordableTime(){
            return _recordableTime;
        }
        public int getRecordedTime(){
            return _recordedTime;
        }
        public String getSessionId() {
            return sessionId;
        }

        public void setStorageChanged(boolean changed) {
            this.storageChanged = changed;
        }

        public void setBatteryLevel(float batteryLevel) {
            this.batteryLevel = batteryLevel;
        }

        /**
         * The setter parameters keep the underscore names of the fields they assign.
         */
        public void setBatteryState(String _batteryState) {
            this._batteryState = _batteryState;
        }
        public void setCameraError(String[] _cameraError) {
            this._cameraError = _cameraError;
        }

        public void setCaptureStatus(String _captureStatus) {
            this._captureStatus = _captureStatus;
        }

        public void setLatestFileUri(String _latestFileUri) {
            this._latestFileUri = _latestFileUri;
        }

        public void setRecordableTime(int _recordableTime){
            this._recordableTime = _recordableTime;
        }

        public void setRecordedTime(int _recordedTime){
            this._recordedTime = _recordedTime;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }
    }
}
