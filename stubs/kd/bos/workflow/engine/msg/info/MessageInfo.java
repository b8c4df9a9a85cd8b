// Stand-in for the host platform's MessageInfo: the message a caller sends, and each channel copy of it.
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;

// Field names are the JSON keys of the content test page, which fills them by reflection.
public class MessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String title;
    private String content;
    private ILocaleString messageTitle;
    private ILocaleString messageContent;
    private ILocaleString senderName;
    private ILocaleString messageTag;
    private String tag;
    private List<Long> userIds;
    private boolean toAll;
    private String type;
    private String notifyType;
    private Long senderId;
    private Date sendTime;
    private String entityNumber;
    private Long bizDataId;
    private String bizType;
    private String operation;
    private String contentUrl;
    private String mobContentUrl;
    private String source;
    private String templateNumber;
    private String tplScene;
    private String nestEntityNumber;
    private Long nestBillId;
    private String nestBillno;
    private String nestAppid;
    private Long channelMsgId;
    private Map<String, Object> params = new HashMap<>();
    private MessageAttachment attachment;

    public MessageInfo copy() {
        MessageInfo c = new MessageInfo();
        c.id = id;
        c.title = title;
        c.content = content;
        c.messageTitle = copyOf(messageTitle);
        c.messageContent = copyOf(messageContent);
        c.senderName = copyOf(senderName);
        c.messageTag = copyOf(messageTag);
        c.tag = tag;
        c.userIds = userIds == null ? null : new ArrayList<>(userIds);
        c.toAll = toAll;
        c.type = type;
        c.notifyType = notifyType;
        c.senderId = senderId;
        c.sendTime = sendTime;
        c.entityNumber = entityNumber;
        c.bizDataId = bizDataId;
        c.bizType = bizType;
        c.operation = operation;
        c.contentUrl = contentUrl;
        c.mobContentUrl = mobContentUrl;
        c.source = source;
        c.templateNumber = templateNumber;
        c.tplScene = tplScene;
        c.nestEntityNumber = nestEntityNumber;
        c.nestBillId = nestBillId;
        c.nestBillno = nestBillno;
        c.nestAppid = nestAppid;
        c.channelMsgId = channelMsgId;
        c.params = params == null ? null : new HashMap<>(params);
        c.attachment = attachment;
        return c;
    }

    private static ILocaleString copyOf(ILocaleString value) {
        if (value == null) {
            return null;
        }
        ILocaleString copy = new LocaleString();
        copy.putAll(value);
        return copy;
    }

    public void putParam(String key, Object value) {
        if (params == null) {
            params = new HashMap<>();
        }
        params.put(key, value);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ILocaleString getMessageTitle() {
        return messageTitle;
    }

    public void setMessageTitle(ILocaleString messageTitle) {
        this.messageTitle = messageTitle;
    }

    public ILocaleString getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(ILocaleString messageContent) {
        this.messageContent = messageContent;
    }

    public ILocaleString getMessageSenderName() {
        return senderName;
    }

    public void setMessageSenderName(ILocaleString senderName) {
        this.senderName = senderName;
    }

    public ILocaleString getMessageTag() {
        return messageTag;
    }

    public void setMessageTag(ILocaleString messageTag) {
        this.messageTag = messageTag;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<Long> getUserIds() {
        return userIds;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }

    public boolean isToAll() {
        return toAll;
    }

    public void setToAll(boolean toAll) {
        this.toAll = toAll;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(String notifyType) {
        this.notifyType = notifyType;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public Date getSendTime() {
        return sendTime;
    }

    public void setSendTime(Date sendTime) {
        this.sendTime = sendTime;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    public String getBizType() {
        return bizType;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getMobContentUrl() {
        return mobContentUrl;
    }

    public void setMobContentUrl(String mobContentUrl) {
        this.mobContentUrl = mobContentUrl;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public String getTplScene() {
        return tplScene;
    }

    public void setTplScene(String tplScene) {
        this.tplScene = tplScene;
    }

    public String getNestEntityNumber() {
        return nestEntityNumber;
    }

    public void setNestEntityNumber(String nestEntityNumber) {
        this.nestEntityNumber = nestEntityNumber;
    }

    public Long getNestBillId() {
        return nestBillId;
    }

    public void setNestBillId(Long nestBillId) {
        this.nestBillId = nestBillId;
    }

    public String getNestBillno() {
        return nestBillno;
    }

    public String getNestAppid() {
        return nestAppid;
    }

    public void setNestAppid(String nestAppid) {
        this.nestAppid = nestAppid;
    }

    public Long getChannelMsgId() {
        return channelMsgId;
    }

    public void setChannelMsgId(Long channelMsgId) {
        this.channelMsgId = channelMsgId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public MessageAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(MessageAttachment attachment) {
        this.attachment = attachment;
    }
}
