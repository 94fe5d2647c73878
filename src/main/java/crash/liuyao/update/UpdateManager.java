/*
 * Checks a backend for a newer build and keeps per-version skip flags and the last check time in a
 * private preferences file. checkForUpdate runs in the background: it reads the installed version
 * code, sends a GET with that code to the configured server and parses the JSON reply into an
 * UpdateItem. Every caught exception on that path ends as a null result, not as a failed future.
 * shouldShowUpdate and skipVersion share the skip_version_ keys. saveLastCheckTime,
 * getLastCheckTime and shouldCheckUpdate share the last_check_time key.
 */
package crash.liuyao.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

/**
 * 应用更新管理器
 * 负责检查更新、记录跳过的版本和检查时间
 */
public class UpdateManager {
    
    private static final String TAG = "UpdateManager";
    private static final String PREFS_NAME = "update_prefs";
    
    private final Context context;
    private final SharedPreferences prefs;
    
    public UpdateManager(Context context) {
        // Keeping the application context means the manager holds no reference to the caller's
        // activity.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * 检查更新（异步）
     */
    public CompletableFuture<UpdateItem> checkForUpdate() {
        // supplyAsync without an executor runs on the common ForkJoinPool. A null result stands
        // for no update, no configured server, a failed request or an unreadable reply alike.
        return CompletableFuture.supplyAsync(() -> {
            try {
                long currentVersionCode = getCurrentVersionCode();

                // 尝试获取远程更新信息（如果backend不可用，将返回null）
                String updateJson = fetchUpdateFromServer(currentVersionCode);
                if (updateJson != null) {
                    return parseUpdateResponse(updateJson);
                }
            } catch (Exception e) {
                Log.e(TAG, "检查更新失败", e);
            }
            return null;
        });
    }
    
    /**
     * 从服务器获取更新信息
     */
    private String fetchUpdateFromServer(long currentVersionCode) {
        try {
            // 从后端配置获取服务器地址
            String serverUrl = context.getSharedPreferences("liuyao_backend_config", Context.MODE_PRIVATE)
                .getString("server_url", "http://your-server.com:8080");

            // 如果服务器地址还是默认值，视为不可用
            if (serverUrl == null || serverUrl.contains("your-server.com")) {
                Log.w(TAG, "Backend URL not properly configured: " + serverUrl);
                return null;
            }

            // The query carries the installed version code. For example, code 42 becomes
            // ...?currentVersionCode=42 appended directly to the stored server_url.
            String apiUrl = serverUrl + "/client/app-update/check?currentVersionCode=" + currentVersionCode;
            
            URL url = new URL(apiUrl);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000); // 连接超时5秒
                connection.setReadTimeout(10000);   // 读取超时10秒
                connection.setRequestProperty("Accept", "application/json");
                
                // getResponseCode sends the request. Any status other than 200 is logged and falls
                // through to return null.
                int responseCode = connection.getResponseCode();
                
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                    StringBuilder response = new StringBuilder();
                    String line;
                    // readLine drops the line breaks, so a multi-line body is joined into one
                    // string before JSON parsing.
                    while ((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    reader.close();

                    Log.d(TAG, "获取更新信息成功");
                    return response.toString();
                } else {
                    Log.w(TAG, "服务器返回错误代码: " + responseCode);
                }
            } catch (Exception e) {
                Log.w(TAG, "连接服务器失败", e);
                // 不抛出异常
            } finally {
                // The connection is released on every exit from the inner try, including the
                // successful return.
                if (connection != null) {
                    connection.disconnect();
                }
            }
            
            return null;
        } catch (Exception e) {
            // The outer catch covers URL construction, for example a malformed server_url, because
            // the inner try starts after it.
            Log.w(TAG, "连接服务器失败", e);
            return null;
        }
    }
    
    /**
     * 解析更新响应数据
     */
    private UpdateItem parseUpdateResponse(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);

            Log.d(TAG, "解析更新响应: " + response);

