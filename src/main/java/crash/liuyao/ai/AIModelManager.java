/*
 * Holds a fixed, in-memory catalog of model descriptions, built once when the class is first
 * loaded, and answers lookups over it. A static initializer fills one shared list by calling three
 * provider-specific builders in turn, so list order equals insertion order, and that is the order
 * callers of getAllModels see. Each lookup scans the list linearly and returns the first match or
 * null. getDefaultModel is only an id lookup, so it yields null if that id is ever removed from
 * the builders. After class initialization nothing in this class adds to or removes from the list.
 */
package crash.liuyao.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * AI模型管理器 - 管理所有模型配置和定价信息
 */
public class AIModelManager {
    
    /**
     * Must be declared above the static block: static initializers run in source order, so moving
     * it below would make the builders add to a null list and fail class initialization. Public
     * methods hand out copies, new lists or single elements, never this list itself.
     */
    private static final List<AIModel> AVAILABLE_MODELS = new ArrayList<>();
    
    static {
        // 初始化所有可用模型

        // ChatGPT
        initializeOpenAIModels();
        // Gemini
        initializeGeminiModels();
        // Claude
        initializeClaudeModels();
    }
    
    /**
     * OpenAI 模型定义
     */
    private static void initializeOpenAIModels() {
        // Arguments after the provider are the input price and output price per million tokens,
        // the context length in tokens, then the vision and function-calling flags, in the AIModel
        // constructor's order; AIResponse.getEstimatedCost multiplies token counts by the two
        // prices.
        AVAILABLE_MODELS.add(new AIModel("gpt-4o", "GPT-4o", AIProvider.OPENAI, 
                2.50, 10.00, 128000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gpt-4o-mini", "GPT-4o Mini", AIProvider.OPENAI, 
                0.15, 0.60, 128000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gpt-4-turbo", "GPT-4 Turbo", AIProvider.OPENAI, 
                10.00, 30.00, 128000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gpt-4", "GPT-4", AIProvider.OPENAI, 
                30.00, 60.00, 8192, false, true));
        AVAILABLE_MODELS.add(new AIModel("gpt-4.1", "GPT-4.1", AIProvider.OPENAI, 
                5.00, 15.00, 128000, true, true));
        AVAILABLE_MODELS.add(new AIModel("chatgpt-4o-latest", "ChatGPT-4o Latest", AIProvider.OPENAI, 
                5.00, 15.00, 128000, true, true));
        // Entries with both trailing flags false, like this one, report false from
        // isSupportsVision and isSupportsFunction.
        AVAILABLE_MODELS.add(new AIModel("o1", "OpenAI o1", AIProvider.OPENAI, 
                15.00, 60.00, 200000, false, false));
        AVAILABLE_MODELS.add(new AIModel("o1-mini", "OpenAI o1 Mini", AIProvider.OPENAI, 
                3.00, 12.00, 65536, false, false));
        AVAILABLE_MODELS.add(new AIModel("o1-preview", "OpenAI o1 Preview", AIProvider.OPENAI, 
                15.00, 60.00, 128000, false, false));
        AVAILABLE_MODELS.add(new AIModel("gpt-3.5-turbo", "GPT-3.5 Turbo", AIProvider.OPENAI, 
                0.50, 1.50, 16385, false, true));
        AVAILABLE_MODELS.add(new AIModel("gpt-3.5-turbo-instruct", "GPT-3.5 Turbo Instruct", AIProvider.OPENAI, 
                1.50, 2.00, 4096, false, false));
    }

    /**
     * Google Gemini 模型定义
     */
    private static void initializeGeminiModels() {
        // Several entries in this builder repeat a sibling's prices and limits under a different
        // id. Lookups treat them as separate models, and because getModelByName returns the first
        // name match, each display name must stay distinct or the later entry cannot be reached by
        // name.
        AVAILABLE_MODELS.add(new AIModel("gemini-2.5-pro", "Gemini 2.5 Pro", AIProvider.GEMINI, 
                3.50, 10.50, 2000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-2.5-pro-preview-05-06", "Gemini 2.5 Pro Preview", AIProvider.GEMINI, 
                3.50, 10.50, 2000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-2.5-pro-exp-03-25", "Gemini 2.5 Pro Experimental", AIProvider.GEMINI, 
                3.50, 10.50, 2000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-2.5-flash", "Gemini 2.5 Flash", AIProvider.GEMINI, 
                0.075, 0.30, 1000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-2.5-flash-preview-05-20", "Gemini 2.5 Flash Preview", AIProvider.GEMINI, 
                0.075, 0.30, 1000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-2.5-flash-lite", "Gemini 2.5 Flash Lite", AIProvider.GEMINI, 
                0.0375, 0.15, 1000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-2.5-flash-lite-preview-06-17", "Gemini 2.5 Flash Lite Preview", AIProvider.GEMINI, 
                0.0375, 0.15, 1000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-2.0-flash", "Gemini 2.0 Flash", AIProvider.GEMINI, 
                0.075, 0.30, 1000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-2.0-flash-001", "Gemini 2.0 Flash (001)", AIProvider.GEMINI, 
                0.075, 0.30, 1000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-2.0-flash-lite-preview-02-05", "Gemini 2.0 Flash Lite Preview", AIProvider.GEMINI, 
                0.0375, 0.15, 1000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-2.0-pro-exp-02-05", "Gemini 2.0 Pro Experimental", AIProvider.GEMINI, 
                3.50, 10.50, 2000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-2.0-flash-exp", "Gemini 2.0 Flash Experimental", AIProvider.GEMINI, 
                0.075, 0.30, 1000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-2.0-flash-thinking-exp-1219", "Gemini 2.0 Flash Thinking", AIProvider.GEMINI, 
                0.075, 0.30, 1000000, true, true));

        AVAILABLE_MODELS.add(new AIModel("gemini-1.5-pro", "Gemini 1.5 Pro", AIProvider.GEMINI, 
                3.50, 10.50, 2000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-1.5-pro-002", "Gemini 1.5 Pro (002)", AIProvider.GEMINI, 
                3.50, 10.50, 2000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-1.5-flash", "Gemini 1.5 Flash", AIProvider.GEMINI, 
                0.075, 0.30, 1000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-1.5-flash-002", "Gemini 1.5 Flash (002)", AIProvider.GEMINI, 
                0.075, 0.30, 1000000, true, true));
        AVAILABLE_MODELS.add(new AIModel("gemini-1.5-flash-8b", "Gemini 1.5 Flash 8B", AIProvider.GEMINI, 
                0.0375, 0.15, 1000000, true, true));

        // The only entry in this builder with vision off and a context length below one million
        // tokens.
        AVAILABLE_MODELS.add(new AIModel("gemini-1.0-pro", "Gemini 1.0 Pro", AIProvider.GEMINI, 
                0.50, 1.50, 32768, false, true));
    }

