/*
 * Fetches announcements from a backend over HTTP, drops those whose title-and-content hash the
 * user has dismissed, and reports read or dismiss actions back to the server. Network work runs
 * inside CompletableFuture.supplyAsync, while dismissal state lives in a private SharedPreferences
 * file as one comma-joined string of hashes. parseAnnouncements reads that string,
 * saveAnnouncementDismissed rewrites it, and clearAllDismissedAnnouncements removes it. A
 * dismissal has to be saved before a fetch for that fetch to filter it out. dismissAnnouncement
 * only informs the server and does not touch the local hash list.
 */
package crash.liuyao.announcement;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import crash.liuyao.config.AIConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器公告管理器
 * 负责从服务器获取公告并管理公告状态
 */
public class AnnouncementManager {
    
    private static final String TAG = "AnnouncementManager";
    /**
     * Names the private preferences file that holds both the dismissed hash list and the per-hash
     * last-shown timestamps.
     */
    private static final String PREFS_NAME = "announcement_prefs";
    
    // 是否允许通过forceShow字段强制显示已关闭的公告
    private static final boolean ALLOW_FORCE_SHOW_OVERRIDE = true;
    
    /**
     * The application context is kept instead of the context passed in, so a long-lived manager
     * does not hold on to an Activity.
     */
    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Sent as a query parameter when fetching and as the JSON body field when marking an
     * announcement.
     */
    private final String deviceId;
    
    public AnnouncementManager(Context context, String deviceId) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.deviceId = deviceId;
        
