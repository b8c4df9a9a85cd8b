/*
 * Sends messages through the shared test helpers and through the service's batch, resend and save
 * methods. It then reads the message, locale, receiver and per-channel copy tables directly to
 * check what was stored and delivered. column runs a query and keeps the first value of each row;
 * channels and receivers build on it to list the successful channel copies and the unread
 * receivers of one message. Deliveries are read from the in-process message-queue list. One test
 * renames a table to force a save failure and restores it in finally.
 */
package kd.bos.workflow.message.service;

import static kd.bos.workflow.message.TestMessages.message;
import static kd.bos.workflow.message.TestMessages.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mq.MQFactory;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

class SendMessageTest {

    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    /**
     * Keeps the first value of each row, so callers select a single column; an empty result gives
     * an empty list.
     */
    private static List<Object> column(String sql, Object... params) {
        return DB.query(sql, params).stream().map(row -> row.values().iterator().next()).collect(Collectors.toList());
    }

    private static List<Object> channels(long messageId) {
        // Only copies with status success count, sorted by channel so the check does not depend on
        // send order.
        return column("select fchannel from t_wf_failmessage where fmessageid = ? and fstatus = 'success' order by fchannel", messageId);
    }

    private static List<Object> receivers(long messageId) {
        // Only unread receiver rows are listed, ordered by receiver id.
        return column("select freceiverid from t_wf_msgreceiver where fmessageid = ? and freadstate = 'unread' order by freceiverid", messageId);
    }

    /**
     * Builds a message for the message-center and email channels with tag, entity and business id
     * set, the fields batch validation checks. Tests then clear or change one field at a time.
     */
    private static MessageInfo batchMessage(String title, Long userId) {
        MessageInfo info = message(title, "message", "mc,email", userId);
        info.setTag("expense");
        info.setEntityNumber("wf_demo_bill");
        info.setBizDataId(42L);
        return info;
    }

    @Test
    void sendMessageSavesEveryLanguageAndDeliversEachChannelCopy() {
        // Two receivers and two channels. The per-locale title set below replaces the helper's
        // title.
        MessageInfo info = message("Approved", "message", "mc,email", 300001L, 300002L);
        LocaleString title = new LocaleString();
        title.put("zh_CN", "已审批");
        title.put("en_US", "Approved");
        info.setMessageTitle(title);
        info.setEntityNumber("wf_demo_bill");
        info.setBizDataId(42L);
        // The mobLinkParams flag asks the service to build a mobile URL, stored in fmobcontenturl.
        // With no mobile form given, the main form id fills both form-id parameters.
        info.getParams().put("mobLinkParams", Map.of("isGenerateMobUrl", true));
        long id = send(info);

        // Each locale of the title is saved in its own row. The zh_CN content row holds the
        // content the helper made from the title.
        assertEquals(List.of("Approved"), column("select ftitle from t_wf_message_l where fid = ? and flocaleid = 'en_US'", id));
        assertEquals(List.of("Approved content"), column("select fcontent from t_wf_message_l where fid = ? and flocaleid = 'zh_CN'", id));
        assertEquals(List.of("http://localhost:8080/ierp/integration/yzjShareOpen.do?formId=wf_demo_bill&mb_formId=wf_demo_bill"
                + "&pkId=42&accountId=acct_1"), column("select fmobcontenturl from t_wf_message where fid = ?", id));
        // Both receivers start unread.
        assertEquals(List.of(300001L, 300002L), receivers(id));
        // One success row per channel.
        assertEquals(List.of("email", "mc"), channels(id));
        // The last delivered item is the email copy, carrying the email notify type and the
        // message's own id.
        int delivered = MQFactory.delivered().size();
        MessageInfo email = MQFactory.delivered().get(delivered - 1);
        assertEquals(List.of("email", id), List.of(email.getNotifyType(), email.getId()));

        // Resending by channel-copy id and then by message info each deliver one more copy, so the
        // queue grows by two. The first resent copy keeps the full multi-locale title.
        service.resendMessageByIds(List.of(email.getChannelMsgId()));
        service.resendMessageByMsgInfos(List.of(email));
        assertEquals(delivered + 2, MQFactory.delivered().size());
        assertEquals(title, MQFactory.delivered().get(delivered).getMessageTitle());
    }

