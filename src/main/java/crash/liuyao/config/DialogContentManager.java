/*
 * Provides the text for the "about" and "contact" dialogs from three sources in order: a
 * SharedPreferences cache, a GET to /client/config/{type} on the configured backend, and
 * hard-coded defaults. The async getters return any non-empty cached text unless a refresh is
 * forced. Otherwise they fetch, cache a non-empty server reply with a timestamp, and fall back to
 * cache and then defaults on failure or exception. The synchronous cached getters give instant
 * text for display, and clearCache and getCacheInfo manage and report the cache.
 */
package crash.liuyao.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

/**
 * 对话框内容管理器
 * 管理关于和联系作者对话框的动态内容
 */
public class DialogContentManager {
    
    private static final String TAG = "DialogContentManager";
    
    // SharedPreferences 配置键
    private static final String PREFS_NAME = "dialog_content_cache";
    /**
     * Cached text has no expiry. Once stored, it is returned by every non-forced request until
     * forceRefresh is used or clearCache runs.
     */
    private static final String KEY_ABOUT_CONTENT = "about_content";
    private static final String KEY_CONTACT_CONTENT = "contact_content";
    /**
     * Written only by saveCachedContent and read only by getCacheInfo. These timestamps do not
     * affect whether the cache is used.
     */
    private static final String KEY_ABOUT_LAST_UPDATE = "about_last_update";
    private static final String KEY_CONTACT_LAST_UPDATE = "contact_last_update";
    
    // 默认内容
    private static final String DEFAULT_ABOUT_CONTENT = 
        "六爻参辰 AI版\n\n" +
        "支持多种AI模型：\n" +
        "• OpenAI GPT系列\n" +
        "• Google Gemini系列\n" +
        "• Anthropic Claude系列\n\n" +
        "版本：1.0\n" +
        "作者：Mingyuan";
        
    private static final String DEFAULT_CONTACT_CONTENT = 
        "联系作者\n\n" +
        "QQ：123456789\n\n" +
        "如有问题或建议，欢迎通过QQ联系作者。\n\n" +
        "点击下方按钮可直接打开QQ进行联系。";
    
    private final Context context;
    private final SharedPreferences prefs;
    
