package crash.liuyao.ai;

import java.util.List;

/**
 * AI服务接口
 */
public interface AIService {
    
    /**
     * 发送消息给AI并获取响应
     */
    AIResponse sendMessage(String userMessage) throws Exception;
    
    /**
     * 发送多轮对话消息
     */
    AIResponse sendMessages(List<ChatMessage> messages) throws Exception;
    
    /**
     * 获取当前使用的模型
     */
    AIModel getModel();
    
    /**
     * 设置使用的模型
     */
    void setModel(AIModel model);
    
    /**
     * 获取支持的模型列表
     */
    List<AIModel> getSupportedModels();
    
    /**
     * 检查API是否可用
     */
    boolean isAvailable();
    
    /**
     * 获取提供商类型
     */
    AIProvider getProvider();
}
