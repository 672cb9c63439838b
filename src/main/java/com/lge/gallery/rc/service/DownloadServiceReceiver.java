/*
 * Handles the broadcast from a download notification and asks ActivityManager to bring the task
 * with the id it carries to the front.
 */
package com.lge.gallery.rc.service;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Brings the task that started a download back to the front when its notification is tapped.
 */
public class DownloadServiceReceiver extends BroadcastReceiver {
    private static final String ACTION_MOVE_TASK_TO_FRONT = "com.lge.gallery.rc.ACTION_MOVE_TASK_TO_FRONT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 marks a missing taskId extra; a broadcast with another action or no id is ignored.
        int taskId = intent.getIntExtra("taskId", -1);
        if (ACTION_MOVE_TASK_TO_FRONT.equals(intent.getAction()) && taskId != -1) {
            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                    .moveTaskToFront(taskId, 0);
        }
    }
}
