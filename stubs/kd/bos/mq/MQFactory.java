// Stand-in for the host platform's MQFactory: publishing hands each message at once to the host's consumer of its queue.
package kd.bos.mq;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.utils.MessageUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;
import kd.bos.workflow.service.impl.ServiceFactory;

/**
 * Unlike the platform's MQFactory, whose publishers hand messages to a broker for consumers that
 * run later and apart from the sender, publish here runs the consumer in the caller's thread
 * before it returns; only a MessageInfo sent to messagecenter_service has a consumer, and anything
 * else is logged and dropped.
 */
public class MQFactory {
    private static final Log logger = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();
    private static final String MESSAGE_CENTER_QUEUE = "messagecenter_service";
    private static final List<MessageInfo> DELIVERED = new CopyOnWriteArrayList<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                if (MESSAGE_CENTER_QUEUE.equals(queue) && message instanceof MessageInfo) {
                    deliver((MessageInfo) message);
                } else {
                    logger.info(String.format("no consumer for queue [%s/%s], dropped %s", region, queue, message));
                }
            }

            @Override
            public void close() {
            }
        };
    }

    // The message-center consumer: the mc copy is saved by the message-center service, the others go to outside servers;
    // a copy that fails is recorded as failed, as a queue consumer's error does not reach the publisher.
    private static void deliver(MessageInfo copy) {
        fillFromTemplate(copy);
        String channel = copy.getNotifyType();
        String failReason;
        if (MessageChannels.MC.getNumber().equalsIgnoreCase(channel)) {
            try {
                ((MessageCenterServiceImpl) ServiceFactory.getService("MessageCenterService")).saveMessage(copy);
                failReason = QueryServiceHelper.exists("wf_msg_message", copy.getId()) ? null : "message not saved";
            } catch (RuntimeException e) {
                failReason = e.getMessage();
            }
        } else {
            failReason = channelFailReason(channel);
            if (failReason == null) {
                logger.info(String.format("deliver [%s] copy [%s] of message [%s] to users %s: %s", channel, copy.getChannelMsgId(),
                        copy.getId(), copy.getUserIds(), copy.getMessageTitle() != null ? copy.getMessageTitle().getLocaleValue() : copy.getTitle()));
                DELIVERED.add(copy);
            }
        }
        if (failReason != null) {
            logger.info(String.format("[%s] copy [%s] of message [%s] failed: %s", channel, copy.getChannelMsgId(), copy.getId(), failReason));
        }
        // Because this runs inside publish, the row's status is already success or fail when
        // publish returns; with the platform's queue it would change only after the consumer ran.
        DB.execute(DBRoute.workflow, "update t_wf_failmessage set fstatus = ?, ffailreason = ?, fmodifydate = ? where fid = ?;",
                failReason == null ? "success" : "fail", failReason, new Date(), copy.getChannelMsgId());
    }

    // A copy that comes without title or content takes them from its template, in each language the template has.
    private static void fillFromTemplate(MessageInfo copy) {
        boolean noTitle = WfUtils.isEmpty(copy.getMessageTitle()) && WfUtils.isEmpty(copy.getTitle());
        boolean noContent = WfUtils.isEmpty(copy.getMessageContent()) && WfUtils.isEmpty(copy.getContent());
        if (!noTitle && !noContent) {
            return;
        }
        Map<String, Object> template = new HashMap<>();
        if (WfUtils.isNotEmpty(copy.getTemplateNumber())) {
            template = MessageUtils.getMessageTemplateLocalByNumber(copy.getTemplateNumber());
        }
        if (template.isEmpty() && WfUtils.isNotEmpty(copy.getEntityNumber()) && WfUtils.isNotEmpty(copy.getBizDataId())) {
            String scene = copy.getTplScene() != null ? copy.getTplScene() : copy.getBizType();
            template = MessageUtils.getMessageTemplateInfo(null, copy.getType(), MessageChannels.MC.getNumber(), scene, copy.getEntityNumber());
        }
        if (noTitle && template.get("title") != null) {
            copy.setMessageTitle((ILocaleString) template.get("title"));
        }
        if (noContent && template.get("content") != null) {
            copy.setMessageContent((ILocaleString) template.get("content"));
        }
    }

    private static String channelFailReason(String channel) {
        DataSet ds = DB.queryDataSet("bos.wf.MQFactory.channelFailReason", DBRoute.workflow,
                "select fenable from t_msg_channel where fnumber = ?;", new Object[]{channel});
        try {
            Iterator<Row> rows = ds.iterator();
            if (!rows.hasNext()) {
                return "no channel " + channel;
            }
            return "1".equals(rows.next().getString("fenable")) ? null : "channel " + channel + " is disabled";
        } finally {
            ds.close();
        }
    }

    // The channel copies delivered to outside servers (e-mail, sms, system notice, ...), oldest first.
    public static List<MessageInfo> delivered() {
        return Collections.unmodifiableList(DELIVERED);
    }
}