    @Test
    void batchSendMessagesSendsThePassingMessagesAndNamesWhatTheOthersLack() {
        // Each bad message lacks or spoils one field, and the good one must still be sent.
        MessageInfo good = batchMessage("Good", 300101L);
        MessageInfo noTitle = batchMessage(null, 300102L);
        noTitle.setContent("body");
        MessageInfo noContent = batchMessage("No content", 300102L);
        noContent.setContent(null);
        MessageInfo noTag = batchMessage("No tag", 300102L);
        noTag.setTag(null);
        MessageInfo noSender = batchMessage("No sender", 300102L);
        noSender.setSenderId(null);
        MessageInfo noEntity = batchMessage("No entity", 300102L);
        noEntity.setEntityNumber(null);
        MessageInfo unknownSender = batchMessage("Unknown sender", 300102L);
        unknownSender.setSenderId(999L);
        MessageInfo unknownEntity = batchMessage("Unknown entity", 300102L);
        unknownEntity.setEntityNumber("no_such_bill");

        Map<String, Object> result = service.batchSendMessages(
                List.of(good, noTitle, noContent, noTag, noSender, noEntity, unknownSender, unknownEntity));

        // The batch as a whole reports success even when some messages fail validation. Failures
        // are listed in failMsgs, keyed by the MessageInfo object.
        assertEquals(true, result.get("success"));
        Map<?, ?> data = (Map<?, ?>) result.get("data");
        assertEquals(List.of(good.getId()), data.get("successMsgIds"));
        Map<?, ?> failMsgs = (Map<?, ?>) data.get("failMsgs");
        assertEquals("messageInfo[ messagetitle ] property is empty", failMsgs.get(noTitle));
        assertEquals("messageInfo[ messagecontent ] property is empty", failMsgs.get(noContent));
        assertEquals("messageInfo[ tag ] property is empty", failMsgs.get(noTag));
        assertEquals("messageInfo[ senderId or messageSenderName ] property is empty", failMsgs.get(noSender));
        assertEquals("messageInfo[ entitynumber and source | nestEntityNumber and nestAppId ] property is empty", failMsgs.get(noEntity));
        assertEquals("MessageCenterServiceImpl--senderId is unable in system", failMsgs.get(unknownSender));
        assertEquals("MessageCenterServiceImpl-- no_such_bill isnot exist", failMsgs.get(unknownEntity));
        // Seven failures, one for each bad message, while only good is listed in successMsgIds.
        assertEquals(7, failMsgs.size());
        assertEquals(List.of(300101L), receivers(good.getId()));
        assertEquals(List.of("email", "mc"), channels(good.getId()));
        // All the failing messages were addressed to 300102, and no receiver row exists for that
        // user, so a failed message saves nothing.
        assertEquals(List.of(0L), column("select count(*) from t_wf_msgreceiver where freceiverid = 300102"));
    }

    @Test
    void batchSendMessagesReportsCopiesThatCouldNotBeSaved() {
        // Renaming the channel-copy table makes the copy save fail. finally renames it back even
        // if the call throws, so later tests find the table.
        DB.execute(DBRoute.workflow, "alter table t_wf_failmessage rename to t_wf_failmessage_away");
        Map<String, Object> result;
        try {
            result = service.batchSendMessages(List.of(batchMessage("Not saved", 300601L)));
        } finally {
            DB.execute(DBRoute.workflow, "alter table t_wf_failmessage_away rename to t_wf_failmessage");
        }
        // A copy that cannot be saved makes the batch report success false.
        assertEquals(false, result.get("success"));
    }

    @Test
    void paramsTooLongForTheConfigAreLeftOutWhole() {
        MessageInfo info = message("Long params", "message", "mc", 300701L);
        // The 2100-character value is longer than the configured params limit, so that entry is
        // dropped whole while the short bizKey is kept.
        info.getParams().put("note", "x".repeat(2100));
        info.getParams().put("bizKey", "B-1");
        long id = send(info);
        // Reads the message back through getMessageById to see which params were stored.
        MessageInfo saved = (MessageInfo) ((List<?>) service.getMessageById(List.of(id)).get("messageInfos")).get(0);
        assertEquals("B-1", saved.getParams().get("bizKey"));
        assertFalse(saved.getParams().containsKey("note"));
    }

    @Test
    void workflowSceneMessagesReachTheWorkflowFormsAndTemplateMessagesTakeTheTemplateText() {
        List<MessageInfo> infos = new ArrayList<>();
        // Four messages with the scenes toHandle, processEnd, handled and none, all sent only on
        // the message-center channel.
        for (String scene : new String[]{"toHandle", "processEnd", "handled", null}) {
            MessageInfo info = batchMessage("Scene " + scene, 300501L);
            info.setNotifyType("mc");
            info.setTplScene(scene);
            infos.add(info);
        }
        Map<?, ?> data = (Map<?, ?>) service.batchSendMessages(infos).get("data");
        assertEquals(infos.stream().map(MessageInfo::getId).collect(Collectors.toList()), data.get("successMsgIds"));
        // Ordered by title, the rows are Scene handled, Scene null, Scene processEnd and Scene
        // toHandle. So handled goes to wf_hitaskinst, no scene keeps wf_demo_bill, processEnd goes
        // to wf_hiprocinst and toHandle goes to wf_task.
        assertEquals(List.of("wf_hitaskinst", "wf_demo_bill", "wf_hiprocinst", "wf_task"),
                column("select fentitynumber from t_wf_message where ftitle like 'Scene %' order by ftitle"));

        // With no title and no content, the audit template fills both in every locale, and the
        // delivered copy carries the template content.
        MessageInfo withTemplate = batchMessage(null, 300502L);
        withTemplate.setContent(null);
        withTemplate.setTplScene("audit");
        long id = send(withTemplate);
        assertEquals(List.of("Bill audited", "The bill was audited, please have a look."),
                new ArrayList<>(DB.query("select ftitle, fcontent from t_wf_message_l where fid = ? and flocaleid = 'en_US'", id).get(0).values()));
        assertEquals(List.of("单据已审核"), column("select ftitle from t_wf_message_l where fid = ? and flocaleid = 'zh_CN'", id));
        assertEquals("The bill was audited, please have a look.",
                MQFactory.delivered().get(MQFactory.delivered().size() - 1).getMessageContent().get("en_US"));
    }

