/*
 * OpenAI counterpart of the disabled direct-provider services. Every constructor and send method
 * throws UnsupportedOperationException, and isAvailable is hard-wired to false. Model handling
 * still works on its own: setModel enforces the OPENAI provider, and getSupportedModels asks
 * AIModelManager for that provider's models.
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
 * 直连OpenAI服务已禁用 - 请使用后端代理服务
 */
public class OpenAIService implements AIService {

    private AIModel currentModel;

    public OpenAIService(String apiKey) {
        this.currentModel = AIModelManager.getModelById("gpt-4o");
        // Because this throw follows the lookup unconditionally, a caller never receives an
        // instance from this constructor.
        throw new UnsupportedOperationException("直连OpenAI服务已禁用，请使用后端代理服务");
    }

    public OpenAIService(String apiKey, AIModel model) {
        // No provider check happens here, unlike setModel; the throw that follows makes the stored
        // value irrelevant.
        this.currentModel = model;
        throw new UnsupportedOperationException("直连OpenAI服务已禁用，请使用后端代理服务");
    }

    @Override
    public AIResponse sendMessage(String message) throws Exception {
        throw new UnsupportedOperationException("直连OpenAI服务已禁用，请使用后端代理服务");
    }

    @Override
    public AIResponse sendMessages(List<ChatMessage> messages) throws Exception {
        throw new UnsupportedOperationException("直连OpenAI服务已禁用，请使用后端代理服务");
    }

    @Override
    public AIModel getModel() {
        return currentModel;
    }

    @Override
    public void setModel(AIModel model) {
        // A mismatched provider raises IllegalArgumentException and keeps the old model; a null
        // argument fails at getProvider.
        if (model.getProvider() != AIProvider.OPENAI) {
            throw new IllegalArgumentException("模型不属于OpenAI提供商");
        }
        this.currentModel = model;
    }

    @Override
    public List<AIModel> getSupportedModels() {
        return AIModelManager.getModelsByProvider(AIProvider.OPENAI);
    }

    @Override
    public boolean isAvailable() {
        return false; // 直连服务已禁用
    }

    @Override
    public AIProvider getProvider() {
        return AIProvider.OPENAI;
    }
}
