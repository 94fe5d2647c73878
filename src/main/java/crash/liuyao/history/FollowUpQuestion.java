/*
 * Mutable record for one follow-up question. id and createTime are fixed at construction, while
 * question, answer, model and token counts have setters, so a pending row can be filled in when
 * its reply arrives, or copied over a stored row with the same id.
 */
package crash.liuyao.history;

import java.util.Date;

/**
 * One follow-up question on a divination record, with its answer and token counts. Stored by Gson
 * inside DivinationHistory, so the field names are the JSON keys.
 */
public class FollowUpQuestion {
    /**
     * Matching key between a row on screen and its stored copy; it has no setter, so it never
     * changes after construction.
     */
    private String id;
    private String question;
    private String answer;
    private String modelUsed;
    /**
     * Set to the moment of construction by both constructors; it has no setter.
     */
    private Date createTime;
    private int inputTokens;
    private int outputTokens;

    /**
     * The four-argument form starts both token counts at 0, suited to a row whose answer has not
     * arrived yet.
     */
    public FollowUpQuestion(String id, String question, String answer, String modelUsed) {
        this(id, question, answer, modelUsed, 0, 0);
    }

    public FollowUpQuestion(String id, String question, String answer, String modelUsed,
                            int inputTokens, int outputTokens) {
        this.id = id;
        this.question = question;
        this.answer = answer;
        this.modelUsed = modelUsed;
        this.inputTokens = inputTokens;
        this.outputTokens = outputTokens;
        this.createTime = new Date();
    }

    public String getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getModelUsed() {
        return modelUsed;
    }

    public void setModelUsed(String modelUsed) {
        this.modelUsed = modelUsed;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public int getInputTokens() {
        return inputTokens;
    }

    public void setInputTokens(int inputTokens) {
        this.inputTokens = inputTokens;
    }

    public int getOutputTokens() {
        return outputTokens;
    }

    public void setOutputTokens(int outputTokens) {
        this.outputTokens = outputTokens;
    }
}
