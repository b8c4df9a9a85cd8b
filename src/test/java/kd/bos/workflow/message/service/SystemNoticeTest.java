/*
 * Covers the login-time push of system notices and activities, their timeouts, the switch for
 * login count correction, the unread-activity query filtered by app number, and how turning off
 * the popup or reading a message ends it. Messages go out on the system-notice channel, with an
 * optional systemNotice config in their params. Pushes are read back from the recording list in
 * the system-notice util. ageHours moves creation dates back to make a message look old. System
 * properties switch paths and are cleared in finally blocks.
 */
package kd.bos.workflow.message.service;

import static kd.bos.workflow.message.TestMessages.loginAs;
import static kd.bos.workflow.message.TestMessages.message;
import static kd.bos.workflow.message.TestMessages.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.util.sysnotice.SystemNoticeCommonUtil;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

class SystemNoticeTest {

    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    private static long sendNotice(String title, String type, Map<String, Object> systemNotice, Long... userIds) {
        MessageInfo info = message(title, type, "sysnotice", userIds);
        // The systemNotice param carries display config such as url, showType, timeOut, duration
        // and appNum. Leaving it out makes the defaults apply.
        if (systemNotice != null) {
            info.putParam("systemNotice", systemNotice);
        }
        return send(info);
    }

    private static void ageHours(long messageId, int hours) {
        // Moves back both the message row and its receiver rows, so the age holds whichever table
        // a push path reads.
        DB.execute(DBRoute.workflow, "update t_wf_message set fcreatedate = dateadd(hour, ?, fcreatedate) where fid = ?", -hours, messageId);
        DB.execute(DBRoute.workflow, "update t_wf_msgreceiver set fcreatedate = dateadd(hour, ?, fcreatedate) where fmessageid = ?", -hours, messageId);
    }

    private static Map<Object, Map<String, Object>> pushesTo(long userId) {
        // Keeps the pushes whose user list contains the user, keyed by message id; if one id was
        // pushed twice, the later push wins.
        return SystemNoticeCommonUtil.pushed().stream().filter(p -> ((List<?>) p.get("userId")).contains(userId))
                .collect(Collectors.toMap(p -> p.get("msgId"), p -> p, (a, b) -> b));
    }

    /**
     * Logs in, runs the login push, checks it succeeded, and returns what was pushed to that user.
     */
    private Map<Object, Map<String, Object>> login(long userId) {
        loginAs(userId);
        Map<String, Object> result = service.sendNoticeMessageByLoginUser(userId);
        assertEquals(true, result.get("result"));
        return pushesTo(userId);
    }

    @Test
    void loginPushesPopupNoticesAndActivities() {
        // A mutable copy of the config. timeOut is in milliseconds, as the aging checks below
        // confirm: 3600000 is one hour.
        Map<String, Object> config = new HashMap<>(Map.of("url", "http://host/notice", "showType", 2, "timeOut", 3600000, "duration", 10));
        long notice = sendNotice("Maintenance tonight", "notice", config, 300001L);
        long activity = sendNotice("Summer sale", "activity", null, 300001L);

        loginAs(300001L);
        Map<String, Object> result = service.sendNoticeMessageByLoginUser(300001L);
        assertEquals(true, result.get("result"));
        // The result's data lists the pushed ids. They are sorted for comparison, and the expected
        // order assumes the notice has the lower id.
        assertEquals(List.of(notice, activity), ((List<?>) result.get("data")).stream().sorted().collect(Collectors.toList()));

        Map<Object, Map<String, Object>> pushed = pushesTo(300001L);
        assertEquals(2, pushed.size());
        Map<String, Object> n = pushed.get(notice);
        assertEquals("Maintenance tonight", n.get("title"));
        // The content is the text the helper made from the title.
        assertEquals("Maintenance tonight content", n.get("content"));
        assertEquals("http://host/notice", n.get("url"));
        assertEquals(2, n.get("showType"));
        assertEquals(10, n.get("duration"));
        assertEquals("notice", n.get("msgType"));
        assertEquals("activity", pushed.get(activity).get("msgType"));
        // An activity sent without config gets the util's default timeout.
        assertEquals(SystemNoticeCommonUtil.TIMEOUT, pushed.get(activity).get("timeOut"));
    }

