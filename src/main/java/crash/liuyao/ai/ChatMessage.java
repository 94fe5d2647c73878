/*
 * Immutable message that pairs a Role with its text; the three static factories are shorthand for
 * the constructor, and a conversation is built as an ordered list of these.
 */
package crash.liuyao.ai;

/**
 * 对话消息：一条带角色的消息，角色值按后端接口的JSON "role" 字段发送
 */
public class ChatMessage {

    /**
     * getValue returns the lowercase role string that is sent; the constant names themselves never
     * appear in a request.
     */
    public enum Role {
        SYSTEM("system"),
        USER("user"),
        ASSISTANT("assistant");

        private final String value;

        Role(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final Role role;
    private final String content;

    public ChatMessage(Role role, String content) {
        this.role = role;
        this.content = content;
    }

    public static ChatMessage system(String content) {
        return new ChatMessage(Role.SYSTEM, content);
    }

    public static ChatMessage user(String content) {
        return new ChatMessage(Role.USER, content);
    }

    public static ChatMessage assistant(String content) {
        return new ChatMessage(Role.ASSISTANT, content);
    }

    public Role getRole() {
        return role;
    }

    public String getContent() {
        return content;
    }
}
