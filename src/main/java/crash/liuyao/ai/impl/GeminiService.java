/*
 * Gemini counterpart of the disabled direct-provider services. Construction and both send methods
 * throw UnsupportedOperationException, and isAvailable always answers false. What remains is model
 * bookkeeping: setModel admits only GEMINI models, and getSupportedModels returns AIModelManager's
 * list for that provider.
 */
package crash.liuyao.ai.impl;

import crash.liuyao.ai.AIModel;
import crash.liuyao.ai.AIModelManager;
import crash.liuyao.ai.AIProvider;
import crash.liuyao.ai.AIResponse;
import crash.liuyao.ai.AIService;
import crash.liuyao.ai.ChatMessage;

import java.util.List;

/**
 * 直连Google服务已禁用 - 请使用后端代理服务
 */
public class GeminiService implements AIService {

    private AIModel currentModel;

    public GeminiService(String apiKey) {
        this.currentModel = AIModelManager.getModelById("gemini-1.5-flash");
        // The field assignment before the throw has no lasting effect, because the exception stops
        // construction and no object is handed back.
        throw new UnsupportedOperationException("直连Gemini服务已禁用，请使用后端代理服务");
    }

    public GeminiService(String apiKey, AIModel model) {
        // The passed model is stored without checking its provider, unlike setModel, and the
        // constructor then throws regardless.
        this.currentModel = model;
        throw new UnsupportedOperationException("直连Gemini服务已禁用，请使用后端代理服务");
    }

    @Override
    public AIResponse sendMessage(String message) throws Exception {
        throw new UnsupportedOperationException("直连Gemini服务已禁用，请使用后端代理服务");
    }

    @Override
    public AIResponse sendMessages(List<ChatMessage> messages) throws Exception {
        throw new UnsupportedOperationException("直连Gemini服务已禁用，请使用后端代理服务");
    }

    @Override
    public AIModel getModel() {
        return currentModel;
    }

    @Override
    public void setModel(AIModel model) {
        // A model from any other provider raises IllegalArgumentException and leaves currentModel
        // unchanged; null fails at getProvider.
        if (model.getProvider() != AIProvider.GEMINI) {
            throw new IllegalArgumentException("模型不属于Gemini提供商");
        }
        this.currentModel = model;
    }

    @Override
    public List<AIModel> getSupportedModels() {
        return AIModelManager.getModelsByProvider(AIProvider.GEMINI);
    }

    @Override
    public boolean isAvailable() {
        return false; // 直连服务已禁用
    }

    @Override
    public AIProvider getProvider() {
        return AIProvider.GEMINI;
    }
}