        // 强制输出日志确保能看到启动信息
        Log.i(TAG, "🚀 AnnouncementManager初始化完成");
        Log.i(TAG, "🚀 SharedPreferences文件: " + PREFS_NAME);
        // The saved list is read and parsed here only for logging; nothing is cached, and every
        // later method reads the preferences again.
        String savedHashes = prefs.getString("dismissed_announcement_hashes", "");
        Log.i(TAG, "🚀 启动时已保存的哈希: [" + savedHashes + "]");
        Set<String> hashes = getDismissedAnnouncementHashes();
        Log.i(TAG, "🚀 解析后的哈希数量: " + hashes.size());
    }
    
    /**
     * 获取服务器公告列表
     * @param appVersion 应用版本号
     * @return CompletableFuture<List<AnnouncementItem>>
     */
    public CompletableFuture<List<AnnouncementItem>> getAnnouncements(String appVersion) {
        Log.d(TAG, "getAnnouncements called - appVersion: " + appVersion);
        // supplyAsync without an executor runs on the common fork-join pool, and failures caught
        // as exceptions end in an empty list rather than a future that completes exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            Log.d(TAG, "CompletableFuture executing in background thread");
            try {
                String response = fetchAnnouncementsFromServer(appVersion);
                // A null response covers an unconfigured URL, a non-200 status and a connection
                // failure alike, and all of them fall through to the empty list.
                if (response != null) {
                    List<AnnouncementItem> result = parseAnnouncements(response);
                    Log.d(TAG, "getAnnouncements returning " + result.size() + " announcements");
                    return result;
                }
            } catch (Exception e) {
                Log.e(TAG, "获取公告失败", e);
            }
            Log.d(TAG, "getAnnouncements returning empty list");
            return new ArrayList<>();
        });
    }
    
    /**
     * 从服务器获取公告
     */
    private String fetchAnnouncementsFromServer(String appVersion) {
        HttpURLConnection connection = null;
        try {
            // 从后端配置中读取服务器URL
            SharedPreferences configPrefs = context.getSharedPreferences("liuyao_backend_config", Context.MODE_PRIVATE);
            // This URL comes from a separate preferences file; the default contains
            // "your-server.com", so an unset value is rejected by the check below.
            String baseUrl = configPrefs.getString("server_url", "http://your-server.com:8080");
            
            // An unconfigured URL returns null before any network access is attempted.
            if (baseUrl == null || baseUrl.contains("your-server.com")) {
                Log.w(TAG, "Backend URL not properly configured: " + baseUrl);
                return null;
            }
            // appVersion is appended only when it is non-null, while deviceId is inserted into the
            // query as it stands.
            String urlStr = baseUrl + "/client/announcements?deviceId=" + deviceId + 
                (appVersion != null ? "&appVersion=" + appVersion : "");
            
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // A timeout makes the request throw, and the catch below turns that into a null
            // result.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            
            // This call sends the request and blocks until the status line arrives.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // readLine strips the line breaks, so the lines are joined with no separator,
                // which leaves JSON content intact.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                Log.d(TAG, "获取公告成功");
                return response.toString();
            } else {
                Log.w(TAG, "服务器返回错误代码: " + responseCode);
            }
        } catch (Exception e) {
            Log.w(TAG, "连接服务器失败", e);
        } finally {
            // Runs on every exit path, including the early returns inside the try block.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
    
    /**
     * 解析服务器返回的公告数据
     */
    private List<AnnouncementItem> parseAnnouncements(String response) {
        List<AnnouncementItem> announcements = new ArrayList<>();
        
        try {
            JSONObject json = new JSONObject(response);
            Log.d(TAG, "解析公告响应: " + response);
            
            // 检查是否有标准ApiResponse格式
            if (json.has("code")) {
                // 标准ApiResponse格式: {"code": 200, "data": [...]}
                int code = json.optInt("code", -1);
                // The "code" key is checked before "success"; a code missing or not an integer
                // reads as -1, and any value other than 200 yields an empty list.
                if (code != 200) {
                    Log.w(TAG, "服务器响应失败: code=" + code + ", message=" + json.optString("message"));
                    return announcements;
                }
                
                // optJSONArray returns null both when "data" is absent and when it is not an
                // array.
                JSONArray dataArray = json.optJSONArray("data");
                if (dataArray == null) {
                    Log.d(TAG, "没有可用公告 (data为null)");
                    return announcements;
                }
                
                Log.d(TAG, "解析标准ApiResponse格式成功，公告数量: " + dataArray.length());
            } else if (json.has("success")) {
                // 旧格式兼容: {"success": true, "data": [...]}
                if (!json.optBoolean("success", false)) {
                    // This is the older response shape, and a "success" that is false or missing
                    // ends parsing with an empty list.
                    Log.w(TAG, "服务器响应失败: " + json.optString("message"));
                    return announcements;
                }
                
                JSONArray dataArray = json.optJSONArray("data");
                if (dataArray == null) {
                    Log.d(TAG, "没有可用公告");
                    return announcements;
                }
                
                Log.d(TAG, "解析success格式成功，公告数量: " + dataArray.length());
            } else {
                // A response with neither key is logged and ignored.
                Log.w(TAG, "未知的响应格式: " + response);
                return announcements;
            }
            
            // The branches above only validate the response, so the array is read again here for
            // the shared loop that follows.
            JSONArray dataArray = json.optJSONArray("data");
            if (dataArray == null) {
                return announcements;
            }
            
            // 获取本地存储的已关闭公告哈希列表
            Set<String> dismissedHashes = getDismissedAnnouncementHashes();
            // The dismissed set is read once per parse and used for every item.
            Log.i(TAG, "开始解析公告，已关闭公告数量: " + dismissedHashes.size());
            
            // 详细记录已关闭的哈希列表
            for (String hash : dismissedHashes) {
                Log.d(TAG, "已关闭的公告哈希: " + hash);
            }
            
            for (int i = 0; i < dataArray.length(); i++) {
                // getJSONObject, getString and later getLong throw when a field is missing, and
                // the outer catch then returns only the items collected before the faulty one.
                JSONObject item = dataArray.getJSONObject(i);
                
                String title = item.getString("title");
                String content = item.getString("content");
                boolean forceShow = item.optBoolean("forceShow", false);
                // The key depends on title and content only, so the same text under a new id stays
                // hidden, while edited text shows again.
                String contentHash = generateContentHash(title, content);
                
                Log.i(TAG, "检查公告 [" + i + "] - 标题: " + title + ", 强制显示: " + forceShow + ", 哈希: " + contentHash);
                
                // 检查是否已关闭
                boolean shouldSkip = dismissedHashes.contains(contentHash) && 
                                   !(ALLOW_FORCE_SHOW_OVERRIDE && forceShow);
                
                // For example, a dismissed hash with forceShow true is shown, a dismissed hash
                // with forceShow false is skipped, and a hash that was never dismissed is shown
                // whatever forceShow holds.
                if (shouldSkip) {
                    Log.w(TAG, "⚠️ 跳过已关闭的公告: contentHash=" + contentHash + ", title=" + title);
                    continue;
                } else {
                    if (forceShow && dismissedHashes.contains(contentHash)) {
                        Log.i(TAG, "✅ 强制显示已关闭的公告（每次启动都显示）: contentHash=" + contentHash + ", title=" + title);
                    } else {
                        Log.i(TAG, "✅ 允许显示公告: contentHash=" + contentHash + ", title=" + title);
                    }
                }
                
                // The id is required, while type defaults to "INFO", priority to 0 and canClose to
                // true.
                AnnouncementItem announcement = new AnnouncementItem(
                    item.getLong("id"),
                    title,
                    content,
                    item.optString("type", "INFO"),
                    item.optInt("priority", 0),
                    item.optBoolean("canClose", true),
                    forceShow
                );
                
                announcements.add(announcement);
            }
            
            Log.i(TAG, "解析公告成功: " + announcements.size() + "条（已过滤关闭的公告）");
            
        } catch (Exception e) {
            Log.e(TAG, "解析公告数据失败", e);
        }
        
        // The list may be empty or partial, but it is never null.
        return announcements;
    }
    
    /**
     * 标记公告已读
     */
    public CompletableFuture<Boolean> markAsRead(long announcementId) {
        // Any exception from the request becomes false, so callers see a single success flag.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return markAnnouncementOnServer(announcementId, "read");
            } catch (Exception e) {
                Log.e(TAG, "标记已读失败", e);
                return false;
            }
        });
    }
    
    /**
     * 关闭公告
     */
    public CompletableFuture<Boolean> dismissAnnouncement(long announcementId) {
        // This only tells the server; hiding the announcement locally also needs
        // saveAnnouncementDismissed.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return markAnnouncementOnServer(announcementId, "dismiss");
            } catch (Exception e) {
                Log.e(TAG, "关闭公告失败", e);
                return false;
            }
        });
    }
    
    /**
     * 在服务器上标记公告
     */
    private boolean markAnnouncementOnServer(long announcementId, String action) {
        HttpURLConnection connection = null;
        try {
            // Unlike the fetch, this URL comes from AIConfig rather than the
            // "liuyao_backend_config" preferences.
            String baseUrl = AIConfig.getBackendUrl(context);
            
            if (baseUrl == null || baseUrl.contains("your-server.com") || baseUrl.contains("localhost") || baseUrl.contains("127.0.0.1")) {
                Log.w(TAG, "Backend URL not properly configured: " + baseUrl);
                return false;
            }
            // The action ("read" or "dismiss") becomes the last path segment after the
            // announcement id.
            String urlStr = baseUrl + "/client/announcements/" + announcementId + "/" + action;
            
            URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // Output must be enabled before getOutputStream can send the JSON body.
            connection.setDoOutput(true);
            
            JSONObject requestData = new JSONObject();
            requestData.put("deviceId", deviceId);
            
            OutputStream os = connection.getOutputStream();
            os.write(requestData.toString().getBytes("UTF-8"));
            os.close();
            
            int responseCode = connection.getResponseCode();
            // Only status 200 counts as success, so any other status, 201 and 204 included,
            // returns false.
            boolean success = responseCode == HttpURLConnection.HTTP_OK;
            
            if (success) {
                Log.d(TAG, "标记公告成功: " + action + ", id=" + announcementId);
            } else {
                Log.w(TAG, "标记公告失败: " + responseCode);
            }
            
            return success;
            
        } catch (Exception e) {
            Log.e(TAG, "标记公告请求失败", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    
    /**
     * 检查是否应该显示公告
     * @return 始终返回true
     */
    public boolean shouldShowAnnouncements() {
        // 每次都显示，但具体公告通过哈希值控制
        return true;
    }
    
    /**
     * 生成公告内容的哈希值，用于标识公告
     */
    private String generateContentHash(String title, String content) {
        try {
            // For example, title "A" and content "B" are hashed as the string "A|B".
            String combined = title + "|" + content;
            
            // 调试日志：显示生成哈希的输入数据
            Log.i(TAG, "🔒 生成哈希 - 标题: [" + title + "]");
            Log.i(TAG, "🔒 生成哈希 - 内容: [" + content + "]");
            Log.i(TAG, "🔒 生成哈希 - 组合字符串: [" + combined + "]");
            
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(combined.getBytes("UTF-8"));
            StringBuilder hexString = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0–255, and the leading zero keeps
                // two characters per byte, so an MD5 result is always 32 hex characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(hex);
            }
            String result = hexString.toString();
            
            // 调试日志：显示生成的哈希结果
            Log.i(TAG, "🔒 生成的MD5哈希: [" + result + "]");
            
            return result;
        } catch (Exception e) {
            Log.e(TAG, "生成内容哈希失败", e);
            // 如果MD5失败，使用简单的hashCode作为后备
            String fallback = String.valueOf(Math.abs((title + "|" + content).hashCode()));
            Log.w(TAG, "使用后备哈希: " + fallback);
            return fallback;
        }
    }
    
    /**
     * 保存公告已显示标记（基于内容哈希）
     */
    public void saveAnnouncementShown(long announcementId, String title, String content) {
        // One key per content hash stores the time it was last shown, and hasAnnouncementShown
        // reads it back.
        String contentHash = generateContentHash(title, content);
        prefs.edit().putLong("last_shown_hash_" + contentHash, System.currentTimeMillis()).apply();
        Log.d(TAG, "保存公告已显示状态: contentHash=" + contentHash);
    }
    
    /**
     * 保存公告已关闭标记（基于内容哈希，避免重复显示相同内容）
     */
    public void saveAnnouncementDismissed(long announcementId, String title, String content) {
        String contentHash = generateContentHash(title, content);
        // The full set is read, extended and written back as a whole; adding a hash already
        // present leaves the set unchanged.
        Set<String> dismissedHashes = getDismissedAnnouncementHashes();
        
        Log.i(TAG, "💾 开始保存公告不再提醒状态");
        Log.i(TAG, "💾 公告ID: " + announcementId + ", 标题: [" + title + "]");
        Log.i(TAG, "💾 生成的新哈希: [" + contentHash + "]");
        Log.i(TAG, "💾 保存前已关闭哈希数量: " + dismissedHashes.size());
        
        dismissedHashes.add(contentHash);
        
        // 将Set<String>转换为逗号分隔的字符串存储
        StringBuilder sb = new StringBuilder();
        // HashSet has no fixed order, so the stored order can change between saves, which does not
        // matter for membership checks.
        for (String hash : dismissedHashes) {
            if (sb.length() > 0) sb.append(",");
            sb.append(hash);
        }
        String hashesString = sb.toString();
        
        Log.i(TAG, "💾 即将保存的哈希字符串: [" + hashesString + "]");
        
        // apply updates the in-memory preferences at once and writes to disk later, so the check
        // below reads the new value straight away.
        prefs.edit().putString("dismissed_announcement_hashes", hashesString).apply();
        
        Log.i(TAG, "💾 SharedPreferences保存完成");
        
        // 验证保存是否成功
        Set<String> verifyHashes = getDismissedAnnouncementHashes();
        Log.i(TAG, "💾 验证保存结果 - 重新读取到的哈希数量: " + verifyHashes.size());
        if (verifyHashes.contains(contentHash)) {
            Log.i(TAG, "✅ 验证成功：哈希已正确保存到本地存储");
        } else {
            Log.e(TAG, "❌ 验证失败：哈希保存异常！");
        }
    }
    
    /**
     * 获取已关闭的公告哈希列表
     */
    private Set<String> getDismissedAnnouncementHashes() {
        Set<String> hashes = new HashSet<>();
        // A missing key yields "", which skips the split and leaves the set empty.
        String hashesStr = prefs.getString("dismissed_announcement_hashes", "");
        
        Log.i(TAG, "🔍 读取已关闭哈希字符串: [" + hashesStr + "]");
        
        if (!hashesStr.isEmpty()) {
            // MD5 hex and the decimal fallback never contain commas, so splitting on "," recovers
            // each hash.
            String[] hashArray = hashesStr.split(",");
            Log.i(TAG, "🔍 拆分出哈希数组长度: " + hashArray.length);
            
            for (int i = 0; i < hashArray.length; i++) {
                String hash = hashArray[i];
                // Blank pieces are ignored and the others trimmed, so "ab, ,cd" gives {ab, cd}.
                if (!hash.trim().isEmpty()) {
                    String trimmedHash = hash.trim();
                    hashes.add(trimmedHash);
                    Log.i(TAG, "🔍 添加已关闭哈希[" + i + "]: [" + trimmedHash + "]");
                }
            }
        }
        
        Log.i(TAG, "🔍 获取到已关闭哈希总数: " + hashes.size());
        return hashes;
    }
    
    /**
     * 检查公告内容是否曾经显示过
     */
    public boolean hasAnnouncementShown(String title, String content) {
        String contentHash = generateContentHash(title, content);
        // A missing key reads as 0, meaning the content was never shown, while saved timestamps
        // are always positive.
        return prefs.getLong("last_shown_hash_" + contentHash, 0) > 0;
    }
    
    /**
     * 检查公告是否已关闭（通过ID）
     */
    public boolean hasAnnouncementDismissed(long announcementId) {
        // 始终返回false，已关闭状态基于内容哈希判断
        return false;
    }
    
    /**
     * 检查公告内容是否已关闭（基于全局哈希列表检查）
     */
    public boolean hasAnnouncementDismissedByContent(String title, String content) {
        // The same hash function as parseAnnouncements is used, so this matches the filtering
        // applied when parsing.
        String contentHash = generateContentHash(title, content);
        Set<String> dismissedHashes = getDismissedAnnouncementHashes();
        boolean isDismissed = dismissedHashes.contains(contentHash);
        
        Log.d(TAG, "检查公告是否已关闭 - 标题: " + title);
        Log.d(TAG, "当前哈希: " + contentHash);
        Log.d(TAG, "是否已关闭: " + isDismissed);
        
        return isDismissed;
    }
    
    /**
     * 清除所有已关闭的公告记录
     */
    public void clearAllDismissedAnnouncements() {
        // Only the dismissed list is removed; the last-shown timestamps stay in place.
        prefs.edit().remove("dismissed_announcement_hashes").apply();
        Log.i(TAG, "已清除所有已关闭的公告记录");
    }
    
    /**
     * 获取已关闭公告的调试信息
     */
    public String getDismissedAnnouncementsDebugInfo() {
        // Builds a readable list of the stored hashes, one per line.
        Set<String> dismissedHashes = getDismissedAnnouncementHashes();
        StringBuilder info = new StringBuilder();
        info.append("已关闭公告数量: ").append(dismissedHashes.size()).append("\n");
        for (String hash : dismissedHashes) {
            info.append("哈希: ").append(hash).append("\n");
        }
        return info.toString();
    }
}
