/*
 * Builds and posts a re-engagement notification when the background work runs. The integer "Type"
 * in the work's input data picks the title, the body and a tag. doWork logs a "Show_Notification"
 * analytics event with the tag, wraps an intent to AppActivity that carries the tag as the
 * "local_push_flag" extra, posts the notification and reports it to NotificationHelper.
 * getLocalPushFlag is the reading side: given the launch intent, it recovers which message opened
 * the app.
 */
package main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import androidx.work.Worker;

import com.tormerio.app.framework.BaseApplication;
import com.timetoriseup.driftracing.R;

import h5adapter.CCNativeAPIProxy;
import h5adapter.notification.NotificationHelper;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.common.util.Logger;

import org.cocos2dx.javascript.AppActivity;

public class LocalPush extends Worker {

    @Override
    public Result doWork() {
        try {
            // A missing "Type" falls back to 1001, so work enqueued without input data shows the
            // ten-minute message.
            int type = getInputData().getInt("Type", 1001);
            StringBuilder title = new StringBuilder();
            StringBuilder subTitle = new StringBuilder();
            StringBuilder localFlag = new StringBuilder();
            Map<String, String> flurryMap = new HashMap<>();
            // Each known type fills the three builders and the analytics map with the same tag.
            // Any other value leaves them empty, so the notification has a blank title and text,
            // the event carries no "duration", and the extra is an empty string.
            switch (type) {
                case 1001:
                    title.append("Your fast time!");
                    subTitle.append("Now you can drive, drift and feel a racing sports car !");
                    flurryMap.put("duration", "ten_minutes");
                    localFlag.append("ten_minutes");
                    break;
                case 1002:
                    title.append("Collect coins now!");
                    subTitle.append("With the prizes you win, you can compete with a stronger car!");
                    flurryMap.put("duration", "one_hour");
                    localFlag.append("one_hour");
                    break;
                case 1003:
                    title.append("Pleasant experience!");
                    subTitle.append("Drifting fast and doing burnouts had never been so fun!");
                    flurryMap.put("duration", "eight_hours");
                    localFlag.append("eight_hours");
                    break;
                case 1004:
                    flurryMap.put("duration", "one_day");
                    title.append("The engine is roaring!");
                    subTitle.append("Drive your car to complete your challenge and task in order to be hero!");
                    localFlag.append("one_day");
                    break;
                case 1005:
                    flurryMap.put("duration", "two_days");
                    title.append("Be the best!");
                    subTitle.append("Be the best car driver in the world and become the king of the road!");
                    localFlag.append("two_days");
                    break;
                default:
                    break;
            }

            CCNativeAPIProxy.logEvent("Show_Notification", flurryMap);

            Context context = BaseApplication.getContext();
            Intent openAppIntent = new Intent(context, AppActivity.class);
            openAppIntent.putExtra("local_push_flag", localFlag.toString());
            // Request code 0 is shared by every run, so FLAG_UPDATE_CURRENT overwrites the extras
            // of an existing pending intent and a tap delivers the most recent tag.
            PendingIntent openAppPendingIntent = PendingIntent.getActivity(context, 0, openAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

            // The later setDefaults(5) in this chain replaces the DEFAULT_ALL value set earlier,
            // because the builder keeps a single defaults value.
            builder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker("It's basketball time!")
                    .setContentTitle(title.toString())
                    .setContentText(subTitle.toString())
                    .setDefaults(5)
                    .setContentIntent(openAppPendingIntent)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_image))
                    .setSubText("Enjoy it!");

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 20001 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(20001, builder.build());

            NotificationHelper.onNotificationShown(context, 1);


            Logger.debugTagged("LocalPush", "work executed" + System.currentTimeMillis() / 1000);

            return Result.SUCCESS;
        } catch (Exception error) {
            return Result.FAILURE;
        }
    }

    /**
     * Returns the tag written by doWork, or an empty string when the intent is null or its extra
     * is missing or empty, so callers never receive null.
     */
    public static String getLocalPushFlag(Intent intent) {
        if (intent != null) {
            String flag = intent.getStringExtra("local_push_flag");
            return TextUtils.isEmpty(flag) ? "" : flag;
        } else return "";
    }
}
