package kd.bos.workflow.message.service;

import static kd.bos.workflow.message.TestMessages.loginAs;
import static kd.bos.workflow.message.TestMessages.message;
import static kd.bos.workflow.message.TestMessages.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

/**
 * Checks read state, the move into history tables, retraction and the counters, reading
 * t_wf_message, t_wf_msgreceiver and their history tables directly.
 */
class ReadDeleteCountTest {

    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    private static Map<String, Object> receiver(long msgId, long userId) {
        List<Map<String, Object>> rows = DB.query("select * from t_wf_msgreceiver where fmessageid = ? and freceiverid = ?", msgId, userId);
        // Null once the user has no receiver row, for example after a delete moved it to history.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static List<Object> column(String sql, long msgId) {
        // Keeps only the first column of each row; every query passed here selects one column.
        return DB.query(sql, msgId).stream().map(r -> r.values().iterator().next()).collect(Collectors.toList());
    }

    private static boolean exists(String table, long msgId) {
        return !column("select fid from " + table + " where fid = ?", msgId).isEmpty();
    }

    @Test
    void readStateSetsReceiverRowsAndRaisesTheEvent() {
        loginAs(300101L);
        long id = send(message("read", "message", "mc", 300101L, 300102L));
        // With no terminal way given, reading stores mcenter and a read time, and fires
        // msg_update_readstate carrying the message id.
        service.setMsgReadState(id, List.of(300101L));
        Map<String, Object> row = receiver(id, 300101L);
        assertEquals("read", row.get("freadstate"));
        assertNotNull(row.get("freadtime"));
        assertEquals("mcenter", row.get("fterminalway"));
        // Read and unread receivers are listed apart, and toAll is reported as false.
        assertEquals(Map.of("toAll", false, "read", List.of(300101L), "unread", List.of(300102L), "messageId", id),
                service.getMessageReadState(id));
        List<String[]> events = EventServiceHelper.triggered();
        assertEquals("msg_update_readstate", events.get(events.size() - 1)[0]);
        assertTrue(events.get(events.size() - 1)[1].contains(id + ""));

        // Ids and user are passed as strings here; going back to unread also clears freadtime.
        service.setReadState(List.of((Object) String.valueOf(id)), "unread", "300101");
        row = receiver(id, 300101L);
        assertEquals(Arrays.asList("unread", null), Arrays.asList(row.get("freadstate"), row.get("freadtime")));
        // The overload without users marks every receiver as read.
        service.setMsgReadState(List.of(id));
        assertEquals(List.of(300101L, 300102L), service.getMessageReadState(id).get("read"));
    }

    @Test
    void readingClearsPopupAndKeepsTheTerminalWay() {
        loginAs(300201L);
        long id = send(message("popup", "notice", "sysnotice", 300201L));
        // A sysnotice notice is stored with popup '1'; reading sets it to '0' and stores the
        // terminal way given instead of mcenter.
        assertEquals("1", receiver(id, 300201L).get("fpopup"));
        service.setMsgReadStateAndTerminalWay(id, 300201L, "mobile");
        Map<String, Object> row = receiver(id, 300201L);
        assertEquals("read", row.get("freadstate"));
        assertEquals("mobile", row.get("fterminalway"));
        assertEquals("0", row.get("fpopup"));
    }

    @Test
    void deleteMovesRowsToHistoryAndRetractRemovesTheMessage() {
        loginAs(300301L);
        long own = send(message("own", "message", "mc", 300301L));
        // With a single receiver, that user's delete removes the message itself and copies message
        // and receiver into history.
        service.deleteMessage(List.of(own), 300301L);
        assertFalse(exists("t_wf_message", own));
        assertTrue(exists("t_wf_himessage", own));
        assertNull(receiver(own, 300301L));
        assertEquals(List.of(300301L), column("select freceiverid from t_wf_hireceiver where fmessageid = ?", own));

        long whole = send(message("whole", "message", "mc", 300301L, 300302L));
        // Deleting without a user removes the message and all receiver rows; both receivers land
        // in history.
        assertEquals("success", service.deleteMessage(List.of((Object) whole)).get("description"));
        assertFalse(exists("t_wf_message", whole));
        assertTrue(column("select freceiverid from t_wf_msgreceiver where fmessageid = ?", whole).isEmpty());
        assertEquals(2, column("select freceiverid from t_wf_hireceiver where fmessageid = ?", whole).size());

        long retracted = send(message("retract", "message", "mc", 300303L));
        // Retract needs no user and removes the message and its receivers; a null id does not
        // report success.
        assertEquals(Map.of("msg", "success"), service.retractMessage(retracted));
        assertFalse(exists("t_wf_message", retracted));
        assertNull(receiver(retracted, 300303L));
        assertNotEquals("success", service.retractMessage(null).get("msg"));
    }

