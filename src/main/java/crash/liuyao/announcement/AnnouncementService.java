/*
 * Fetches announcements for the running app version through AnnouncementManager and shows them on
 * a given Activity one dialog at a time, highest priority first. checkAndShowAnnouncements first
 * passes three gates: the Activity must be live, a per-instance shown flag must be unset, and a
 * stored last-check time must allow a check. It then fetches asynchronously and moves to the UI
 * thread to sort and show the list. Each dialog's close callback records the user's choice
 * locally, reports it to the server and opens the next dialog, so the list is walked by chained
 * callbacks rather than a loop. The shown flag and the check time are updated only after a fetched
 * list has been handled without an exception.
 */
package crash.liuyao.announcement;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * 公告服务
 * 负责在应用启动时检查和显示公告
 */
public class AnnouncementService {

    private static final String TAG = "AnnouncementService";
    private static final String PREFS_NAME = "announcement_service_prefs";
    private static final String KEY_LAST_CHECK_TIME = "last_check_time";
    /**
     * Kept in the same preferences file as the check time and created on first use, so
     * AnnouncementManager gets the same ID across launches while this entry exists.
     */
    private static final String KEY_DEVICE_ID = "device_id";

    // 检查间隔（当前设置为0，意味着每次启动应用都会检查）
    private static final long CHECK_INTERVAL = 0L;

    /**
     * Holds the application context, so the service can outlive any single Activity without
     * keeping it referenced.
     */
    private final Context context;
    private final SharedPreferences prefs;
    private final AnnouncementManager announcementManager;
    /**
     * Lives only in memory on this instance. It is set after a fetched list has been handled on
     * the UI thread, and forceCheckAnnouncements clears it.
     */
    private boolean hasShownAnnouncementsInSession = false; // 防止单次应用会话内重复显示

    public AnnouncementService(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // 获取或创建设备ID
        String deviceId = getOrCreateDeviceId();
        // The device ID is resolved before the manager is built because the manager receives it
        // once, at construction.
        this.announcementManager = new AnnouncementManager(this.context, deviceId);
    }

