/*
 * Immutable description of one selectable model: its lookup id, display name, provider, input and
 * output prices per million tokens, context length and two capability flags. All values are fixed
 * at construction. AIModelManager creates each instance in its catalog, and AIResponse reads the
 * two prices to estimate the cost of a request. toString renders the display name followed by the
 * provider's display name in parentheses.
 */
package crash.liuyao.ai;

/**
 * AI模型配置类
 */
public class AIModel {
    /**
     * Exact, case-sensitive key that AIModelManager.getModelById compares against.
     */
    private final String id;
    /**
     * Matched by AIModelManager.getModelByName and printed in toString and in the token report of
     * AIResponse.
     */
    private final String name;
    private final AIProvider provider;
    private final double inputPricePerMillion;  // 每百万输入token价格（美元）
    private final double outputPricePerMillion; // 每百万输出token价格（美元）
    private final int contextLength;           // 上下文长度
    private final boolean supportsVision;      // 是否支持视觉
    private final boolean supportsFunction;    // 是否支持函数调用
    
    public AIModel(String id, String name, AIProvider provider, 
                   double inputPricePerMillion, double outputPricePerMillion,
                   int contextLength, boolean supportsVision, boolean supportsFunction) {
        this.id = id;
        this.name = name;
        this.provider = provider;
        this.inputPricePerMillion = inputPricePerMillion;
        this.outputPricePerMillion = outputPricePerMillion;
        this.contextLength = contextLength;
        this.supportsVision = supportsVision;
        this.supportsFunction = supportsFunction;
    }
    
    public String getId() { return id; }
    public String getName() { return name; }
    public AIProvider getProvider() { return provider; }
    public double getInputPricePerMillion() { return inputPricePerMillion; }
    public double getOutputPricePerMillion() { return outputPricePerMillion; }
    public int getContextLength() { return contextLength; }
    public boolean isSupportsVision() { return supportsVision; }
    public boolean isSupportsFunction() { return supportsFunction; }
    
    /**
     * 获取显示名称
     */
    @Override
    public String toString() {
        // Requires a non-null provider or this throws NullPointerException; a name "X" whose
        // provider display name is "Y" gives "X (Y)".
        return name + " (" + provider.getDisplayName() + ")";
    }
}
