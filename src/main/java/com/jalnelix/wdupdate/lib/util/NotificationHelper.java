/*
 * Sets up the notification channel group and the low-importance channel used for download
 * notifications, and reports whether notifications can actually be shown. On Android 8.0 and
 * later, createNotificationChannels must run before anything is posted on that channel. On older
 * releases both private helpers only return their id. isNotificationEnabled checks the app-wide
 * switch first and then, on 8.0 and later, whether the user has turned this one channel off.
 */
package com.jalnelix.wdupdate.lib.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知工具类
 */
public class NotificationHelper {
    /**
     * 创建通知channel
     */
    public static void createNotificationChannels(@NonNull Context context) {
        final String channelGroupId = "com.jalnelix.wdupdate.lib";
        final String channelGroupName = "应用升级";

        createChannelGroup(context, channelGroupId, channelGroupName);
        // This channel id must match the id that isNotificationEnabled looks up, or that check
        // would never find the channel.
        createChannel(context, channelGroupId, "com.jalnelix.wdupdate.lib.download.observer.NotifyObserver",
                "升级包下载");

    }

    /**
     * 创建通知group
     *
     * @param context   上下文
     * @param groupId   通知group的id
     * @param groupName 通知group的名称
     * @return the channel groupId
     */
    private static String createChannelGroup(@NonNull Context context, String groupId, String groupName) {
        // Channel groups exist only from API 26; below that the id is returned without any system
        // call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final List<NotificationChannelGroup> groups = new ArrayList<>();
            groups.add(new NotificationChannelGroup(groupId, groupName));
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // Creating a group whose id already exists only updates its name, so repeated
                // calls are harmless.
                manager.createNotificationChannelGroups(groups);
            }
        }
        return groupId;
    }

    /**
     * 创建通知channel
     *
     * @param context     context
     * @param groupId     通知group的id
     * @param channelId   通知channel的id
     * @param channelName 通知channel的名称
     * @return the ChannelId
     */
    private static String createChannel(@NonNull Context context, @NonNull String groupId,
                                        @NonNull String channelId, @NonNull String channelName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel =
                    new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            channel.setBypassDnd(true);

            channel.setGroup(groupId);

            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                // If the channel already exists, the system keeps the user's settings, so the
                // badge, lockscreen and do-not-disturb settings above take effect only when the
                // channel is first created.
                manager.createNotificationChannel(channel);
            }
        }
        return channelId;
    }

    /**
     * 通知是否可用
     */
    public static boolean isNotificationEnabled(Context context) {
        if (context == null) {
            return false;
        }
        boolean enableNotification = NotificationManagerCompat.from(context).areNotificationsEnabled();

        // The flag starts as "1" when notifications are allowed app-wide, and it is cleared below
        // if the download channel is blocked.
        String flag = enableNotification ? "1" : "0";
        if (!enableNotification) {
            // When the app-wide switch is off the flag is "0" here, so this always returns false.
            return "1".equals(flag);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel = manager.getNotificationChannel("com.jalnelix.wdupdate.lib.download.observer.NotifyObserver");
                // A channel whose importance the user set to none counts as blocked even though
                // app notifications are on; a missing channel leaves the flag at "1".
                if (channel != null && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
                    flag = "0";
                }
            }
        }
        return "1".equals(flag);
    }


}
