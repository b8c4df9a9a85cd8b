// Stand-in for the host platform's FailMessageUtil: keeps each channel copy (as JSON) with its delivery outcome, and resends copies.
package kd.bos.message.service.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.SendMessageContext;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class FailMessageUtil {
    private static final Log logger = LogFactory.getLog(FailMessageUtil.class);
    private static final String ENTITY = "wf_msg_failmessage";
    // Reads a copy back: multi-language values as LocaleString, fields without setters set directly.
    private static final ParserConfig PARSER = new ParserConfig();

    static {
        PARSER.putDeserializer(ILocaleString.class, new ObjectDeserializer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
                JSONObject values = parser.parseObject();
                if (values == null) {
                    return null;
                }
                LocaleString value = new LocaleString();
                values.forEach((lang, text) -> value.put(lang, text == null ? null : text.toString()));
                return (T) value;
            }

            @Override
            public int getFastMatchToken() {
                return JSONToken.LBRACE;
            }
        });
    }

    // One row per copy, keyed by its channelMsgId, in state "sending" until the consumer records the outcome.
    public static void saveFailMessage(List<MessageInfo> channelMessages, SendMessageContext context) {
        List<DynamicObject> rows = new ArrayList<>(channelMessages.size());
        Date now = new Date();
        for (MessageInfo copy : channelMessages) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("id", copy.getChannelMsgId());
            row.set("messageid", copy.getId());
            row.set("channel", copy.getNotifyType());
            row.set("status", "sending");
            row.set("title", cut(text(copy.getMessageTitle(), copy.getTitle()), 500));
            row.set("receivers", cut(copy.getUserIds() == null ? null : copy.getUserIds().toString(), 4000));
            row.set("channelcontent", JSON.toJSONString(copy));
            row.set("contenttag", cut(text(copy.getMessageTag(), copy.getTag()), 500));
            row.set("createdate", now);
            row.set("modifydate", now);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    // Publishes again the copies kept under the given channelMsgIds, and the given copies.
    public static void batchResendFailMessage(List<Long> channelMsgIds, List<MessageInfo> messageInfos) {
        List<MessageInfo> copies = new ArrayList<>();
        if (channelMsgIds != null && !channelMsgIds.isEmpty()) {
            for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, "id,channelcontent",
                    new QFilter[]{new QFilter("id", "in", channelMsgIds)})) {
                copies.add(JSON.parseObject(row.getString("channelcontent"), MessageInfo.class, PARSER, Feature.SupportNonPublicField));
            }
        }
        if (messageInfos != null) {
            copies.addAll(messageInfos);
        }
        logger.info(String.format("resend %s channel message(s)", copies.size()));
        MessagePublisher publisher = MQFactory.get().createSimplePublisher("workflow", "messagecenter_service");
        try {
            for (MessageInfo copy : copies) {
                publisher.publish(copy);
            }
        } finally {
            publisher.close();
        }
    }

    // The sender's name: the one given, else the sender user's name; null for system messages.
    public static Object getSenderName(MessageInfo messageInfo) {
        ILocaleString senderName = messageInfo.getMessageSenderName();
        if (senderName != null && !senderName.isEmpty()) {
            return senderName;
        }
        if (messageInfo.getSenderId() == null) {
            return null;
        }
        DynamicObject user = BusinessDataServiceHelper.loadSingle(messageInfo.getSenderId(), "bos_user", "id,name");
        return user == null ? null : new LocaleString(user.getString("name"));
    }

    private static String text(ILocaleString value, String plain) {
        return value != null && value.getLocaleValue() != null ? value.getLocaleValue() : plain;
    }

    private static String cut(String value, int max) {
        return value != null && value.length() > max ? value.substring(0, max) : value;
    }
}
