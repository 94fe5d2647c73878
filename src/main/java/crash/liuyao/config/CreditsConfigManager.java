/*
 * Holds the credit-system settings (charge per request kind, an on/off flag, display precision,
 * minimum balance) in a private SharedPreferences file, with built-in defaults used whenever a key
 * is absent. Getters read the stored values synchronously, while updateConfigFromServer runs on a
 * background thread: it skips the network if the last save was under five minutes ago, otherwise
 * GETs /client/config/credits, unwraps a code-based or success-based JSON envelope and commits all
 * fields plus a timestamp in one write. resetToDefaults rewrites the defaults and zeroes the
 * timestamp, and formatCredits and getConfigSummary turn the stored values into display text.
 */
package crash.liuyao.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import org.json.JSONObject;

/**
 * 积分配置管理器
 * 负责从服务器获取和管理积分系统配置
 */
public class CreditsConfigManager {
    private static final String TAG = "CreditsConfigManager";
    private static final String PREFS_NAME = "credits_config";
    
    // 配置键
    private static final String KEY_INITIAL_DIVINATION = "initial_divination_credits";
    private static final String KEY_FOLLOWUP_DIVINATION = "followup_divination_credits";
    private static final String KEY_KNOWLEDGE_QUERY = "knowledge_query_credits";
    private static final String KEY_SYSTEM_ENABLED = "credits_system_enabled";
    private static final String KEY_PRECISION = "credits_precision";
    private static final String KEY_MINIMUM_BALANCE = "minimum_balance";
    /**
     * Written together with the other fields in one commit. It is the reference point for the
     * five-minute skip in updateConfigFromServer, and 0 means no successful save since install or
     * the last reset.
     */
    private static final String KEY_LAST_UPDATE = "last_update_timestamp";
    private static final String KEY_CONFIG_VERSION = "config_version";
    
    // 默认值
    private static final double DEFAULT_INITIAL_DIVINATION = 100.0;
    /**
     * These defaults are used three ways: as getter fallbacks when a key is missing, as fallbacks
     * for absent JSON fields on save, and as the values written by resetToDefaults.
     */
    private static final double DEFAULT_FOLLOWUP_DIVINATION = 25.0;
    private static final double DEFAULT_KNOWLEDGE_QUERY = 0.1;
    private static final boolean DEFAULT_SYSTEM_ENABLED = true;
    private static final int DEFAULT_PRECISION = 2;
    private static final double DEFAULT_MINIMUM_BALANCE = 1.0;
    
    // 缓存过期时间（5分钟）
    private static final long CACHE_EXPIRY_TIME = 5 * 60 * 1000;
    
    /**
     * Only this file is written here. The server URL comes from a separate preferences file read
     * in fetchConfigFromServer.
     */
    private final SharedPreferences prefs;
    private final Context context;
    