            // 检查是否是标准ApiResponse格式 (code字段)
            if (jsonResponse.has("code")) {
                // If code is present but not an int, optInt yields -1, which is treated as a
                // failure like any value other than 200.
                int code = jsonResponse.optInt("code", -1);
                if (code != 200) {
                    Log.w(TAG, "服务器响应失败: code=" + code + ", message=" + jsonResponse.optString("message"));
                    return null;
                }

                // 检查data字段
                JSONObject data = jsonResponse.optJSONObject("data");
                if (data == null) {
                    Log.d(TAG, "没有可用更新 (data为null)");
                    return null;
                }

                // 数据格式正确，继续处理
                Log.d(TAG, "解析标准ApiResponse格式成功");
            }
            // 兼容旧的success字段格式
            else if (jsonResponse.has("success")) {
                if (!jsonResponse.optBoolean("success", false)) {
                    Log.w(TAG, "服务器响应失败: " + jsonResponse.optString("message"));
                    return null;
                }

                // 检查data字段
                JSONObject data = jsonResponse.optJSONObject("data");
                if (data == null) {
                    Log.d(TAG, "没有可用更新");
                    return null;
                }

                // 数据格式正确，继续处理
                Log.d(TAG, "解析success格式成功");
            } else {
                Log.w(TAG, "未知的响应格式: " + response);
                return null;
            }
            
            // Both accepted formats carry the update under data. id, versionName, versionCode,
            // title, description and downloadUrl are required, so a missing one throws into the
            // catch below. The other fields default to direct download true, forced false, size 0,
            // an empty md5, status 1, and a null minimum version when that key is absent.
            JSONObject data = jsonResponse.optJSONObject("data");
            if (data == null) {
                Log.d(TAG, "没有可用更新");
                return null;
            }
            
            // 构建更新对象
            UpdateItem updateItem = new UpdateItem(
                data.getLong("id"),
                data.getString("versionName"),
                data.getLong("versionCode"),
                data.getString("title"),
                data.getString("description"),
                data.getString("downloadUrl"),
                data.optBoolean("isDirectDownload", true),
                data.optBoolean("isForceUpdate", false),
                data.optLong("fileSize", 0),
                data.optString("fileMd5", ""),
                data.has("minSupportVersion") ? data.getLong("minSupportVersion") : null,
                data.optInt("status", 1),
                data.optString("releaseTime", "")
            );
            
            Log.i(TAG, "发现更新: " + updateItem.getVersionName());
            return updateItem;
            
        } catch (Exception e) {
            // Any JSON error, including a missing required field, is logged and reported as no
            // update.
            Log.e(TAG, "解析更新数据失败", e);
            return null;
        }
    }
    
    /**
     * 获取当前应用版本代码
     */
    public long getCurrentVersionCode() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            // The int versionCode field is widened to long. This value is sent to the server and
            // compared against skip flags and minimum versions.
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get app version code", e);
            // If the package cannot be found, 1 is used as the installed code.
            return 1;
        }
    }
    
    /**
     * 获取当前应用版本名称
     */
    public String getCurrentVersionName() {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to get app version name", e);
            return "1.0.0";
        }
    }
    
    /**
     * 检查是否需要显示更新
     */
    public boolean shouldShowUpdate(UpdateItem updateItem) {
        if (updateItem == null) {
            return false;
        }
        
        // 强制更新总是显示
        if (updateItem.isForceUpdate()) {
            // Forced updates ignore skip flags, so a skipped forced version is still shown.
            return true;
        }
        
        // 检查是否已跳过此版本
        String skipVersionKey = "skip_version_" + updateItem.getVersionCode();
        // Keys are per version code; for example, code 42 reads skip_version_42. A code that was
        // never skipped defaults to false, so the update is shown.
        return !prefs.getBoolean(skipVersionKey, false);
    }
    
    /**
     * 跳过此版本
     */
    public void skipVersion(long versionCode) {
        String skipVersionKey = "skip_version_" + versionCode;
        // apply writes to disk asynchronously, but the in-memory preferences see the flag at once.
        prefs.edit().putBoolean(skipVersionKey, true).apply();
    }
    
    /**
     * 保存最后检查时间
     */
    public void saveLastCheckTime() {
        prefs.edit().putLong("last_check_time", System.currentTimeMillis()).apply();
    }
    
    /**
     * 获取最后检查时间
     */
    public long getLastCheckTime() {
        // A value of 0 means no check has been recorded yet.
        return prefs.getLong("last_check_time", 0);
    }
    
    /**
     * 是否应该检查更新（避免频繁检查）
     */
    public boolean shouldCheckUpdate() {
        long lastCheck = getLastCheckTime();
        long currentTime = System.currentTimeMillis();
        // 24*60*60*1000 = 86,400,000 ms, which fits in int before it is widened to long.
        long checkInterval = 24 * 60 * 60 * 1000; // 24小时
        
        // For example, a last check at 1,000,000 and a current time of 87,400,001 give a gap of
        // 86,400,001, which exceeds 86,400,000, so the result is true. A clock set backwards gives
        // a negative gap and returns false.
        return lastCheck == 0 || (currentTime - lastCheck) > checkInterval;
    }
}
