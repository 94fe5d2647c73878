/*
 * Immutable result of one AI request: either a success carrying raw and extracted text, token
 * counts, model and elapsed time, or a failure carrying only an error message and optionally the
 * model. The two static factories choose which; failures store zero tokens and null text.
 * mergeTokens combines the usage of two consecutive successful requests into one result. The
 * formatting methods turn the stored values into the reply text, a token report and a cost
 * estimate derived from the model's per-million prices.
 */
package crash.liuyao.ai;

/**
 * AI 响应类
 */
public class AIResponse {
    /**
     * 原始内容
     */
    private final String rawResponse;
    /**
     * Extracted answer text, kept separately from rawResponse; null for failures.
     */
    private final String content;
    private final int inputTokens;
    private final int outputTokens;
    private final int totalTokens;
    private final AIModel model;
    private final long processingTimeMs;
    private final boolean success;
    private final String errorMessage;

    public AIResponse(String rawResponse, String content, int inputTokens, int outputTokens, 
             AIModel model, long processingTimeMs, boolean success, String errorMessage) {
        this.rawResponse = rawResponse;
        this.content = content;
        this.inputTokens = inputTokens;
        this.outputTokens = outputTokens;
        // Always the sum of the two counts, for example 120 input and 80 output give 200; int
        // arithmetic, so a sum above Integer.MAX_VALUE wraps negative.
        this.totalTokens = inputTokens + outputTokens;
        this.model = model;
        this.processingTimeMs = processingTimeMs;
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public static AIResponse success(String rawResponse, String content, int inputTokens, int outputTokens,
                                     AIModel model, long processingTimeMs) {
        return new AIResponse(rawResponse, content, inputTokens, outputTokens,
                             model, processingTimeMs, true, null);
    }

    public static AIResponse error(String errorMessage, AIModel model) {
        // Failures carry null raw text and content, zero tokens and zero time; the model may be
        // null here.
        return new AIResponse(null, null, 0, 0, model, 0, false, errorMessage);
    }

    /**
     * 合并多个AIResponse的Token使用量
     * @param first 第一个响应
     * @param second 第二个响应
     * @return 合并后的响应
     */
    public static AIResponse mergeTokens(AIResponse first, AIResponse second) {
        // A failure on either side yields a new error labelled with the first response's model,
        // and both token counts are dropped.
        if (!first.success || !second.success) {
            return AIResponse.error("Cannot merge failed responses", first.model);
        }

        // Example: first 100 in and 50 out in 200 ms, second 300 in and 80 out in 400 ms, merge to
        // 400 in, 130 out, 530 total and 600 ms, with text and model taken from the second.
        int totalInput = first.inputTokens + second.inputTokens;
        int totalOutput = first.outputTokens + second.outputTokens;
        long totalTime = first.processingTimeMs + second.processingTimeMs;

        // 使用第二个响应的内容，但合并token使用量
        return new AIResponse(
            second.rawResponse,
            second.content,
            totalInput,
            totalOutput,
            second.model,
            totalTime,
            true,
            null
        );
    }

    public String getContent() {
        return content;
    }
    public String getRawResponse() {
        return rawResponse;
    }

    public int getInputTokens() {
        return inputTokens;
    }

    public int getOutputTokens() {
        return outputTokens;
    }

    public int getTotalTokens() {
        return totalTokens;
    }

    public AIModel getModel() {
        return model;
    }

    public long getProcessingTimeMs() {
        return processingTimeMs;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * 获取回答内容（包含 Token 使用量统计）
     */
    public String getFullAnswerWithTokenUsage() {
        // Failures return only the error line. Successful responses need a non-null model, or
        // model.getName() below throws.
        if (!success) {
            return "请求失败：" + errorMessage;
        }
        
        StringBuilder full = new StringBuilder();
        
        // 添加回答内容
        full.append(content).append("\n\n");
        
        // 添加 Token 使用量
        full.append("=========Token 使用统计=========\n");
        full.append("模型：").append(model.getName()).append("\n");
        full.append("输入 Tokens: ").append(inputTokens).append("\n");
        full.append("输出 Tokens: ").append(outputTokens).append("\n");
        full.append("总 Tokens: ").append(totalTokens).append("\n");
        full.append("处理时间: ").append(processingTimeMs).append(" ms\n");
        // Reuses getEstimatedCost, so the report and the standalone cost string show the same
        // figure.
        full.append("\n").append(getEstimatedCost()).append("\n");
        
        return full.toString();
    }
    
    /**
     * 获取纯净回答内容
     */
    public String getCleanContent() {
        // Returns the text without the statistics block; failures produce the same error string as
        // getFullAnswerWithTokenUsage.
        if (!success) {
            return "请求失败：" + errorMessage;
        }
        return content;
    }

    /**
     * 计算预估费用（美元及人民币）
     */
    public String getEstimatedCost() {
        if (!success) {
            return "费用估算: 请求失败";
        }

        // Example: 1,000 input and 500 output tokens at prices of 3.00 and 15.00 per million give
        // 0.003 + 0.0075 = 0.0105 dollars.
        double inputCost = (inputTokens / 1_000_000.0) * model.getInputPricePerMillion();
        double outputCost = (outputTokens / 1_000_000.0) * model.getOutputPricePerMillion();
        double totalCost = inputCost + outputCost;

        // 粗略按照 7.2 的汇率换成人民币
        double cnyCost = totalCost * 7.2;

        // Dollars to five decimals and yuan to four, so the example above prints $0.01050 and
        // ¥0.0756.
        return String.format("费用估算: $%.5f (约 ¥%.4f)", totalCost, cnyCost);
    }
}
