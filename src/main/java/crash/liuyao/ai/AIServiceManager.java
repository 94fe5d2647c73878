/*
 * Process-wide static registry mapping providers to AIService instances, plus a pointer to the one
 * in use. Only the Context-taking initialize, switchToBackendService and resetBackendService
 * populate it, and each puts a BackendAIService under BACKEND and makes it current; the key-based
 * initialize, updateApiKey and switchToDirectMode throw. Until one of those populating calls runs
 * with a non-null Context, the registry is empty, getCurrentService returns null, and the model
 * and backend helpers do nothing or return null. Configuration changes reach the backend instance
 * only while it is current in backend mode.
 */
package crash.liuyao.ai;

import android.content.Context;
import android.util.Log;

import crash.liuyao.config.AIConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * AI服务管理器 - 管理所有AI服务实例
 * 使用后端代理模式，不直接暴露API密钥
 */
public class AIServiceManager {

    /**
     * Keyed by provider; every put in this class uses BACKEND, so it holds at most that one entry.
     */
    private static final Map<AIProvider, AIService> services = new HashMap<>();
    /**
     * Used by getCurrentService and the model accessors; null until a Context-taking setup
     * succeeds.
     */
    private static AIService currentService;
    
    // 保留字段，但不再存储敏感信息
    private static String openaiApiKey;
    private static String geminiApiKey;
    private static String claudeApiKey;
    /**
     * Set true by every setup path and never reset to false in this class; isBackendMode and
     * isUsingBackendService also require a registered backend.
     */
    private static boolean useBackendService = false;
    /**
     * Kept so resetBackendService can build a fresh instance and isBackendConfigured can query
     * AIConfig.
     */
    private static Context context;

    /**
     * 不再支持直连模式，调用即抛出异常
     * 请使用带Context的initialize方法配置后端服务
     */
    public static void initialize(String openaiKey, String geminiKey, String claudeKey) {
        throw new UnsupportedOperationException("请使用带Context的initialize方法");
    }
    
    /**
     * 初始化后端AI服务
     */
    public static void initialize(Context ctx, String openaiKey, String geminiKey, String claudeKey, boolean useBackend) {
        // 强制使用后端服务，忽略客户端API密钥
        context = ctx;
        // The useBackend argument is ignored; backend mode is turned on whatever it says.
        useBackendService = true; // 强制启用后端服务
        
        // 不保存传入的API密钥
        openaiApiKey = "";
        // The key arguments are discarded; these fields are only ever assigned empty strings here.
        geminiApiKey = "";
        claudeApiKey = "";
        
        // 清空现有服务
        services.clear();
        
        // 仅初始化后端服务
        if (context != null) {
            // With a null Context nothing is registered, yet the map was just cleared and
            // currentService keeps whatever it pointed to before, so isInitialized reports false
            // while getCurrentService may still return an older instance.
            BackendAIService backendService = new BackendAIService(context);
            services.put(AIProvider.BACKEND, backendService);
            
            // 设置当前服务为后端服务
            currentService = backendService;
        }
    }

    /**
     * 获取当前使用的AI服务
     */
    public static AIService getCurrentService() {
        return currentService;
    }

    /**
     * 切换AI服务提供商
     */
    public static void setCurrentService(AIProvider provider) {
        // Throws for any provider that has no registered service, which after setup is every
        // provider except BACKEND.
        if (!services.containsKey(provider)) {
            throw new IllegalArgumentException("服务提供商不可用: " + provider);
        }
        currentService = services.get(provider);
    }

    /**
     * 设置当前模型
     */
    public static void setCurrentModel(AIModel model) {
        // Ignored before setup, when there is no current service.
        if (currentService != null) {
            // In backend mode the backend instance is given the model whatever provider the model
            // names.
            if (useBackendService && currentService instanceof BackendAIService) {
                // 后端模式：直接设置模型
                currentService.setModel(model);
            } else if (currentService.getProvider() == model.getProvider()) {
                // 直连模式：检查提供商是否匹配
                currentService.setModel(model);
            } else {
                // Switches to the model's provider first; setCurrentService throws
                // IllegalArgumentException if that provider has no registered service, and the
                // model is then not set.
                setCurrentService(model.getProvider());
                currentService.setModel(model);
            }
        }
    }

    /**
     * 获取当前模型
     */
    public static AIModel getCurrentModel() {
        return currentService != null ? currentService.getModel() : null;
    }

    /**
     * 获取指定服务提供商
     */
    public static AIService getService(AIProvider provider) {
        return services.get(provider);
    }