    public DialogContentManager(Context context) {
        this.context = context.getApplicationContext();
        // Cached content lives in its own preferences file, separate from the backend URL file
        // read in fetchContentFromServer.
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * 获取"关于"对话框内容
     * @param forceRefresh 是否强制刷新
     * @return 对话框内容
     */
    public CompletableFuture<String> getAboutContent(boolean forceRefresh) {
        return getContentFromServerOrCache("about", forceRefresh);
    }
    
    /**
     * 获取"联系作者"对话框内容
     * @param forceRefresh 是否强制刷新
     * @return 对话框内容
     */
    public CompletableFuture<String> getContactContent(boolean forceRefresh) {
        return getContentFromServerOrCache("contact", forceRefresh);
    }
    
    /**
     * 获取缓存的"关于"内容（同步方法，用于快速显示）
     * @return 缓存的内容
     */
    public String getCachedAboutContent() {
        // Unlike getCachedContent, which yields null when nothing is cached, these getters
        // substitute the built-in default, so they never return null for a missing key.
        return prefs.getString(KEY_ABOUT_CONTENT, DEFAULT_ABOUT_CONTENT);
    }
    
    /**
     * 获取缓存的"联系作者"内容（同步方法，用于快速显示）
     * @return 缓存的内容
     */
    public String getCachedContactContent() {
        return prefs.getString(KEY_CONTACT_CONTENT, DEFAULT_CONTACT_CONTENT);
    }
    
    /**
     * 从服务器或缓存获取内容
     * @param type 内容类型（"about" 或 "contact"）
     * @param forceRefresh 是否强制刷新
     * @return 内容Future
     */
    private CompletableFuture<String> getContentFromServerOrCache(String type, boolean forceRefresh) {
        // The task runs on the common ForkJoinPool and never completes exceptionally from inside
        // the lambda. Every path, including the catch block, yields cached or default text.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // 如果不强制刷新，先检查缓存
                if (!forceRefresh) {
                    String cachedContent = getCachedContent(type);
                    // An empty cached string counts as missing, so the method goes on to the
                    // network.
                    if (cachedContent != null && !cachedContent.isEmpty()) {
                        Log.d(TAG, type + "内容使用缓存");
                        return cachedContent;
                    }
                }
                
                // 尝试从服务器获取
                String serverContent = fetchContentFromServer(type);
                // An empty server reply counts as a failure and is not cached.
                if (serverContent != null && !serverContent.isEmpty()) {
                    // 保存到缓存
                    saveCachedContent(type, serverContent);
                    Log.d(TAG, type + "内容从服务器获取成功并已缓存");
                    return serverContent;
                }
                
                // 服务器获取失败，尝试使用缓存
                String cachedContent = getCachedContent(type);
                if (cachedContent != null && !cachedContent.isEmpty()) {
                    Log.w(TAG, type + "内容服务器获取失败，使用缓存内容");
                    return cachedContent;
                }
                
                // 都失败了，使用默认内容
                Log.w(TAG, type + "内容服务器获取失败且无缓存，使用默认内容");
                // Reached only when the server failed and nothing usable is cached.
                return getDefaultContent(type);
                
            } catch (Exception e) {
                Log.e(TAG, "获取" + type + "内容异常", e);
                
                // 异常情况下使用缓存或默认内容
                String cachedContent = getCachedContent(type);
                if (cachedContent != null && !cachedContent.isEmpty()) {
                    return cachedContent;
                }
                
                return getDefaultContent(type);
            }
        });
    }
    
    /**
     * 从服务器获取内容
     * @param type 内容类型
     * @return 服务器返回的内容
     */
    private String fetchContentFromServer(String type) {
        try {
            // 获取后端服务器URL
            SharedPreferences backendPrefs = context.getSharedPreferences("liuyao_backend_config", Context.MODE_PRIVATE);
            // The default here is empty, so an unset URL is caught by the blank check below and no
            // request is made.
            String serverUrl = backendPrefs.getString("server_url", "");
            
            if (serverUrl == null || serverUrl.trim().isEmpty()) {
                Log.d(TAG, "后端服务器URL未配置");
                return null;
            }
            
            // 配置端点URL
            String apiUrl = serverUrl + "/client/config/" + type;
            Log.d(TAG, "获取" + type + "内容: " + apiUrl);
            
            URL url = new URL(apiUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "LiuYao-Android/1.0");
            // Both timeouts are 8 s, so a slow server can hold the background task for roughly 16
            // s before it falls back.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            
            int responseCode = connection.getResponseCode();
            Log.d(TAG, type + "内容API响应码: " + responseCode);
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The body is decoded explicitly as UTF-8, which is needed for the Chinese dialog
                // text to come through intact.
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder response = new StringBuilder();
                String line;
                
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                Log.d(TAG, type + "内容API响应: " + response.toString());
                
                // 解析JSON响应
                JSONObject jsonResponse = new JSONObject(response.toString());
                // getInt throws if "code" is missing, and that exception is caught below, leading
                // to null. On code 200, the "data" field is taken as the dialog text itself.
                if (jsonResponse.getInt("code") == 200) {
                    String content = jsonResponse.getString("data");
                    // Only the first 50 characters are logged, and Math.min avoids an out-of-range
                    // substring on shorter text.
                    Log.d(TAG, type + "内容获取成功: " + content.substring(0, Math.min(50, content.length())));
                    return content;
                } else {
                    Log.w(TAG, "获取" + type + "内容失败: " + jsonResponse.optString("message"));
                }
            } else {
                Log.w(TAG, "获取" + type + "内容失败，HTTP状态码: " + responseCode);
            }
            
        } catch (Exception e) {
            Log.e(TAG, "从服务器获取" + type + "内容异常", e);
        }
        
        return null;
    }
    
    /**
     * 获取缓存的内容
     * @param type 内容类型
     * @return 缓存的内容
     */
    private String getCachedContent(String type) {
        // Any type other than "about" maps to the contact keys; the same two-way split is used
        // when saving and when picking defaults.
        String key = type.equals("about") ? KEY_ABOUT_CONTENT : KEY_CONTACT_CONTENT;
        return prefs.getString(key, null);
    }
    
    /**
     * 保存内容到缓存
     * @param type 内容类型
     * @param content 内容
     */
    private void saveCachedContent(String type, String content) {
        SharedPreferences.Editor editor = prefs.edit();
        if (type.equals("about")) {
            editor.putString(KEY_ABOUT_CONTENT, content);
            editor.putLong(KEY_ABOUT_LAST_UPDATE, System.currentTimeMillis());
        } else {
            editor.putString(KEY_CONTACT_CONTENT, content);
            editor.putLong(KEY_CONTACT_LAST_UPDATE, System.currentTimeMillis());
        }
        // apply returns before the disk write finishes, but the in-memory value is updated at
        // once, so an immediate read sees the new text.
        editor.apply();
    }
    
    /**
     * 获取默认内容
     * @param type 内容类型
     * @return 默认内容
     */
    private String getDefaultContent(String type) {
        return type.equals("about") ? DEFAULT_ABOUT_CONTENT : DEFAULT_CONTACT_CONTENT;
    }
    
    /**
     * 清除缓存
     */
    public void clearCache() {
        // Removes both texts and both timestamps, so the cached getters revert to defaults and
        // getCacheInfo reports never updated.
        prefs.edit().clear().apply();
        Log.d(TAG, "对话框内容缓存已清除");
    }
    
    /**
     * 获取缓存信息
     * @return 缓存信息字符串
     */
    public String getCacheInfo() {
        long aboutLastUpdate = prefs.getLong(KEY_ABOUT_LAST_UPDATE, 0);
        long contactLastUpdate = prefs.getLong(KEY_CONTACT_LAST_UPDATE, 0);
        
        String aboutTime = aboutLastUpdate > 0 ? 
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(aboutLastUpdate)) : "从未更新";
        String contactTime = contactLastUpdate > 0 ? 
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(contactLastUpdate)) : "从未更新";
        
        // Presence is checked with contains on the content keys only, independently of the
        // timestamps shown above.
        return String.format(
            "对话框内容缓存信息:\n" +
            "- 关于内容最后更新: %s\n" +
            "- 联系作者最后更新: %s\n" +
            "- 关于内容缓存: %s\n" +
            "- 联系作者缓存: %s",
            aboutTime,
            contactTime,
            prefs.contains(KEY_ABOUT_CONTENT) ? "有" : "无",
            prefs.contains(KEY_CONTACT_CONTENT) ? "有" : "无"
        );
    }
}