    @Test
    void sendingToAllIsKeptOnlyForNoticesAndActivitiesOnTheSystemNoticeChannel() {
        // A message with no receivers and no to-all flag is not sent and leaves no channel copy.
        MessageInfo noReceiver = message("Nobody", "message", "mc");
        noReceiver.setUserIds(null);
        assertEquals(0L, send(noReceiver));
        assertEquals(List.of(0L), column("select count(*) from t_wf_failmessage where ftitle = 'Nobody'"));
        // Send-to-all is refused for a plain message even on the system-notice channel, and for a
        // notice that also goes to the message center.
        for (String[] typeAndChannels : new String[][]{{"message", "sysnotice"}, {"notice", "mc,sysnotice"}}) {
            MessageInfo notToAll = message("Not to all", typeAndChannels[0], typeAndChannels[1]);
            notToAll.setUserIds(null);
            notToAll.setToAll(true);
            assertEquals(0L, send(notToAll));
        }
        // With named receivers the to-all flag does not widen the audience: only that user gets a
        // row.
        MessageInfo named = message("Named", "activity", "sysnotice", 300201L);
        named.setToAll(true);
        assertEquals(List.of(300201L), receivers(send(named)));

        MessageInfo toAll = message("Everybody", "notice", "sysnotice");
        toAll.setUserIds(null);
        toAll.setToAll(true);
        long id = send(toAll);
        // A to-all notice reaches every enabled user, and each receiver row is marked to-all.
        assertEquals(column("select fid from t_sec_user where fenable = '1' order by fid"), receivers(id));
        assertEquals(List.of("1"), column("select distinct ftoall from t_wf_msgreceiver where fmessageid = ?", id));
    }

    @Test
    void everySendKeepsAMessageCenterCopyAndSysnoticeOnlyForNoticesAndActivities() {
        // A message-type send without mc still gets an mc copy, and sysnotice is dropped for this
        // type.
        assertEquals(List.of("email", "mc"), channels(send(message("No mc", "message", "email,sysnotice", 300301L))));
        // When no channels are given, the notice type's own channels are used.
        assertEquals(List.of("mc", "sysnotice"), channels(send(message("Type channels", "notice", null, 300302L))));
        // An activity keeps sysnotice and also gets an mc copy.
        assertEquals(List.of("mc", "sysnotice"), channels(send(message("Activity", "activity", "sysnotice", 300303L))));
    }

    @Test
    void saveMessageHandsTwentyReceiversOrMoreToTheBusinessJob() {
        List<String> jobs = new ArrayList<>();
        Logger logger = Logger.getLogger("kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil");
        // Collects the log records of the publish utility's logger. A record is taken as the sign
        // that the save was handed to the async business job.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                jobs.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            // Runs once with 19 receivers and once with 20 to find the cutoff.
            for (long count = 19; count <= 20; count++) {
                MessageInfo info = message("Many " + count, "message", "mc");
                List<Long> userIds = new ArrayList<>();
                // Ids run from 300400+100*count up to, but not including, 300400+101*count, which
                // gives exactly count receivers. For 19 that is 302300 to 302318.
                for (long userId = 300400 + 100 * count; userId < 300400 + 101 * count; userId++) {
                    userIds.add(userId);
                }
                info.setUserIds(userIds);
                // saveMessage is called directly with a preset id, which the receiver query then
                // uses.
                info.setId(300400L + count);
                service.saveMessage(info);
                // Both sizes end with every receiver saved, whichever path ran.
                assertEquals(userIds, receivers(info.getId()));
            }
        } finally {
            // Detached in finally so the handler does not stay on the shared logger.
            logger.removeHandler(handler);
        }
        // Only one job record appears, from the 20-receiver run, so 20 receivers reach the
        // business job and 19 do not.
        assertEquals(List.of("run business message job asyncSaveMessage"), jobs);
    }
}
