/*
 * Holds one record: the question and its input strings, the paipanJson string, the first answer
 * with its modelUsed string, a creation time and a list of follow-up questions. Token counts are
 * stored here for the first exchange only; the getTotal methods add each follow-up's input and
 * output counts on top of them. equals compares id, question, yao numbers, time, gender, creation
 * time and the follow-up lists, while hashCode uses the same fields minus the list.
 */
package crash.liuyao.history;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class DivinationHistory {
    private String id;
    private String question;
    private String yaoNumbers;
    private String time;
    private String gender;
    private String paipanJson;
    private String initialAnswer;
    private String modelUsed;
    private Date createTime;
    /**
     * Starts as an empty ArrayList from the no-arg constructor, which the other constructor also
     * runs first; setFollowUpQuestions can replace it with any list, including null.
     */
    private List<FollowUpQuestion> followUpQuestions;

    // Token统计
    private int initialInputTokens;    // 首次提问输入Token
    /**
     * Counts for the first request only; follow-up counts live in each FollowUpQuestion and are
     * summed by the getTotal methods.
     */
    private int initialOutputTokens;   // 首次提问输出Token

    // 构造函数
    public DivinationHistory() {
        this.followUpQuestions = new ArrayList<>();
    }

    public DivinationHistory(String id, String question, String yaoNumbers, String time, 
                           String gender, String paipanJson, String initialAnswer, String modelUsed) {
        // Runs the no-arg constructor first so the follow-up list exists before the other fields
        // are set; createTime and both token counts keep their defaults, null and zero.
        this();
        this.id = id;
        this.question = question;
        this.yaoNumbers = yaoNumbers;
        this.time = time;
        this.gender = gender;
        this.paipanJson = paipanJson;
        this.initialAnswer = initialAnswer;
        this.modelUsed = modelUsed;
    }

    // Getters and Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getYaoNumbers() {
        return yaoNumbers;
    }

    public void setYaoNumbers(String yaoNumbers) {
        this.yaoNumbers = yaoNumbers;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPaipanJson() {
        return paipanJson;
    }

    public void setPaipanJson(String paipanJson) {
        this.paipanJson = paipanJson;
    }

    public String getInitialAnswer() {
        return initialAnswer;
    }

    public void setInitialAnswer(String initialAnswer) {
        this.initialAnswer = initialAnswer;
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

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    // 追问相关方法
    public List<FollowUpQuestion> getFollowUpQuestions() {
        // When the field is null this returns a new empty list that is not stored, so items added
        // to it are not kept by this record.
        return followUpQuestions != null ? followUpQuestions : new ArrayList<>();
    }

    public void setFollowUpQuestions(List<FollowUpQuestion> followUpQuestions) {
        this.followUpQuestions = followUpQuestions;
    }

    public void addFollowUpQuestion(FollowUpQuestion followUp) {
        // Adds to the stored list directly, so it needs that list to be non-null and mutable.
        this.followUpQuestions.add(followUp);
    }

    // 工具方法
    public String getDisplayTitle() {
        // 返回简短的显示标题，超过20个字符时截断
        if (question.length() > 20) {
            // Expects a non-null question. Example: a 25-character question returns its first 20
            // characters plus "...", 23 characters in all, while one of exactly 20 characters is
            // returned unchanged.
            return question.substring(0, 20) + "...";
        }
        return question;
    }

    // Token统计相关方法
    public int getInitialInputTokens() {
        return initialInputTokens;
    }

    public void setInitialInputTokens(int initialInputTokens) {
        this.initialInputTokens = initialInputTokens;
    }

    public int getInitialOutputTokens() {
        return initialOutputTokens;
    }

    public void setInitialOutputTokens(int initialOutputTokens) {
        this.initialOutputTokens = initialOutputTokens;
    }

    /**
     * 获取总Token使用量
     */
    public int getTotalTokens() {
        // Sums the first exchange's input and output, then both counts of every follow-up; for
        // example 100 + 50 with one follow-up of 30 + 20 gives 200.
        int total = initialInputTokens + initialOutputTokens;
        for (FollowUpQuestion followUp : followUpQuestions) {
            total += followUp.getInputTokens() + followUp.getOutputTokens();
        }
        return total;
    }

    /**
     * 获取总输入Token
     */
    public int getTotalInputTokens() {
        int total = initialInputTokens;
        for (FollowUpQuestion followUp : followUpQuestions) {
            total += followUp.getInputTokens();
        }
        return total;
    }

    /**
     * 获取总输出Token
     */
    public int getTotalOutputTokens() {
        int total = initialOutputTokens;
        for (FollowUpQuestion followUp : followUpQuestions) {
            total += followUp.getOutputTokens();
        }
        return total;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DivinationHistory that = (DivinationHistory) o;
        // Compares the follow-up lists by their own equals, but leaves out paipanJson,
        // initialAnswer, modelUsed and the token counts.
        return Objects.equals(id, that.id) &&
               Objects.equals(question, that.question) &&
               Objects.equals(yaoNumbers, that.yaoNumbers) &&
               Objects.equals(time, that.time) &&
               Objects.equals(gender, that.gender) &&
               Objects.equals(createTime, that.createTime) &&
               Objects.equals(followUpQuestions, that.followUpQuestions);
    }

    @Override
    public int hashCode() {
        // Hashes a subset of the fields equals compares, leaving out the follow-up list, so
        // records that are equal still get equal hashes.
        return Objects.hash(id, question, yaoNumbers, time, gender, createTime);
    }
}
