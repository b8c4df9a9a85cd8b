/*
 * Exercises the message list Open API service by calling its doCustomService directly with a
 * parameter map, after logging a user in and sending messages through shared test helpers. Each
 * call starts from start 0 and limit 10, then adds or overrides the given key/value pairs. rows
 * asserts success and unwraps the row list, and ids reduces that list to the id column so that
 * expected orders can be compared as whole lists. The tests cover filtering and paging, parameter
 * validation texts, and the system property that lets one user query another's messages.
 */
package kd.bos.workflow.message.service.api;

import static kd.bos.workflow.message.TestMessages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import kd.bos.entity.api.ApiResult;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

class GetMessageDatasApiServiceTest {

    /**
     * Pairs are read as alternating key and value, so an odd count throws out of bounds, and a
     * later pair with an existing key replaces the earlier value or default.
     */
    private ApiResult call(Object... pairs) {
        // Map.of is copied into a HashMap because Map.of is immutable and rejects null values, and
        // badParametersFail needs start set to null.
        Map<String, Object> params = new HashMap<>(Map.of("start", 0, "limit", 10));
        for (int i = 0; i < pairs.length; i += 2) {
            params.put((String) pairs[i], pairs[i + 1]);
        }
        return new GetMessageDatasApiService().doCustomService(params);
    }

    private List<Map<String, Object>> rows(Object... pairs) {
        ApiResult result = call(pairs);
        // The service's own message is the assertion text, so a failing call shows why it failed.
        assertTrue(result.getSuccess(), result.getMessage());
        return (List<Map<String, Object>>) result.getData();
    }

    private List<Object> ids(Object... pairs) {
        return rows(pairs).stream().map(row -> row.get("id")).toList();
    }

    @Test
    void listsTheUsersMessagesFilteredAndPaged() throws Exception {
        loginAs(300101L);
        MessageInfo a = message("Alpha one", "message", "mc", 300101L, 300102L);
        a.setTag("expense");
        a.setEntityNumber("wf_demo_bill");
        a.setContentUrl("http://localhost/a");
        MessageInfo b = message("Alpha two", "notice", "mc", 300101L);
        b.setTag("expense");
        MessageInfo c = message("Beta three", "message", "mc", 300101L);
        c.setEntityNumber("wf_demo_bill");
        // Each new id is inserted at the front, so id ends newest first (c, b, a), which is the
        // order the service must return; the 5 ms pause keeps the send times apart so that order
        // does not rest on a tie.
        List<Long> id = new ArrayList<>();
        for (MessageInfo info : List.of(a, b, c)) {
            id.add(0, send(info));
            Thread.sleep(5);
        }
        // Marks c, the newest, as read for the logged-in user, so only b and a stay unread in the
        // unread filter below.
        new MessageCenterServiceImpl().setMsgReadState(id.get(0), List.of(300101L));
        assertEquals(id, ids());
        // Index 2 is a, the oldest, whose row must carry its title, content, read state, tag and
        // sender name among its values.
        assertTrue(rows().get(2).values().containsAll(List.of("Alpha one", "Alpha one content", "unread", "expense", "系统管理员")));
        // Skipping one row and taking one yields b, the second newest.
        assertEquals(id.subList(1, 2), ids("start", 1, "limit", 1));
        assertEquals(id.subList(1, 3), ids("unread", "true"));
        // Alpha matches a and b by title, and the message type drops b, a notice, leaving a.
        assertEquals(id.subList(2, 3), ids("title", "Alpha", "msgType", "message"));
        // Tag and entity number match on part of the value and combine: exp matches a and b,
        // wf_demo matches a and c, so only a passes both.
        assertEquals(id.subList(2, 3), ids("tag", "exp", "entityNumber", "wf_demo"));
        // Only a has a content URL, so the text link type yields c and b and the link type yields
        // a.
        assertEquals(id.subList(0, 2), ids("linkMsgType", "text"));
        assertEquals(id.subList(2, 3), ids("linkMsgType", "link"));
    }

    @Test
    void badParametersFail() {
        loginAs(300103L);
        String wrong = "参数错误，请检查。";
        // A null start, a negative start and a limit of 10001 all give the general parameter
        // error, while an unknown message type gives the separate format error.
        assertEquals(wrong, call("start", null).getMessage());
        assertEquals(wrong, call("start", -1).getMessage());
        assertEquals(wrong, call("limit", 10001).getMessage());
        assertEquals("参数格式错误，请检查。", call("msgType", "nope").getMessage());
    }

    @Test
    void anotherUsersMessagesNeedThePermission() {
        loginAs(300104L);
        long id = send(message("For another", "message", "mc", 300105L));
        // Without the property, asking for user 300105's messages is refused with the permission
        // message.
        assertTrue(call("userId", "300105").getMessage().startsWith("当前调用人不具备消息查询权限"));
        // Listing the caller in mc.messageQueryPermUsers lets the same query return the other
        // user's message.
        System.setProperty("mc.messageQueryPermUsers", "300104");
        try {
            assertEquals(List.of(id), ids("userId", "300105"));
        } finally {
            // Cleared in finally so the permission does not carry into later tests in the same
            // JVM.
            System.clearProperty("mc.messageQueryPermUsers");
        }
    }
}