    @Test
    void timedOutNoticesAreNotPushedOnEitherPath() {
        // timeOut may be a number or a numeric string. The activity has no config, so it uses the
        // default limit.
        long hourOld = sendNotice("Hour limit", "notice", Map.of("timeOut", 3600000), 300002L, 300003L);
        long tenHours = sendNotice("Ten hours", "notice", Map.of("timeOut", "36000000"), 300002L, 300003L);
        long fourDays = sendNotice("Default limit", "activity", null, 300002L, 300003L);
        // After aging, the one-hour limit has expired at two hours and the ten-hour limit is still
        // open. The default limit has expired at four days.
        ageHours(hourOld, 2);
        ageHours(tenHours, 2);
        ageHours(fourDays, 4 * 24);
        // Only receiver 300003's locale row gets a changed title, to show which table each path
        // reads the title from.
        DB.execute(DBRoute.workflow, "update t_wf_msgreceiver_l set ftitle = 'Ten hours (receiver)' where fid in "
                + "(select fid from t_wf_msgreceiver where fmessageid = ? and freceiverid = 300003)", tenHours);

        // On the default path, 300002 is pushed only the ten-hour notice.
        assertEquals(List.of(tenHours), List.copyOf(login(300002L).keySet()));
        // With the repair flag on, the title comes from the receiver's own locale row while the
        // content still comes from the message.
        System.setProperty("mc.repairMsgReceiverComplete", "true");
        try {
            Map<Object, Map<String, Object>> pushed = login(300003L);
            assertEquals(List.of(tenHours), List.copyOf(pushed.keySet()));
            assertEquals("Ten hours (receiver)", pushed.get(tenHours).get("title"));
            assertEquals("Ten hours content", pushed.get(tenHours).get("content"));
        } finally {
            System.clearProperty("mc.repairMsgReceiverComplete");
        }
    }

    @Test
    void loginCountCorrectionRunsWhenEnabled() {
        // Prefix of the correction request queued for a user; the user id is appended to it.
        String request = "CORRECTLOGINUSERQSINFO:";
        // With correction switched off, and then with the summary disabled, neither login queues a
        // request.
        System.setProperty("mc.canCorrectLoginUserQSInfos", "false");
        try {
            login(300004L);
        } finally {
            System.clearProperty("mc.canCorrectLoginUserQSInfos");
        }
        System.setProperty("mc.disableUseQuantitySummary", "true");
        try {
            login(300004L);
        } finally {
            System.clearProperty("mc.disableUseQuantitySummary");
        }
        assertTrue(!ConcurrentDataService.getRequests().contains(request + 300004));
        login(300004L);
        login(300004L);
        // With both switches at their defaults, two logins leave exactly one request for the user.
        assertEquals(1, ConcurrentDataService.getRequests().stream().filter((request + 300004)::equals).count());
    }

    @Test
    void unreadActivitiesAreFilteredByAppNumAndTimeout() {
        // appNum is a comma list, and showType and duration may be strings. Below, duration comes
        // back as an int and timeOut as a long.
        long hr = sendNotice("HR day", "activity", Map.of("appNum", "wf,hr", "showType", "3", "timeOut", 7200000,
                "url", "http://host/hr", "duration", "5"), 300005L);
        long any = sendNotice("Open to all", "activity", Map.of("showType", 1), 300005L);
        long crm = sendNotice("CRM day", "activity", Map.of("appNum", "crm"), 300005L);
        long old = sendNotice("Past", "activity", Map.of("timeOut", 3600000), 300005L);
        sendNotice("A notice", "notice", null, 300005L);
        ageHours(old, 2);

        // For app hr, the hr activity and the one with no appNum match. crm's appNum excludes it,
        // the aged one has timed out, and the notice is not an activity.
        Map<Object, Map<String, Object>> forHr = service.getUnreadActivityMessageByAppNum(300005L, "hr").stream()
                .collect(Collectors.toMap(m -> m.get("id"), m -> m));
        assertEquals(2, forHr.size());
        assertTrue(forHr.containsKey(any));
        Map<String, Object> h = forHr.get(hr);
        assertEquals("HR day", h.get("title"));
        assertEquals("activity", h.get("msgType"));
        assertEquals("3", h.get("showType"));
        assertEquals(7200000L, h.get("timeOut"));
        assertEquals("http://host/hr", h.get("url"));
        assertEquals(5, h.get("duration"));

        // Without an app number every unread activity within its timeout is listed, crm included,
        // sorted by id.
        List<Object> all = service.getUnreadActivityMessageByAppNum(300005L).stream().map(m -> m.get("id")).sorted().collect(Collectors.toList());
        assertEquals(List.of(hr, any, crm), all);
    }

    @Test
    void popupOffAndReadingEndThePopup() {
        long notice = sendNotice("Popup off", "notice", null, 300006L, 300007L);
        long activity = sendNotice("Read it", "activity", null, 300006L, 300007L);

        // The popup is turned off for one receiver only, and the other receiver reads the
        // activity.
        service.setMessagePopup(notice, List.of(300006L), false);
        service.setMsgReadStateAndTerminalWay(activity, 300007L, null);

        // Each user is still pushed the item that the change did not touch.
        assertEquals(List.of(activity), List.copyOf(login(300006L).keySet()));
        assertEquals(List.of(notice), List.copyOf(login(300007L).keySet()));
        // Turning the popup off affects only the push, so the activity stays unread for 300006.
        // Reading it removes it for 300007.
        assertEquals(List.of(activity), service.getUnreadActivityMessageByAppNum(300006L).stream().map(m -> m.get("id")).collect(Collectors.toList()));
        assertTrue(service.getUnreadActivityMessageByAppNum(300007L).isEmpty());
    }
}
