/*
 * Static helpers that read and write AI provider settings and backend settings in
 * SharedPreferences, with no instance state. Provider API keys, the selected model and provider,
 * and the use-backend switch live in the main preferences file. The backend URL helpers and
 * getActivationCode use a second file named in the code.
 */
package crash.liuyao.config;

import android.content.Context;
import android.content.SharedPreferences;

import crash.liuyao.ai.AIProvider;

/**
 * AI功能配置类
 * 管理AI供应商的API密钥和配置信息
 * 支持备份服务器配置
 */
public class AIConfig {
    private static final String PREF_NAME = "ai_config";
    private static final String KEY_OPENAI_API_KEY = "openai_api_key";
    private static final String KEY_GEMINI_API_KEY = "gemini_api_key";
    private static final String KEY_CLAUDE_API_KEY = "claude_api_key";
    private static final String KEY_SELECTED_MODEL = "selected_model";
    private static final String KEY_SELECTED_PROVIDER = "selected_provider";

    // 备份服务器相关配置
    private static final String KEY_ACTIVATION_CODE = "activation_code";
    private static final String KEY_BACKEND_URL = "server_url";
    private static final String KEY_USE_BACKEND = "use_backend";

    // 默认后端URL
    private static final String DEFAULT_BACKEND_URL = "https://backend.example:8080";

    /**
     * 获取SharedPreferences实例
     */
    private static SharedPreferences getPreferences(Context context) {
        // Every call looks the file up by name. Android keeps one shared instance per name within
        // a process, so repeated lookups here are cheap.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 保存API密钥
     */
    public static void saveApiKey(Context context, AIProvider provider, String apiKey) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        // Each provider writes its own key. A provider not listed leaves the editor empty, so
        // apply writes nothing, and a null provider throws when the switch runs.
        switch (provider) {
            case OPENAI:
                editor.putString(KEY_OPENAI_API_KEY, apiKey);
                break;
            case GEMINI:
                editor.putString(KEY_GEMINI_API_KEY, apiKey);
                break;
            case CLAUDE:
                editor.putString(KEY_CLAUDE_API_KEY, apiKey);
                break;
        }

        editor.apply();
    }

    /**
     * 获取API密钥
     */
    public static String getApiKey(Context context, AIProvider provider) {
        SharedPreferences prefs = getPreferences(context);

        // A missing key and an unlisted provider both yield the empty string.
        switch (provider) {
            case OPENAI:
                return prefs.getString(KEY_OPENAI_API_KEY, "");
            case GEMINI:
                return prefs.getString(KEY_GEMINI_API_KEY, "");
            case CLAUDE:
                return prefs.getString(KEY_CLAUDE_API_KEY, "");
            default:
                return "";
        }
    }

    /**
     * 保存选中的模型
     */
    public static void saveSelectedModel(Context context, String modelId) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putString(KEY_SELECTED_MODEL, modelId).apply();
    }

    /**
     * 获取选中的模型
     */
    public static String getSelectedModel(Context context) {
        SharedPreferences prefs = getPreferences(context);
        return prefs.getString(KEY_SELECTED_MODEL, "gpt-4o"); // 默认OpenAI GPT-4O
    }

    /**
     * 保存选中的供应商
     */
    public static void saveSelectedProvider(Context context, AIProvider provider) {
        SharedPreferences prefs = getPreferences(context);
        // Stored as the enum constant name, which getSelectedProvider parses back with valueOf.
        prefs.edit().putString(KEY_SELECTED_PROVIDER, provider.name()).apply();
    }

    /**
     * 获取选中的供应商
     */
    public static AIProvider getSelectedProvider(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String providerName = prefs.getString(KEY_SELECTED_PROVIDER, AIProvider.OPENAI.name());

        // A stored name that matches no constant falls back to OPENAI instead of throwing.
        try {
            return AIProvider.valueOf(providerName);
        } catch (IllegalArgumentException e) {
            return AIProvider.OPENAI; // 默认OpenAI
        }
    }

    /**
     * 检查是否有配置API密钥
     */
    public static boolean hasApiKey(Context context, AIProvider provider) {
        String apiKey = getApiKey(context, provider);
        // Whitespace-only keys count as missing: "  " trims to empty, so this returns false.
        return apiKey != null && !apiKey.trim().isEmpty();
    }

    // ==================== 备份服务器相关配置 ====================

    /**
     * 保存备份后端配置
     */
    public static void saveBackendConfig(Context context, String backendUrl, String activationCode) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // The URL goes through setBackendUrl into the backend config file. The activation code and
        // the use-backend flag go through this method's editor into the main file.
        setBackendUrl(context, backendUrl);
        editor.putString(KEY_ACTIVATION_CODE, activationCode);
        editor.putBoolean(KEY_USE_BACKEND, true);
        editor.apply();
    }

    /**
     * 获取备份后端URL
     */
    public static String getBackendUrl(Context context) {
        // 从后端配置中读取服务地址
        SharedPreferences prefs = context.getSharedPreferences("liuyao_backend_config", Context.MODE_PRIVATE);
        // Returns DEFAULT_BACKEND_URL when no URL is stored in this file.
        return prefs.getString("server_url", DEFAULT_BACKEND_URL);
    }

    /**
     * 设置后端服务地址
     */
    public static void setBackendUrl(Context context, String backendUrl) {
        // 与 getBackendUrl 及设置页同一文件
        SharedPreferences prefs = context.getSharedPreferences("liuyao_backend_config", Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_BACKEND_URL, backendUrl).apply();
    }

    /**
     * 获取激活码
     */
    public static String getActivationCode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("liuyao_backend_config", Context.MODE_PRIVATE);
        // Returns the empty string when no code is stored in the backend config file.
        return prefs.getString("activation_code", "");
    }

    /**
     * 设置激活码
     */
    public static void setActivationCode(Context context, String activationCode) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putString(KEY_ACTIVATION_CODE, activationCode).apply();
    }

    /**
     * 是否使用备份后端
     */
    public static boolean isUseBackend(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // With no stored value, the backend is treated as enabled.
        return prefs.getBoolean(KEY_USE_BACKEND, true); // 默认启用备份后端
    }

    /**
     * 设置是否使用备份后端
     */
    public static void setUseBackend(Context context, boolean useBackend) {
        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putBoolean(KEY_USE_BACKEND, useBackend).apply();
    }

    /**
     * 检查备份后端是否已配置
     */
    public static boolean isBackendConfigured(Context context) {
        String backendUrl = getBackendUrl(context);
        String activationCode = getActivationCode(context);

        // Requires a non-blank URL, a non-blank activation code and a URL without the placeholder
        // host substring. The default URL passes both URL checks, so on a fresh install only the
        // activation code decides the result.
        return backendUrl != null && !backendUrl.trim().isEmpty() &&
               !backendUrl.contains("your-server.com") &&
               activationCode != null && !activationCode.trim().isEmpty();
    }

    /**
     * 清除备份后端配置
     */
    public static void clearBackendConfig(Context context) {
        SharedPreferences prefs = getPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Removes the URL from the backend config file, and the activation code and use-backend
        // flag from the main file. Afterwards isUseBackend reports true again, from its default,
        // and getBackendUrl returns the default URL.
        context.getSharedPreferences("liuyao_backend_config", Context.MODE_PRIVATE).edit().remove(KEY_BACKEND_URL).apply();
        editor.remove(KEY_ACTIVATION_CODE);
        editor.remove(KEY_USE_BACKEND);
        editor.apply();
    }
}
