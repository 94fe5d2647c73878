package crash.liuyao.ai;

/**
 * AI服务提供商
 * The constant names are stored and parsed back with name()/valueOf(), so they must not change.
 */
public enum AIProvider {
    OPENAI("OpenAI"),
    GEMINI("Google Gemini"),
    CLAUDE("Anthropic Claude"),
    BACKEND("后端服务");

    private final String displayName;

    AIProvider(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Label for display only; stored values use the constant name, as the class note says.
     */
    public String getDisplayName() {
        return displayName;
    }
}