    @Test
    void countsFollowSendReadAndDelete() {
        loginAs(300401L);
        long msg = send(message("count message", "message", "mc", 300401L));
        long notice = send(message("count notice", "notice", "mc", 300401L));
        assertEquals(2L, service.getUnReadMessageCount("300401"));
        List<NavigationTreeNode> nodes = service.getMsgNavigationNodes("300401");
        List<String> numbers = nodes.stream().map(NavigationTreeNode::getNumber).collect(Collectors.toList());
        // Message and notice nodes come first, and workflowtask is not a node in this center.
        assertEquals(List.of("message", "notice"), numbers.subList(0, 2));
        assertFalse(numbers.contains("workflowtask"));
        NavigationTreeNode activity = nodes.get(numbers.indexOf("activity"));
        assertEquals(List.of(1, 1, 0), List.of(nodes.get(0).getCount(), nodes.get(1).getCount(), activity.getCount()));
        assertEquals("private/wf/navigation/notice.png", nodes.get(1).getImgSrc());
        assertEquals("private/wf/navigation/customtype_hover.png", activity.getHoverImgSrc());
        List<Object> cards = service.getMsgCenterCardOptions("300401").stream().map(c -> c.get("id") + "=" + c.get("count"))
                .collect(Collectors.toList());
        // Cards are the four task cards at zero, one card per navigation node keyed by node id,
        // then an unread total, so nodes + 5 in all.
        assertEquals(List.of("toHandle=0", "handled=0", "toApply=0", "applyed=0", nodes.get(0).getId() + "=1"), cards.subList(0, 5));
        assertEquals("unread=2", cards.get(cards.size() - 1));
        assertEquals(nodes.size() + 5, cards.size());
        // Newest unread first, so a limit of 1 returns the notice sent last.
        assertEquals(notice, service.getUnReadMessage("300401", 1).get(0).get("id"));

        service.setMsgReadState(notice, List.of(300401L));
        assertEquals(1L, service.getUnReadMessageCount("300401"));
        service.deleteMessage(List.of(msg), 300401L);
        assertEquals(0L, service.getUnReadMessageCount("300401"));
        assertEquals(0L, service.getTaskCountByType("300401", "tohandle"));
        assertTrue(service.getUnReadMessage("300401", 5).isEmpty());
    }

    @Test
    void deleteByOneReceiverLeavesTheMessageForTheOthers() {
        loginAs(300501L);
        long id = send(message("shared", "message", "mc", 300501L, 300502L));
        // Another receiver remains, so the message stays and only this user's row moves, though
        // the message is already copied into history.
        service.deleteMessage(List.of(id), 300501L);
        assertTrue(exists("t_wf_message", id));
        assertTrue(exists("t_wf_himessage", id));
        assertNull(receiver(id, 300501L));
        assertEquals(List.of(300502L), service.getMessageReadState(id).get("unread"));
        // The last receiver's delete removes the message; history then holds both receiver rows.
        service.deleteMessage(List.of(id), 300502L);
        assertFalse(exists("t_wf_message", id));
        assertEquals(2, column("select freceiverid from t_wf_hireceiver where fmessageid = ?", id).size());
    }

    @Test
    void toAllMessages() {
        loginAs(100001L);
        MessageInfo info = message("all", "notice", "sysnotice");
        info.setUserIds(null);
        info.setToAll(true);
        long id = send(info);
        List<Object> receivers = column("select freceiverid from t_wf_msgreceiver where fmessageid = ?", id);
        // toAll writes a receiver row for each user, not only the logged-in one.
        assertTrue(receivers.containsAll(List.of(1L, 100001L, 100002L)));
        service.setMsgReadState(id, List.of(100001L));
        // For a toAll message the map carries no unread list.
        assertEquals(Map.of("toAll", true, "read", List.of(100001L), "messageId", id), service.getMessageReadState(id));

        service.deleteMessage(List.of(id), 100001L);
        assertTrue(exists("t_wf_message", id));
        assertNull(receiver(id, 100001L));
        assertEquals(receivers.size() - 1, column("select freceiverid from t_wf_msgreceiver where fmessageid = ?", id).size());
        // Deleting without a user moves every remaining receiver, so history again holds the
        // original receiver count.
        service.deleteMessage(List.of((Object) id));
        assertFalse(exists("t_wf_message", id));
        assertTrue(column("select freceiverid from t_wf_msgreceiver where fmessageid = ?", id).isEmpty());
        assertEquals(receivers.size(), column("select freceiverid from t_wf_hireceiver where fmessageid = ?", id).size());
    }

    @Test
    void unknownId() {
        loginAs(300601L);
        // Unknown ids are ignored without error: delete returns empty data, read state is empty,
        // and retract still reports success.
        assertEquals(List.of(), service.deleteMessage(List.of((Object) 42L)).get("data"));
        service.deleteMessage(List.of(42L), 300601L);
        service.setMsgReadState(42L, List.of(300601L));
        assertTrue(service.getMessageReadState(42L).isEmpty());
        assertEquals(Map.of("msg", "success"), service.retractMessage(42L));
    }
}
