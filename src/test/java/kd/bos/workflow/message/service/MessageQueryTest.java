/*
 * Checks the message-center query methods: paged and counted lists by type, lookup by entity and
 * tag, the list API with unread default, sort and saved filter schemes, the no-code-flow source,
 * and lookup and delete by id. sendFour logs in a fresh user and sends four messages with fixed
 * titles, types, entities and tags. It marks one of them read and returns their ids plus a second
 * receiver's id. The parameterized tests run every check with the receiver-repair system property
 * off and then on, so both query paths must give the same results. The property is cleared after
 * each test.
 */
package kd.bos.workflow.message.service;

import static kd.bos.workflow.message.TestMessages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.*;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.*;
import kd.bos.workflow.api.MessageRequestInfo;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

class MessageQueryTest {

    /**
     * Message-type id passed to the by-type list and count queries.
     */
    private static final long MESSAGE = 1005601617044585471L;
    /**
     * Static counter, so each sendFour call in the JVM gets two user ids that no earlier call
     * used. This keeps counts free of other tests' messages.
     */
    private static long nextUser = 300001;
    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();
    /**
     * Set by sendFour to the current user's id as a string, the form the query methods take.
     */
    private String u1;

    @AfterEach
    void clearPath() {
        // Clears the path switch set by sendFour so it cannot carry into other tests in the same
        // JVM.
        System.clearProperty("mc.repairMsgReceiverComplete");
    }

    private static long sendMsg(String title, String type, String entity, String tag, Long... users) throws Exception {
        MessageInfo info = message(title, type, "mc", users);
        info.setEntityNumber(entity);
        info.setTag(tag);
        // Only travel-tagged messages get the NoCodeFlow source, which the no-code-flow queries
        // select on.
        info.setSource(tag.equals("travel") ? "NoCodeFlow" : null);
        // The short pause gives each message its own creation time, so newest-first ordering is
        // stable.
        Thread.sleep(5);
        return send(info);
    }

    // b: no-code, read; c: a notice; a, d also to m[4]
    private long[] sendFour(String path) throws Exception {
        System.setProperty("mc.repairMsgReceiverComplete", path);
        // user receives all four messages; other receives only a and d.
        long user = nextUser++, other = nextUser++;
        u1 = "" + user;
        loginAs(user);
        long a = sendMsg("Alpha one", "message", "wf_demo_bill", "expense", user, other);
        long b = sendMsg("Beta two", "message", "wf_demo_form", "travel", user);
        long c = sendMsg("Gamma three", "notice", "wf_demo_bill", "expense,urgent", user);
        long d = sendMsg("Alpha four", "message", "wf_demo_bill", "payroll", user, other);
        // Marking b read leaves a, c and d unread for the unread checks.
        service.setMsgReadState(b, List.of(user));
        return new long[]{a, b, c, d, other};
    }

    /**
     * Depending on the method, rows come back as maps or as DynamicObjects. Both expose an id,
     * which is converted to Long through its string form.
     */
    private static List<Long> ids(Object rows) {
        return ((Collection<?>) rows).stream().map(r -> r instanceof Map ? ((Map<?, ?>) r).get("id") : ((DynamicObject) r).get("id"))
                .map(id -> Long.valueOf("" + id)).toList();
    }

    @ParameterizedTest
    @ValueSource(strings = {"false", "true"})
    void listsAndCountsAUsersMessages(String path) throws Exception {
        long[] m = sendFour(path);
        // Newest first gives d, b, a. c is a notice, so the message-type query leaves it out.
        assertEquals(List.of(m[3], m[1], m[0]), ids(service.getMessageDataByType(0, 10, u1, MESSAGE, null, Map.of(), null)));
        // The other user received only a and d, so the count is 2.
        assertEquals(2, service.getMessageDataCountByType("" + m[4], MESSAGE, null, Map.of()));
        // Of a, b and d only b is read, which leaves 2 unread.
        assertEquals(2, service.getMessageDataCountByType(u1, MESSAGE, "unread", Map.of()));
        // The tag argument is a comma list, and a message matches if it carries any of those tags:
        // c has urgent and d has payroll. Both types are searched, and results are newest first.
        assertEquals(List.of(m[3], m[2]), ids(service.findMessageByEntity(u1, "wf_demo_bill", "urgent,payroll")));
        // expense matches a and c, since each tag list contains it.
        assertEquals(List.of(m[2], m[0]), ids(service.findMessageByEntity(u1, "wf_demo_bill", "expense")));
        assertEquals(2, service.findMsgCountByEntity(u1, "wf_demo_bill", "urgent,payroll"));
    }

