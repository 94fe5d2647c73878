/*
 * Immutable announcement as received from the server, with plain getters plus two derived views:
 * isHighPriority and the label from getTypeDisplayName.
 */
package crash.liuyao.announcement;

/**
 * 公告条目（服务器下发）
 */
public class AnnouncementItem {
    private final long id;
    private final String title;
    private final String content;
    private final String type;
    private final int priority;
    /**
     * canClose and forceShow are kept exactly as received; nothing in this class acts on them.
     */
    private final boolean canClose;
    private final boolean forceShow;

    public AnnouncementItem(long id, String title, String content, String type, int priority,
                            boolean canClose, boolean forceShow) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.type = type;
        this.priority = priority;
        this.canClose = canClose;
        this.forceShow = forceShow;
    }

    public long getId() { return id; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getType() { return type; }
    public int getPriority() { return priority; }
    public boolean isCanClose() { return canClose; }
    public boolean isForceShow() { return forceShow; }

    /**
     * Any priority above the default 0 counts as high.
     */
    public boolean isHighPriority() {
        return priority > 0;
    }

    /**
     * Only the exact, case-sensitive type "ERROR" gets the 重要 label; every other value, null
     * included, shows as 通知.
     */
    public String getTypeDisplayName() {
        if ("ERROR".equals(type)) {
            return "重要";
        }
        return "通知";
    }
}