    /**
     * 检查服务是否可用
     */
    public static boolean isServiceAvailable(AIProvider provider) {
        AIService service = services.get(provider);
        // False both for unregistered providers and for registered services that report themselves
        // unavailable.
        return service != null && service.isAvailable();
    }

    /**
     * 检查当前是否使用后端服务模式
     */
    public static boolean isBackendMode() {
        // Requires all three: the flag, a current service, and that service reporting BACKEND as
        // its provider.
        return useBackendService && currentService != null && 
               currentService.getProvider() == AIProvider.BACKEND;
    }

    /**
     * 获取后端服务实例（如果可用）
     */
    public static BackendAIService getBackendService() {
        // Returns null outside backend mode, so before setup configureBackendService does nothing
        // and reloadBackendConfiguration only logs a warning.
        if (isBackendMode() && currentService instanceof BackendAIService) {
            return (BackendAIService) currentService;
        }
        return null;
    }

    /**
     * 检查后端服务是否已配置
     */
    public static boolean isBackendConfigured() {
        // False until some setup call has stored a Context; after that the answer comes from
        // AIConfig.
        if (context == null) return false;
        return AIConfig.isBackendConfigured(context);
    }

    /**
     * 获取所有可用服务提供商
     */
    public static AIProvider[] getAvailableProviders() {
        // Order follows HashMap iteration and is unspecified; empty before setup.
        return services.keySet().toArray(new AIProvider[0]);
    }


    /**
     * 检查初始化状态
     */
    public static boolean isInitialized() {
        // True once any service is registered, that is, after a Context-taking setup with a
        // non-null Context.
        return !services.isEmpty();
    }

    /**
     * 不再支持客户端API密钥配置，调用即抛出异常
     */
    public static void updateApiKey(AIProvider provider, String apiKey) {
        throw new UnsupportedOperationException("安全升级：前端不再支持API密钥配置，请使用后端服务");
    }

    /**
     * 不再返回客户端API密钥
     */
    public static String getApiKey(AIProvider provider) {
        // Returns null for every provider.
        return null; // 安全起见，不返回任何API密钥
    }

    /**
     * 切换到后端服务
     */
    public static void switchToBackendService(Context ctx) {
        // Unlike initialize, this does not clear the map and ignores a null Context entirely; put
        // replaces any existing BACKEND entry with the new instance.
        if (ctx != null) {
            context = ctx;
            useBackendService = true;
            
            BackendAIService backendService = new BackendAIService(ctx);
            services.put(AIProvider.BACKEND, backendService);
            currentService = backendService;
        }
    }
    
    /**
     * 直连模式已禁用，调用即抛出异常
     */
    public static void switchToDirectMode() {
        throw new UnsupportedOperationException("安全升级：直连模式已禁用，只能使用后端服务");
    }

    /**
     * 检查是否使用后端服务
     */
    public static boolean isUsingBackendService() {
        // Unlike isBackendMode, this does not check which service is current, only that a backend
        // is registered.
        return useBackendService && services.containsKey(AIProvider.BACKEND);
    }

    /**
     * 配置后端服务（动态更新配置）
     */
    public static void configureBackendService(String serverUrl, String activationCode) {
        // Does nothing when getBackendService returns null, i.e. outside backend mode.
        BackendAIService backendService = getBackendService();
        if (backendService != null) {
            // 保存新的服务器URL配置
            backendService.saveConfiguration(serverUrl, activationCode);
        }
    }
    
    /**
     * 重新加载后端服务配置
     */
    public static void reloadBackendConfiguration() {
        BackendAIService backendService = getBackendService();
        if (backendService != null) {
            backendService.reloadConfiguration();
            Log.d("AIServiceManager", "后端服务配置已重新加载");
        } else {
            Log.w("AIServiceManager", "后端服务不存在，无法重新加载配置");
        }
    }
    
    /**
     * 重置后端服务实例
     * 强制创建新的 BackendAIService 实例
     */
    public static void resetBackendService() {
        // Requires a Context stored by an earlier setup; without one nothing is changed or logged.
        if (context != null) {
            Log.d("AIServiceManager", "重置后端服务实例");
            
            // 移除旧的后端服务实例
            services.remove(AIProvider.BACKEND);
            
            // 创建新的后端服务实例
            BackendAIService newBackendService = new BackendAIService(context);
            // The old instance leaves both the map and currentService, but callers that fetched it
            // earlier still hold a reference to it.
            services.put(AIProvider.BACKEND, newBackendService);
            
            // 当前服务指向新的后端服务实例
            currentService = newBackendService;
            
            Log.d("AIServiceManager", "后端服务实例已重置");
        }
    }

}