    /**
     * 检查并显示公告
     * @param activity 当前活动
     */
    public void checkAndShowAnnouncements(Activity activity) {
        Log.d(TAG, "checkAndShowAnnouncements called");

        // The finishing state is checked here and again when the fetch completes, since the
        // Activity may finish while the request is in flight.
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "Activity is null or finishing, skip announcement check");
            return;
        }

        // 防止在单次应用会话内重复显示公告
        if (hasShownAnnouncementsInSession) {
            Log.d(TAG, "Skip announcement check - already shown in this session");
            return;
        }

        // 检查是否需要检查公告（距离上次检查是否超过检查间隔）
        if (!shouldCheckAnnouncements()) {
            Log.d(TAG, "Skip announcement check due to time interval");
            return;
        }

        Log.d(TAG, "Proceeding with announcement check...");
        String appVersion = getAppVersion();

        // The future may complete off the UI thread, so dialogs are posted through runOnUiThread.
        // A failed fetch ends in exceptionally and leaves the flag and check time unchanged, so
        // the next call tries again.
        announcementManager.getAnnouncements(appVersion)
                .thenAccept(announcements -> {
                    if (activity.isFinishing()) {
                        Log.w(TAG, "Activity finished before showing announcements");
                        return;
                    }

                    activity.runOnUiThread(() -> {
                        try {
                            // A null or empty list still counts as handled because
                            // showAnnouncements returns normally, so the check time and flag are
                            // updated. If showing throws, for example when sorting an unmodifiable
                            // list, the catch logs it and neither is updated.
                            showAnnouncements(activity, announcements);
                            updateLastCheckTime();
                            hasShownAnnouncementsInSession = true; // 标记已显示，防止重复
                        } catch (Exception e) {
                            Log.e(TAG, "Error showing announcements", e);
                        }
                    });
                })
                .exceptionally(throwable -> {
                    Log.e(TAG, "Failed to get announcements", throwable);
                    return null;
                });
    }

    /**
     * 显示公告列表
     */
    private void showAnnouncements(Activity activity, List<AnnouncementItem> announcements) {
        if (announcements == null || announcements.isEmpty()) {
            Log.d(TAG, "No announcements to show");
            return;
        }

        Log.i(TAG, "Found " + announcements.size() + " announcements to show");

        // 详细记录每个公告的信息
        for (int i = 0; i < announcements.size(); i++) {
            AnnouncementItem announcement = announcements.get(i);
            // The dismissed state is only logged here; this method filters nothing, so every
            // fetched item is queued for display.
            Log.d(TAG, "Announcement[" + i + "]: id=" + announcement.getId() +
                  ", title=" + announcement.getTitle() +
                  ", priority=" + announcement.getPriority() +
                  ", dismissed=" + announcementManager.hasAnnouncementDismissedByContent(
                      announcement.getTitle(), announcement.getContent()));
        }

        // 按优先级排序（数字越大优先级越高）
        announcements.sort((a1, a2) -> Integer.compare(a2.getPriority(), a1.getPriority()));

        // 显示第一个公告，其他公告会在用户关闭第一个后显示
        showNextAnnouncement(activity, announcements, 0);
    }

    /**
     * 显示下一个公告
     */
    private void showNextAnnouncement(Activity activity, List<AnnouncementItem> announcements, int index) {
        // Ends the callback chain. With three items, closing the dialog at index 2 calls this with
        // index 3, and nothing more is shown; a finishing Activity also stops the chain.
        if (activity.isFinishing() || index >= announcements.size()) {
            return;
        }

        AnnouncementItem announcement = announcements.get(index);
        Log.d(TAG, "Showing announcement[" + index + "]: id=" + announcement.getId() +
              ", title=" + announcement.getTitle());

        AnnouncementDialog.showAnnouncement(activity, announcement, new AnnouncementDialog.AnnouncementDialogListener() {
            @Override
            public void onClose(boolean dontShowAgain) {
                Log.d(TAG, "Announcement[" + index + "] closed - id=" + announcement.getId() +
                      ", dontShowAgain=" + dontShowAgain + ", title=" + announcement.getTitle());
                // Both callbacks map dontShowAgain the same way: true sends the dismiss action,
                // false sends the read action, and then the next index is shown.
                handleAnnouncementAction(announcement, dontShowAgain ? "dismiss" : "read");

                // 显示下一个公告
                Log.d(TAG, "Moving to next announcement: " + (index + 1) + "/" + announcements.size());
                showNextAnnouncement(activity, announcements, index + 1);
            }

            @Override
            public void onDismiss(boolean dontShowAgain) {
                Log.d(TAG, "Announcement[" + index + "] dismissed - id=" + announcement.getId() +
                      ", dontShowAgain=" + dontShowAgain + ", title=" + announcement.getTitle());
                handleAnnouncementAction(announcement, dontShowAgain ? "dismiss" : "read");

                // 显示下一个公告
                Log.d(TAG, "Moving to next announcement: " + (index + 1) + "/" + announcements.size());
                showNextAnnouncement(activity, announcements, index + 1);
            }
        });
    }

    /**
     * 处理公告操作
     */
    private void handleAnnouncementAction(AnnouncementItem announcement, String action) {
        Log.i(TAG, "处理公告操作 - ID: " + announcement.getId() +
              ", 标题: " + announcement.getTitle() +
              ", 操作: " + action);

        // 记录用户的选择和公告内容
        if ("dismiss".equals(action)) {
            Log.i(TAG, "用户选择不再提醒此公告");
            // 记录用户选择不再提醒的相关信息，包括公告内容
            announcementManager.saveAnnouncementDismissed(
                announcement.getId(),
                announcement.getTitle(),
                announcement.getContent()
            );
        } else {
            Log.i(TAG, "用户关闭公告但未选择不再提醒");
            // 记录用户已经看过的公告内容
            announcementManager.saveAnnouncementShown(
                announcement.getId(),
                announcement.getTitle(),
                announcement.getContent()
            );
        }

        // 向服务器报告用户操作
        CompletableFuture<Boolean> future;

        // The local record is saved before the network report, so the user's choice is kept even
        // when the report below fails.
        if ("dismiss".equals(action)) {
            future = announcementManager.dismissAnnouncement(announcement.getId());
        } else {
            future = announcementManager.markAsRead(announcement.getId());
        }

        // A failed report is only logged and is not retried here. A null Boolean result would fail
        // unboxing in the if and end in the exceptionally branch.
        future.thenAccept(success -> {
            if (success) {
                Log.d(TAG, "Successfully reported announcement action: " + action);
            } else {
                Log.w(TAG, "Failed to report announcement action: " + action);
            }
        }).exceptionally(throwable -> {
            Log.e(TAG, "Error reporting announcement action", throwable);
            return null;
        });
    }

    /**
     * 判断是否需要检查公告
     */
    private boolean shouldCheckAnnouncements() {
        long lastCheckTime = prefs.getLong(KEY_LAST_CHECK_TIME, 0L);
        long currentTime = System.currentTimeMillis();

        // With CHECK_INTERVAL at 0 this is true for any later time: a last check at 1000 ms and
        // now at 1500 ms gives 500 > 0. It is false only when the stored time equals or is ahead
        // of the clock. A stored 0 means never checked, or a forced check.
        return lastCheckTime == 0 || (currentTime - lastCheckTime) > CHECK_INTERVAL;
    }

    /**
     * 更新上次检查时间
     */
    private void updateLastCheckTime() {
        prefs.edit().putLong(KEY_LAST_CHECK_TIME, System.currentTimeMillis()).apply();
    }

    /**
     * 获取或创建设备ID
     */
    private String getOrCreateDeviceId() {
        String deviceId = prefs.getString(KEY_DEVICE_ID, null);
        if (deviceId == null) {
            // The ID joins the millisecond time and a random integer from 0 to 9999: time
            // 123456789 and random 0.4821 give android_123456789_4821.
            deviceId = generateDeviceId();
            prefs.edit().putString(KEY_DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    /**
     * 生成设备ID
     */
    private String generateDeviceId() {
        // 使用时间戳配合随机数生成设备ID
        return "android_" + System.currentTimeMillis() + "_" + (int)(Math.random() * 10000);
    }

    /**
     * 强制检查公告（忽略时间间隔限制）
     */
    public void forceCheckAnnouncements(Activity activity) {
        Log.d(TAG, "Force checking announcements");

        // 重置检查时间
        prefs.edit().putLong(KEY_LAST_CHECK_TIME, 0L).apply();
        // Resets both gates of checkAndShowAnnouncements, so the next call fetches regardless of
        // earlier checks; the Activity checks still apply.
        hasShownAnnouncementsInSession = false; // 重置会话标记

        checkAndShowAnnouncements(activity);
    }

    /**
     * 获取设备ID（用于调试）
     */
    public String getDeviceId() {
        return getOrCreateDeviceId();
    }

    /**
     * 获取应用版本
     */
    private String getAppVersion() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get app version", e);
            // This fallback version is what getAnnouncements receives when the package lookup
            // fails.
            return "1.0.0";
        }
    }

    /**
     * 清除所有不再提醒的设置（用于测试或开发调试）
     */
    public void clearAllDismissedAnnouncementsForTesting() {
        announcementManager.clearAllDismissedAnnouncements();
        Log.i(TAG, "已清除所有已关闭的公告记录（用于测试）");
    }

    /**
     * 获取不再提醒公告的调试信息
     */
    public String getDismissedAnnouncementsDebugInfo() {
        return announcementManager.getDismissedAnnouncementsDebugInfo();
    }
}
