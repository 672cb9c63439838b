/*
 * Callback base for one file download, with empty defaults so a subclass overrides only the events
 * it uses.
 */
package com.lge.gallery.data.osc.connection.listener;

/**
 * Receives one file transfer from OscController.getFile(uri, listener): onStart, then the chunks,
 * then exactly one of onComplete, onCancelled or onException. The methods do nothing here;
 * subclasses override the ones they need.
 */
public abstract class DataReceivingListener {
    public void onStart(long contentLength) {
    }

    public void onDataReceive(byte[] data) {
    }

    public void onComplete() {
    }

    public void onCancelled() {
    }

    public void onException(Exception e) {
    }

    public void closeStream() {
    }
}
