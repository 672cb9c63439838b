/*
 * Maps each sync event to a one-element list of sync types: forced syncs and image or video
 * updates give FULL_SYNC, and any other event gives UPDATE.
 */
package com.lge.gallery.vr.sync;

import java.util.ArrayList;

public class FifoInterpreter implements EventInterpreter {

    @Override
    public ArrayList<SyncType> interpret(SyncEvent event) {
        ArrayList<SyncType> types = new ArrayList<SyncType>();
        switch (event) {
        case START_FORCE_SYNC:
        case UPDATE_IMAGE:
        case UPDATE_VIDEO:
            types.add(SyncType.FULL_SYNC);
            break;
        // PERIODIC_SYNC, the one remaining event, takes this branch.
        default:
            types.add(SyncType.UPDATE);
            break;
        }

        return types;
    }
}
