// Stand-in for the host platform's MessageRequestInfo: the conditions of a message query made through the API.
package kd.bos.workflow.api;

public class MessageRequestInfo {

    private int start;
    private int limit;
    private Long userId;
    private String entityNumber;
    private String title;
    private String tag;
    private String msgType;
    private Boolean unread;
    private String linkMsgType;
    private String source;

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public Boolean getUnread() {
        return unread;
    }

    public void setUnread(Boolean unread) {
        this.unread = unread;
    }

    public String getLinkMsgType() {
        return linkMsgType;
    }

    public void setLinkMsgType(String linkMsgType) {
        this.linkMsgType = linkMsgType;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }
}
