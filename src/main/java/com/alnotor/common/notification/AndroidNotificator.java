/*
 * Schedules local notifications with AlarmManager and shows them when the alarm fires.
 * ShowNotification uses the current Unity activity to build a broadcast intent aimed at this
 * receiver carrying the id, title and content, then sets a one-time, daily or weekly RTC_WAKEUP
 * alarm for it. When the alarm goes off, onReceive rebuilds a notification from those extras and
 * posts it under the same id, and tapping it opens the Unity proxy activity. The static id list
 * records the ids scheduled in this process so ClearAllNotification can cancel their posted
 * notifications.
 */
package com.alnotor.common.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AndroidNotificator extends BroadcastReceiver {
    
    /**
     * Lasts only as long as the process, so ids scheduled before a restart are not in it.
     */
    private static List<Integer> m_NotificationIds = new ArrayList<Integer>();

    /**
     * 创建定时本地推送
     *
     * @param id 本地推送对应的编号。（该参数的主要用途是，
     *           如果id相同，当有不同的推送请求的时候，
     *           旧的推送会被新的推送取代）
     * @param pTitle 推送的标题
     * @param pContent 推送的内容
     * @param pDelaySecond 推送的延迟时间（秒）
     * @param pIsDailyLoop 是否每天推送
     * @param pIsWeeklyLoop 是否每周推送
     */
    public static void ShowNotification(int id, String pTitle, String pContent, int pDelaySecond, boolean pIsDailyLoop, boolean pIsWeeklyLoop) throws IllegalArgumentException {

        // Negative delays are rejected before any Android service is touched; a delay of zero
        // fires right away.
        if (pDelaySecond < 0) {
            throw new IllegalArgumentException("The param: pDelaySecond < 0");
        }

        try {
            Activity curActivity = UnityPlayer.currentActivity;

            Intent notificationIntent = new Intent("UNITY_NOTIFICATOR");
            // The explicit component means the broadcast is delivered only to this receiver class
            // in the named package.
            notificationIntent.setComponent(new ComponentName( "com.norlanex.pianocat", "com.alnotor.common.notification.AndroidNotificator"));
            notificationIntent.putExtra("nid", id);
            notificationIntent.putExtra("title", pTitle);
            notificationIntent.putExtra("content", pContent);

            // The id doubles as the request code. With FLAG_UPDATE_CURRENT, a second call with the
            // same id reuses the PendingIntent with the new extras, and AlarmManager replaces the
            // earlier alarm for it.
            PendingIntent pi = PendingIntent.getBroadcast(curActivity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager)curActivity.getSystemService(Context.ALARM_SERVICE);
            Calendar calendar = Calendar.getInstance();

            // A delay of 90, for example, puts the first alarm 90 seconds from now in wall-clock
            // time.
            calendar.add(Calendar.SECOND, pDelaySecond);
            long alarmTime = calendar.getTimeInMillis();
            // If both loop flags are set, the daily branch wins. The weekly interval is 7 ×
            // 86,400,000 = 604,800,000 ms.
            if(pIsDailyLoop)
            {
                am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY, pi);
                Log.d("ShowNotification", "notificationId = "+id +",content is "+pContent + "delay = " + pDelaySecond + ", pIsDailyLoop");
            }
            else if(pIsWeeklyLoop)
            {
                am.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime, AlarmManager.INTERVAL_DAY * 7, pi);
                Log.d("ShowNotification", "notificationId = "+id +",content is "+pContent + "delay = " + pDelaySecond + ", pIsWeeklyLoop");
            }
            else {
                am.set(AlarmManager.RTC_WAKEUP, alarmTime, pi);
                Log.d("ShowNotification", "notificationId = "+id +",content is "+pContent + "delay = " + pDelaySecond + ", once");
            }

            addNotificationId(id);
        }
        catch (Exception e)
        {
            // Failures here, including a null current activity, are printed and not rethrown; only
            // the negative-delay check throws to the caller.
            e.printStackTrace();
        }
    }

    private static void addNotificationId(Integer id)
    {
        if(!m_NotificationIds.contains(id))
        {
            m_NotificationIds.add(id);
        }
    }

    /**
     * 清除所有的推送
     */
    public static void ClearAllNotification() {
        // cancel removes notifications already posted under each recorded id. The alarms set in
        // ShowNotification are left as they are.
        NotificationManager nManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        for(Integer id:m_NotificationIds)
        {
            nManager.cancel(id);
        }
        m_NotificationIds.clear();
    }

    /**
     * 清除对应的推送
     */
    public static void ClearNotification(int id)
    {
        // Cancels any posted notification with this id, whether or not it is in the recorded list,
        // and leaves the list unchanged.
        NotificationManager nManager = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(id);
    }
    
    @Override
    public void onReceive(Context pContext, Intent pIntent)
    {
        Class unityActivity;
        try {
            // Without this class the tap intent cannot be built, so nothing is posted if it fails
            // to load.
            unityActivity = pContext.getClassLoader().loadClass("com.unity3d.player.UnityPlayerProxyActivity");
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }

        PackageManager pm = pContext.getPackageManager();
        try {
            pm.getApplicationInfo(pContext.getPackageName(), PackageManager.GET_META_DATA);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return;
        }

        Bundle bundle = pIntent.getExtras();
        if (bundle != null)
        {
            // nid is the id that ShowNotification put in. It serves as both request code and
            // notification id, so a later alarm with the same id replaces the one already shown.
            int notificationId = (int)bundle.get("nid");
            Log.d("onReceive", "-------------onReceive notificationId = "+notificationId);

            // Intent to open app from background
            PendingIntent contentIntent = PendingIntent.getActivity(pContext, notificationId, new Intent(pContext, unityActivity), 0);

            // The icon is looked up by name at run time; getIdentifier returns 0 when no such
            // resource exists.
            int appIconId = pContext.getResources().getIdentifier("app_icon", "mipmap", pContext.getPackageName());

            // Create Notification
            Notification.Builder builder = new Notification.Builder(pContext);

            builder.setAutoCancel(true)
                    .setContentTitle((String) bundle.get("title"))
                    .setContentText((String) bundle.get("content"))
                    .setContentIntent(contentIntent)
                    .setSmallIcon(appIconId)
                    .setWhen(System.currentTimeMillis())
                    .setOngoing(false);

            NotificationManager nm =  (NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // From Android 8 on, a notification needs a channel. Creating a channel whose id
            // already exists does not add a second one, so repeating this on every alarm changes
            // nothing.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                String channelID = "222";

                String channelName = "channel_name";
                Log.d("Build.VERSION.SDK_INT",""+Build.VERSION.SDK_INT);
                NotificationChannel channel = new NotificationChannel(channelID,channelName, NotificationManager.IMPORTANCE_DEFAULT);
                nm.createNotificationChannel(channel);
                builder.setChannelId(channelID);
            }
            Notification n = builder.getNotification();
            nm.notify(notificationId, n);
        }
    }
}
