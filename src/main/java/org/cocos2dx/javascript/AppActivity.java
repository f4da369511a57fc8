package org.cocos2dx.javascript;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import h5adapter.AdManager;
import h5adapter.CCNativeAPIProxy;
import main.LocalPush;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: the engine runs the game's JavaScript, which calls the app through
 * {@link CCNativeAPIProxy}. Each start schedules the local push reminders anew.
 */
public class AppActivity extends Cocos2dxActivity {

    /** The reminders' types, with their delays in minutes: ten minutes, one hour, eight hours, one and two days. */
    private static final int[][] REMINDERS = {
            {1001, 10}, {1002, 60}, {1003, 8 * 60}, {1004, 24 * 60}, {1005, 2 * 24 * 60}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdManager.getInstance().setActivity(this);
        scheduleReminders();
    }

    private void scheduleReminders() {
        for (int[] reminder : REMINDERS) {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LocalPush.class)
                    .setInitialDelay(reminder[1], TimeUnit.MINUTES)
                    .setInputData(new Data.Builder().putInt("Type", reminder[0]).build())
                    .build();
            WorkManager.getInstance().enqueueUniqueWork("LocalPush" + reminder[0], ExistingWorkPolicy.REPLACE, request);
        }
    }

    /**
     * The game's JavaScript has started: a game opened from a reminder logs which one.
     */
    public void onJavascriptReady() {
        String flag = LocalPush.getLocalPushFlag(getIntent());
        if (!TextUtils.isEmpty(flag)) {
            CCNativeAPIProxy.logEvent("Open_Notification", "duration", flag);
        }
    }
}
