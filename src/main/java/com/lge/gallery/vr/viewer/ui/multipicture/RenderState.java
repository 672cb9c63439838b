/*
 * One yaw-driven state: handle updates indexes and fade progress, which the getters report.
 */
package com.lge.gallery.vr.viewer.ui.multipicture;

interface RenderState {
    void handle(RenderStateManager manager, float starting, float current, float adjusted);

    int getCurrentIndex();

    int getNextIndex();

    float getCurrentProgress();
}
