/*
 * Keeps the latest approval list for each scope and turns it into one system notification per
 * scope. A notification is cancelled instead when the app is in the foreground or the list is
 * empty. update stores and shows one scope, and refresh re-checks every stored scope after the
 * app's state changes. suspend cancels everything and drops the stored lists, while reset also
 * forgets each scope's notification id.
 */
package com.lorleno.android.notifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lorleno.android.R;
import com.lorleno.android.protocol.AppActions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * While the app is in the background, the host's pending "Allow" requests show as notifications,
 * one per workspace (scope); tapping one opens the app. In the foreground the ball shows them and
 * the notifications are cleared.
 */
public final class ApprovalNotifications {
    private static final String CHANNEL = "approvals";
    private static final int FIRST_ID = 4300;

    private record Request(List<AppActions.Action> approvals, String computer, String source) {}

    private final Context context;
    private final NotificationManager manager;
    private final Map<String, Request> requests = new HashMap<>();
    /**
     * Maps scope to notification id. Kept through suspend so a scope reuses its id, and emptied
     * only by reset.
     */
    private final Map<String, Integer> ids = new HashMap<>();

    public ApprovalNotifications(Context context) {
        this.context = context.getApplicationContext();
        manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Allow 请求", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("电脑上的应用等待你允许时提醒你");
        // Creating a channel that already exists keeps the user's settings for it, so every new
        // instance can make this call.
        manager.createNotificationChannel(channel);
    }

    public void update(String scope, List<AppActions.Action> approvals, String computerName, String sourceName) {
        // A copy is stored, so later changes to the caller's list don't alter what refresh shows.
        requests.put(scope, new Request(List.copyOf(approvals), computerName, sourceName));
        show(scope);
    }

    /** Shows again what is stored, or clears it now that the app is in the foreground. */
    public void refresh() {
        for (String scope : new ArrayList<>(requests.keySet())) show(scope);
    }

    /** The actions stopped: their requests are no longer valid. */
    public void suspend() {
        // Cancels each id handed out, shown or not; cancelling an id with nothing posted does
        // nothing.
        for (Integer id : ids.values()) manager.cancel(id);
        requests.clear();
    }

    /** The session ended. */
    public void reset() {
        suspend();
        ids.clear();
    }

    private void show(String scope) {
        Request request = requests.get(scope);
        // The id is taken before the checks so a cancel has one too. The size is read before the
        // entry goes in, so the first scope gets 4300 and the second 4301.
        int id = ids.computeIfAbsent(scope, ignored -> FIRST_ID + ids.size());
        if (request == null || request.approvals().isEmpty() || foreground()) {
            manager.cancel(id);
            return;
        }
        List<String> labels = new ArrayList<>();
        for (AppActions.Action action : request.approvals()) labels.add(action.approvalLabel());
        // With no source name the title names the computer. Labels A and B give the text "A · B".
        manager.notify(id, new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(request.source() == null || request.source().isEmpty()
                        ? "Allow request on " + request.computer() : request.source() + " is asking for approval")
                .setContentText(String.join(" · ", labels))
                .setContentIntent(openApp(context))
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build());
    }

    private static boolean foreground() {
        ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(state);
        // Lower importance numbers mean more visible, so only the foreground level passes. A
        // visible or foreground-service process still gets notifications.
        return state.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    public static PendingIntent openApp(Context context) {
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (open == null) open = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed request code makes every call return the same PendingIntent, updated in place.
        return PendingIntent.getActivity(context, 4201, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
