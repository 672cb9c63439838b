package com.lge.gallery.vr.sync;

import java.util.ArrayList;

/**
 * <p>
 * This class determines what will be synced. {@link SyncEvent} is sent to the
 * scheduler. Then, the scheduler decides what is required to sync the changed
 * media database. Prioritizing from the event might be necessary.
 * </p>
 */
public interface EventInterpreter {
    /**
     * Maps one event to the command types it needs, in order.
     */
    public ArrayList<SyncType> interpret(SyncEvent event);
}