    /**
     * Anthropic Claude 模型定义
     */
    private static void initializeClaudeModels() {
        // This id is the one getDefaultModel looks up; changing it here without updating that
        // method makes the default null.
        AVAILABLE_MODELS.add(new AIModel("claude-sonnet-4-20250514", "Claude Sonnet 4", AIProvider.CLAUDE, 
                3.00, 15.00, 200000, true, true));
        AVAILABLE_MODELS.add(new AIModel("claude-opus-4-20250514", "Claude Opus 4", AIProvider.CLAUDE, 
                15.00, 75.00, 200000, true, true));
        AVAILABLE_MODELS.add(new AIModel("claude-3-7-sonnet-20250201", "Claude 3.7 Sonnet", AIProvider.CLAUDE, 
                3.00, 15.00, 200000, true, true));
        AVAILABLE_MODELS.add(new AIModel("claude-3-5-sonnet-20241022", "Claude 3.5 Sonnet", AIProvider.CLAUDE, 
                3.00, 15.00, 200000, true, true));
        AVAILABLE_MODELS.add(new AIModel("claude-3-5-haiku-20241022", "Claude 3.5 Haiku", AIProvider.CLAUDE, 
                0.80, 4.00, 200000, true, true));

        AVAILABLE_MODELS.add(new AIModel("claude-3-opus-20240229", "Claude 3 Opus", AIProvider.CLAUDE, 
                15.00, 75.00, 200000, true, true));
        AVAILABLE_MODELS.add(new AIModel("claude-3-sonnet-20240229", "Claude 3 Sonnet", AIProvider.CLAUDE, 
                3.00, 15.00, 200000, true, true));
        AVAILABLE_MODELS.add(new AIModel("claude-3-haiku-20240307", "Claude 3 Haiku", AIProvider.CLAUDE, 
                0.25, 1.25, 200000, true, true));
    }

    /**
     * 获取所有可用模型
     */
    public static List<AIModel> getAllModels() {
        // Returns a fresh copy on each call, so callers may sort or remove entries without
        // touching the catalog; the AIModel elements are shared, but their fields are final.
        return new ArrayList<>(AVAILABLE_MODELS);
    }
    
    /**
     * 根据提供商获取模型
     */
    public static List<AIModel> getModelsByProvider(AIProvider provider) {
        // Builds a new list on each call; a provider with no catalog entries, such as BACKEND,
        // yields an empty list rather than null.
        List<AIModel> models = new ArrayList<>();
        
        for (AIModel model : AVAILABLE_MODELS) {
            // Reference comparison; matches keep catalog insertion order.
            if (model.getProvider() == provider) {
                models.add(model);
            }
        }
        
        return models;
    }
    
    /**
     * 根据ID获取模型
     */
    public static AIModel getModelById(String id) {
        // Linear scan with case-sensitive equals on the id; a null or unknown id matches nothing,
        // because equals(null) is false, and the method falls through to null, so callers must
        // null-check.
        for (AIModel model : AVAILABLE_MODELS) {
            if (model.getId().equals(id)) {
                return model;
            }
        }
        return null;
    }
    
    /**
     * 根据显示名称获取模型
     */
    public static AIModel getModelByName(String name) {
        // Same scan as getModelById but on the display name. Pass the bare name, not the toString
        // result, which adds the provider in parentheses and so never matches.
        for (AIModel model : AVAILABLE_MODELS) {
            if (model.getName().equals(name)) {
                return model;
            }
        }
        // Reached when no display name matches, including for a null argument.
        return null;
    }
    
    /**
     * 获取默认模型
     */
    public static AIModel getDefaultModel() {
        // 默认使用 Claude Sonnet 4
        return getModelById("claude-sonnet-4-20250514");
    }
}