    public CreditsConfigManager(Context context) {
        // Only the application context is retained, so the manager does not keep a shorter-lived
        // context alive.
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * 获取初次占卜所需积分
     */
    public double getInitialDivinationCredits() {
        // Amounts are stored as float, so a double passes through float precision before it is
        // returned; for example the 0.1 knowledge default comes back as 0.10000000149011612.
        return prefs.getFloat(KEY_INITIAL_DIVINATION, (float) DEFAULT_INITIAL_DIVINATION);
    }
    
    
    /**
     * 获取追问所需积分
     */
    public double getFollowupDivinationCredits() {
        return prefs.getFloat(KEY_FOLLOWUP_DIVINATION, (float) DEFAULT_FOLLOWUP_DIVINATION);
    }
    
    /**
     * 获取知识库查询所需积分
     */
    public double getKnowledgeQueryCredits() {
        return prefs.getFloat(KEY_KNOWLEDGE_QUERY, (float) DEFAULT_KNOWLEDGE_QUERY);
    }
    
    /**
     * 根据请求类型获取所需积分
     */
    public double getCreditsForRequestType(String requestType) {
        // A null type is charged like an initial divination rather than rejected.
        if (requestType == null) {
            // 默认返回初次占卜积分
            return getInitialDivinationCredits();
        }
        
        // Matching ignores case, so "FollowUp" resolves to the follow-up price (25.0 by default).
        // Any unrecognised type, such as "chat", falls through to the initial divination price.
        switch (requestType.toLowerCase()) {
            case "divination":
            case "initial":
                return getInitialDivinationCredits();
            case "followup":
                return getFollowupDivinationCredits();
            case "knowledge":
            case "knowledge_select":
                return getKnowledgeQueryCredits();
            default:
                return getInitialDivinationCredits();
        }
    }
    
    /**
     * 检查积分系统是否启用
     */
    public boolean isCreditsSystemEnabled() {
        return prefs.getBoolean(KEY_SYSTEM_ENABLED, DEFAULT_SYSTEM_ENABLED);
    }
    
    /**
     * 获取积分精度（小数点后位数）
     */
    public int getCreditsPrecision() {
        return prefs.getInt(KEY_PRECISION, DEFAULT_PRECISION);
    }
    
    /**
     * 获取最小积分余额
     */
    public double getMinimumBalance() {
        return prefs.getFloat(KEY_MINIMUM_BALANCE, (float) DEFAULT_MINIMUM_BALANCE);
    }
    
    /**
     * 从服务器更新配置
     */
    public CompletableFuture<Boolean> updateConfigFromServer() {
        return updateConfigFromServer(false);
    }
    
    /**
     * 从服务器更新配置
     * @param force 是否强制更新，忽略缓存时间
     */
    public CompletableFuture<Boolean> updateConfigFromServer(boolean force) {
        // No executor is passed, so the work runs on the common ForkJoinPool. The future completes
        // with true both after a successful save and when the fetch is skipped as still fresh.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // 检查缓存是否过期（除非强制更新）
                if (!force) {
                    long lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0);
                    long currentTime = System.currentTimeMillis();
                    
                    // Example: a save at time T followed by a call at T+4 min gives 240000 <
                    // 300000, so no request is made. After a reset, lastUpdate is 0, the
                    // difference is large and a fetch happens.
                    if (currentTime - lastUpdate < CACHE_EXPIRY_TIME) {
                        Log.d(TAG, "配置缓存未过期，跳过更新");
                        return true; // 缓存未过期，认为更新成功
                    }
                }
                
                Log.d(TAG, force ? "强制从服务器更新配置" : "从服务器更新配置");
                
                // 从服务器获取配置
                String configResponse = fetchConfigFromServer();
                // A failed fetch leaves every stored value as it was and completes the future with
                // false.
                if (configResponse == null) {
                    Log.w(TAG, "无法从服务器获取配置，使用缓存配置");
                    return false;
                }
                
                // 解析并保存配置
                return parseAndSaveConfig(configResponse);
                
            } catch (Exception e) {
                Log.e(TAG, "更新配置失败", e);
                return false;
            }
        });
    }
    
    /**
     * 强制从服务器刷新配置
     * @return 刷新是否成功
     */
    public CompletableFuture<Boolean> forceRefreshFromServer() {
        return updateConfigFromServer(true);
    }
    
    /**
     * 从服务器获取配置
     */
    private String fetchConfigFromServer() {
        HttpURLConnection connection = null;
        try {
            // 从SharedPreferences获取后端URL
            SharedPreferences backendPrefs = context.getSharedPreferences("liuyao_backend_config", Context.MODE_PRIVATE);
            // When the key is unset, the returned default contains "your-server.com", which the
            // next check rejects, so nothing is requested until a real URL has been stored.
            String serverUrl = backendPrefs.getString("server_url", "http://your-server.com:8080");
            
            // 检查URL是否有效
            if (serverUrl == null || serverUrl.contains("your-server.com")) {
                Log.w(TAG, "Backend URL not properly configured: " + serverUrl);
                return null;
            }
            
            // 使用/client/config/credits端点获取完整配置
            String urlString = serverUrl + "/client/config/credits";
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The call can block for up to 5 s to connect plus 10 s per read. This is acceptable
            // only because the method runs inside the async task.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Accept", "application/json");
            
            int responseCode = connection.getResponseCode();
            // Only status 200 yields a body. Any other code, including other 2xx codes, makes the
            // method return null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // readLine drops line breaks, so the body is joined into one line. JSON parsing
                // does not depend on them.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                
                Log.d(TAG, "从服务器获取配置成功");
                return response.toString();
            } else {
                Log.w(TAG, "服务器返回错误代码: " + responseCode);
            }
        } catch (Exception e) {
            Log.w(TAG, "连接服务器失败", e);
        } finally {
            // Runs on success, on error status and on exception, so each call releases its
            // connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
    
    /**
     * 解析并保存配置
     */
    private boolean parseAndSaveConfig(String configResponse) {
        try {
            // Malformed JSON throws here and is caught below, so the method returns false and
            // stored values stay untouched.
            JSONObject jsonResponse = new JSONObject(configResponse);
            
            Log.d(TAG, "解析积分配置响应: " + configResponse);
            
            // 支持多种响应格式
            JSONObject config = null;
            
            // 格式1: Result格式 {code: 200, message: "...", data: {...}}
            if (jsonResponse.has("code")) {
                // If a response has both "code" and "success", the "code" branch wins and
                // "success" is never read.
                int code = jsonResponse.optInt("code", -1);
                // A non-numeric or missing code reads as -1 and is treated like any other non-200
                // code.
                if (code == 200) {
                    config = jsonResponse.optJSONObject("data");
                    if (config != null) {
                        Log.d(TAG, "解析标准ApiResponse格式成功");
                    } else {
                        Log.w(TAG, "服务器响应数据为空 (data为null)");
                        return false;
                    }
                } else {
                    Log.w(TAG, "服务器响应失败: code=" + code + ", message=" + jsonResponse.optString("message"));
                    return false;
                }
            }
            // 格式2: success格式 {success: true, data: {...}}
            else if (jsonResponse.has("success")) {
                if (jsonResponse.optBoolean("success", false)) {
                    config = jsonResponse.optJSONObject("data");
                    if (config != null) {
                        Log.d(TAG, "解析success格式成功");
                    } else {
                        Log.w(TAG, "服务器响应数据为空");
                        return false;
                    }
                } else {
                    Log.w(TAG, "服务器响应失败: " + jsonResponse.optString("message"));
                    return false;
                }
            }
            // 其他格式视为未知
            else {
                Log.w(TAG, "未知的响应格式: " + configResponse);
                return false;
            }
            
            if (config == null) {
                Log.w(TAG, "服务器响应数据为空");
                return false;
            }
            
            // Each field falls back to its built-in default when absent from data. A partial
            // response therefore resets the missing settings to defaults instead of keeping
            // earlier server values.
            SharedPreferences.Editor editor = prefs.edit();
            
            // 保存各项配置
            editor.putFloat(KEY_INITIAL_DIVINATION, 
                (float) config.optDouble("initialDivinationCredits", DEFAULT_INITIAL_DIVINATION));
            editor.putFloat(KEY_FOLLOWUP_DIVINATION, 
                (float) config.optDouble("followupDivinationCredits", DEFAULT_FOLLOWUP_DIVINATION));
            editor.putFloat(KEY_KNOWLEDGE_QUERY, 
                (float) config.optDouble("knowledgeQueryCredits", DEFAULT_KNOWLEDGE_QUERY));
            editor.putBoolean(KEY_SYSTEM_ENABLED, 
                config.optBoolean("creditsSystemEnabled", DEFAULT_SYSTEM_ENABLED));
            editor.putInt(KEY_PRECISION, 
                config.optInt("creditsPrecision", DEFAULT_PRECISION));
            editor.putFloat(KEY_MINIMUM_BALANCE, 
                (float) config.optDouble("minimumBalance", DEFAULT_MINIMUM_BALANCE));
            
            // 更新时间戳和版本
            editor.putLong(KEY_LAST_UPDATE, System.currentTimeMillis());
            // A missing version is stored as 1.
            editor.putInt(KEY_CONFIG_VERSION, config.optInt("version", 1));
            
            // commit writes synchronously and reports whether the write succeeded. The timestamp
            // is part of the same write, so the five-minute window starts only after a successful
            // save.
            boolean success = editor.commit();
            
            if (success) {
                // Values are read back through the getters, so the log shows the float-stored
                // values rather than the parsed doubles.
                Log.i(TAG, "配置更新成功: 初次=" + getInitialDivinationCredits() + 
                    ", 追问=" + getFollowupDivinationCredits() + 
                    ", 知识库=" + getKnowledgeQueryCredits());
            }
            
            return success;
            
        } catch (Exception e) {
            Log.e(TAG, "解析配置失败", e);
            return false;
        }
    }
    
    
    /**
     * 重置为默认配置
     */
    public void resetToDefaults() {
        SharedPreferences.Editor editor = prefs.edit();
        
        editor.putFloat(KEY_INITIAL_DIVINATION, (float) DEFAULT_INITIAL_DIVINATION);
        editor.putFloat(KEY_FOLLOWUP_DIVINATION, (float) DEFAULT_FOLLOWUP_DIVINATION);
        editor.putFloat(KEY_KNOWLEDGE_QUERY, (float) DEFAULT_KNOWLEDGE_QUERY);
        editor.putBoolean(KEY_SYSTEM_ENABLED, DEFAULT_SYSTEM_ENABLED);
        editor.putInt(KEY_PRECISION, DEFAULT_PRECISION);
        editor.putFloat(KEY_MINIMUM_BALANCE, (float) DEFAULT_MINIMUM_BALANCE);
        
        // 重置时间戳
        editor.putLong(KEY_LAST_UPDATE, 0);
        
        // apply writes asynchronously. The zeroed timestamp makes the next non-forced update go to
        // the server.
        editor.apply();
        Log.i(TAG, "配置已重置为默认值");
    }
    
    /**
     * 获取格式化的积分显示
     */
    public String formatCredits(double credits) {
        int precision = getCreditsPrecision();
        // The stored precision sets the digit count: with 2, 25.0 gives "25.00", and with 0 it
        // gives "25". The decimal separator follows the default locale.
        return String.format("%." + precision + "f", credits);
    }
    
    /**
     * 获取配置摘要信息
     */
    public String getConfigSummary() {
        // A timestamp of 0 is shown as the never-updated text rather than as a 1970 date.
        long lastUpdate = prefs.getLong(KEY_LAST_UPDATE, 0);
        String lastUpdateTime = lastUpdate > 0 ? 
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(lastUpdate)) : "从未更新";
        
        // Every amount goes through formatCredits, so all four share the stored precision, which
        // is itself printed as an integer.
        return String.format(
            "积分配置摘要:\n" +
            "- 初次占卜: %s 积分\n" +
            "- 追问: %s 积分\n" +
            "- 知识库查询: %s 积分\n" +
            "- 系统状态: %s\n" +
            "- 精度: %d 位小数\n" +
            "- 最小余额: %s 积分\n" +
            "- 最后更新: %s",
            formatCredits(getInitialDivinationCredits()),
            formatCredits(getFollowupDivinationCredits()),
            formatCredits(getKnowledgeQueryCredits()),
            isCreditsSystemEnabled() ? "启用" : "禁用",
            getCreditsPrecision(),
            formatCredits(getMinimumBalance()),
            lastUpdateTime
        );
    }
}
