/*
 * Runs an update check for an activity and turns the result into an update dialog or, for manual
 * checks, a toast. The automatic and manual entry points both reject a null or finishing activity
 * and then differ only in the isManual flag they pass on. Manual checks tell the user when there
 * is no update, the version is unsupported or the check failed, and they bypass the per-version
 * skip flags. Automatic checks stay silent and honour the skip flags. The background result from
 * UpdateManager is posted to the activity's UI thread before any view work.
 */
package crash.liuyao.update;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

/**
 * 更新检查服务
 * 负责检查更新和显示更新提示
 */
public class UpdateService {
    
    private static final String TAG = "UpdateService";
    private static final String PREFS_NAME = "update_service_prefs";
    private static final String KEY_LAST_AUTO_CHECK = "last_auto_check";
    /**
     * 86,400,000 ms; the int product fits before it is stored as a long.
     */
    private static final long AUTO_CHECK_INTERVAL = 24 * 60 * 60 * 1000; // 24小时
    
    private final Context context;
    private final UpdateManager updateManager;
    private final DownloadManager downloadManager;
    private final SharedPreferences prefs;
    
    public UpdateService(Context context) {
        this.context = context.getApplicationContext();
        this.updateManager = new UpdateManager(this.context);
        this.downloadManager = new DownloadManager(this.context);
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * 自动检查更新
     * 不受时间间隔限制
     */
    public void autoCheckForUpdate(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "Activity is null or finishing, skip update check");
            return;
        }

        Log.d(TAG, "Auto checking for update (no time interval restriction)");
        // No timestamp is read or written on this path, so every call starts a network check.
        checkForUpdate(activity, false);
    }
    
    /**
     * 手动检查更新
     */
    public void manualCheckForUpdate(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            Log.w(TAG, "Activity is null or finishing, skip update check");
            return;
        }
        
        checkForUpdate(activity, true);
    }
    
    /**
     * 检查更新的核心逻辑
     */
    private void checkForUpdate(Activity activity, boolean isManual) {
        Log.d(TAG, "开始检查更新 - 手动: " + isManual);

        updateManager.checkForUpdate()
            .thenAccept(updateItem -> {
                // Checked on the background thread before posting. The posted task does not check
                // again, but UpdateDialog.showUpdate also skips a finishing activity.
                if (activity.isFinishing()) {
                    Log.w(TAG, "Activity finished before showing update");
                    return;
                }

                // 在主线程处理结果
                activity.runOnUiThread(() -> {
                    // An exception while showing the dialog is logged and goes no further.
                    try {
                        handleUpdateResult(activity, updateItem, isManual);
                    } catch (Exception e) {
                        Log.e(TAG, "Error handling update result", e);
                    }
                });
            })
            .exceptionally(throwable -> {
                // Runs if the check future or the thenAccept stage fails. checkForUpdate turns
                // caught exceptions into null, so a network failure usually reaches
                // handleUpdateResult as a null item instead.
                Log.e(TAG, "Failed to check for update", throwable);
                if (isManual && !activity.isFinishing()) {
                    activity.runOnUiThread(() -> {
                        Toast.makeText(activity, "检查更新失败，请检查网络连接", Toast.LENGTH_SHORT).show();
                    });
                }
                // Returning null completes the chain normally.
                return null;
            });
    }
    
    /**
     * 处理更新检查结果
     */
    private void handleUpdateResult(Activity activity, UpdateItem updateItem, boolean isManual) {
        if (updateItem == null) {
            Log.d(TAG, "No update available");
            if (isManual) {
                Toast.makeText(activity, "当前已是最新版本", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        // 检查版本兼容性
        if (!updateItem.isVersionSupported(updateManager.getCurrentVersionCode())) {
            // isVersionSupported receives the installed code. A rejected update is dropped
            // silently on automatic checks.
            Log.w(TAG, "Current version not supported for this update");
            if (isManual) {
                Toast.makeText(activity, "当前版本不支持此更新", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        // 检查是否应该显示更新
        if (!isManual && !updateManager.shouldShowUpdate(updateItem)) {
            // Manual checks skip this test, so the user can still get a version they skipped.
            // Forced updates pass it in any case.
            Log.d(TAG, "Update should not be shown (user skipped)");
            return;
        }
        
        Log.i(TAG, "Show update dialog for version: " + updateItem.getVersionName());
        
        // 显示更新对话框
        UpdateDialog.showUpdate(activity, updateItem, updateManager, new UpdateDialog.UpdateDialogListener() {
            @Override
            public void onUpdateStarted() {
                // Runs before the dialog starts its download or opens the web page, so old files
                // are cleared first.
                Log.d(TAG, "Update started");
                // 清理旧文件
                downloadManager.cleanOldUpdateFiles();
            }
            
            @Override
            public void onUpdateCancelled() {
                Log.d(TAG, "Update cancelled by user");
            }
            
            @Override
            public void onVersionSkipped() {
                Log.d(TAG, "Version skipped by user: " + updateItem.getVersionCode());
            }
        });
    }
    
    /**
     * 是否应该自动检查更新
     */
    private boolean shouldAutoCheck() {
        long lastCheck = prefs.getLong(KEY_LAST_AUTO_CHECK, 0);
        long currentTime = System.currentTimeMillis();
        
        // True when no time is stored (0) or more than a day has passed since the stored time.
        return lastCheck == 0 || (currentTime - lastCheck) > AUTO_CHECK_INTERVAL;
    }
    
    /**
     * 更新最后自动检查时间
     */
    private void updateLastAutoCheckTime() {
        prefs.edit().putLong(KEY_LAST_AUTO_CHECK, System.currentTimeMillis()).apply();
    }
    
    /**
     * 强制检查更新（忽略时间间隔）
     */
    public void forceCheckForUpdate(Activity activity) {
        Log.d(TAG, "Force checking for update");
        
        // 重置最后检查时间
        prefs.edit().putLong(KEY_LAST_AUTO_CHECK, 0).apply();
        
        // Zeroing the stored time makes shouldAutoCheck treat the next query as never checked. The
        // check that runs here is the manual one, with its toasts.
        manualCheckForUpdate(activity);
    }
    
    /**
     * 获取UpdateManager实例
     */
    public UpdateManager getUpdateManager() {
        // Callers get the same instance this service checks with, so skip flags written through it
        // affect later automatic checks.
        return updateManager;
    }
    
    /**
     * 获取DownloadManager实例
     */
    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