    private List<Long> datas(MessageCenterParams params) {
        // getMessageDatas returns a map whose data entry holds the rows.
        return ids(service.getMessageDatas("message", params).get("data"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"false", "true"})
    void listApiTakesUnreadSortAndSchemes(String path) throws Exception {
        long[] m = sendFour(path);
        String sql = "insert into t_bas_filterscheme values (?, 'wf_msg_message', 's', ?, ?)";
        // The first scheme, saved under a's id, asks for titles like Beta and read state read,
        // which only b meets.
        DB.execute(DBRoute.workflow, sql, m[0], u1, "[{field:'title',cp:'like',value:'Beta%'},{field:'readstate',cp:'=',value:'read'}]");
        // The second scheme, saved under b's id, asks for id in a or b.
        DB.execute(DBRoute.workflow, sql, m[1], u1, "[{field:'id',cp:'in',value:[" + m[0] + "," + m[1] + "]}]");
        MessageCenterParams params = new MessageCenterParams();
        params.setListFields(List.of("id", "readstate"));
        // The default list for the message type gives d then a: b is read and c is a notice.
        assertEquals(List.of(m[3], m[0]), datas(params));
        params.setOrderByFields(Map.of("title", "desc"));
        // Title descending puts Alpha one before Alpha four, because o sorts after f.
        assertEquals(List.of(m[0], m[3]), datas(params));
        params.setScheme("" + m[0]);
        // The first scheme returns the read message b, so the scheme's readstate condition
        // replaces the default unread filter.
        assertEquals(List.of(m[1]), datas(params));
        assertEquals(1L, service.getMessageDatasCount("message", params));
        params.setScheme("" + m[1]);
        // The second scheme keeps only a: b is read and the unread default still applies.
        assertEquals(List.of(m[0]), datas(params));
        params.setListFields(List.of("id", "nope"));
        // An unknown list field makes the call return a message naming it, with each name followed
        // by the separator 、.
        assertEquals("当前查询字段存在不是列表字段：nope、", service.getMessageDatas("message", params).get("message"));
    }

    @Test
    void filterOverloadsNoCodeFlowAndById() throws Exception {
        long[] m = sendFour("false");
        // Entity is matched by prefix and tag by partial text. Only a fits, because c has the tag
        // but is a notice and b has another tag.
        assertEquals(List.of(m[0]), ids(service.getMessageByFilter(u1, "wf_demo", "exp", "message", true, 10)));
        MessageRequestInfo request = new MessageRequestInfo();
        request.setSource("NoCodeFlow");
        request.setUnread(false);
        // Asking for the NoCodeFlow source with unread false returns b, the only travel message.
        assertEquals(List.of(m[1]), ids(service.getMessageData(request)));
        // b is read, so the count of read no-code-flow messages is 1.
        assertEquals(1L, service.getNoCodeFlowMessageCount(u1, "read"));
        // The unknown id -1 is dropped, and the one real message comes back with both of its
        // receivers.
        Object info = ((List<?>) service.getMessageById(List.of(m[0], -1L)).get("messageInfos")).get(0);
        assertEquals(List.of(Long.valueOf(u1), m[4]), ((MessageInfo) info).getUserIds());
        // When no id is valid, the map holds the parameter-error text as a key.
        assertTrue(service.getMessageById(List.of(-1L)).containsKey("参数错误，请检查。"));
        // After c is deleted, its type lookup still answers notice.
        service.deleteMessage(new ArrayList<>(List.of((Object) m[2])));
        assertEquals("notice", service.getMessageTypeById(m[2]).getString("number"));
    }
}
