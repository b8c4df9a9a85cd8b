/*
 * Drives the two message clean-up scheduled tasks against the embedded database. Messages are sent
 * with test helpers and aged by moving their creation dates back; then DeleteMessageTask or
 * DeleteSomeoneMessageTask runs with the thread's RequestContext, and the tests read the tables
 * back. Retention comes from the mc.msgSaveDate system property or a task parameter. mc.cleanMode
 * set to move makes the task copy rows to the history tables instead of only deleting them, and
 * config-center rows in t_wf_confcenter bound how much one run removes. After each test the system
 * properties and inserted config rows are reset so no setting leaks into the next test.
 */
package kd.bos.workflow.message.service.schedule;

import static kd.bos.workflow.message.TestMessages.loginAs;
import static kd.bos.workflow.message.TestMessages.message;
import static kd.bos.workflow.message.TestMessages.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.workflow.engine.impl.clean.calculator.CleanDataCalculator;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

class DeleteMessageTaskTest {

    @AfterEach
    void clearSettings() {
        System.clearProperty("mc.msgSaveDate");
        System.clearProperty("mc.cleanMode");
        // Only the two config-center ids inserted by
        // configCenterValuesBoundEachRunUpToTheirDefaults are removed.
        DB.execute(DBRoute.workflow, "delete from t_wf_confcenter where fid in (600001, 600002)");
    }

    /** Dates the message and its receivers back by the given hours, as if it had been sent then. */
    private static long aged(long messageId, int hours) {
        // Both the message and its receiver rows are moved back by the same hours, so checks on
        // either table agree about the message's age; the negative offset turns age into an
        // earlier date.
        DB.execute(DBRoute.workflow, "update t_wf_message set fcreatedate = dateadd(hour, ?, fcreatedate) where fid = ?", -hours, messageId);
        DB.execute(DBRoute.workflow, "update t_wf_msgreceiver set fcreatedate = dateadd(hour, ?, fcreatedate) where fmessageid = ?", -hours, messageId);
        return messageId;
    }

    private static List<Map<String, Object>> rows(String table, String column, long id) {
        // Table and column names are spliced into the SQL text, so only literal names from this
        // class are passed here; the id is bound as a parameter.
        return DB.query("select * from " + table + " where " + column + " = ?", id);
    }

    private static void runDeleteMessageTask(Map<String, Object> param) {
        new DeleteMessageTask().execute(RequestContext.get(), param);
    }

    private static void runDeleteSomeoneMessageTask(Map<String, Object> param) {
        new DeleteSomeoneMessageTask().execute(RequestContext.get(), param);
    }

    @Test
    void deleteMessageTaskDeletesMessagesOlderThanTheRetention() {
        loginAs(300001L);
        // 400 × 24 hours makes old 400 days old; recent is 10 days old.
        long old = aged(send(message("old", "message", "mc,email", 300001L, 300002L)), 400 * 24);
        long recent = aged(send(message("recent", "message", "mc", 300001L)), 10 * 24);
        // The cleaner's request count is taken first so that later checks look only at requests
        // made by these runs.
        int cleanerCalls = CleanDataCalculator.getRequests().size();

        // With no retention configured, the 400-day-old message survives and no clean-up request
        // is recorded.
        runDeleteMessageTask(new HashMap<>());
        assertEquals(1, rows("t_wf_message", "fid", old).size());
        assertEquals(cleanerCalls, CleanDataCalculator.getRequests().size());

        // A retention of 1 (a month, per the boundary test) reaches the 400-day message but not
        // the 10-day one.
        System.setProperty("mc.msgSaveDate", "1");
        runDeleteMessageTask(new HashMap<>());
        // In the default mode every trace of old goes, from the main, language, receiver and
        // failure tables, and nothing is copied to the history table.
        assertEquals(0, rows("t_wf_message", "fid", old).size());
        assertEquals(0, rows("t_wf_message_l", "fid", old).size());
        assertEquals(0, rows("t_wf_msgreceiver", "fmessageid", old).size());
        assertEquals(0, rows("t_wf_failmessage", "fmessageid", old).size());
        assertEquals(0, rows("t_wf_himessage", "fid", old).size());
        assertEquals(1, rows("t_wf_message", "fid", recent).size());
        assertEquals(1, rows("t_wf_msgreceiver", "fmessageid", recent).size());
        MessageCenterServiceImpl service = new MessageCenterServiceImpl();
        // User 300001 still has the recent unread message; 300002 only ever received the deleted
        // one.
        assertEquals(1L, service.getUnReadMessageCount("300001"));
        assertEquals(0L, service.getUnReadMessageCount("300002"));
        // The first request made by the task names wf_message.
        assertEquals("wf_message", CleanDataCalculator.getRequests().get(cleanerCalls));
    }

    @Test
    void deleteSomeoneMessageTaskCleansTheListedReceiversOnly() {
        loginAs(300011L);
        long old = aged(send(message("someone", "message", "mc", 300011L, 300012L, 300013L)), 400 * 24);
        Map<String, Object> param = new HashMap<>();
        param.put("msgSaveDate", "30");

        // Without receiverIds the task removes none of the three receiver rows, even though the
        // message is past the 30-day retention.
        runDeleteSomeoneMessageTask(param);
        assertEquals(3, rows("t_wf_msgreceiver", "fmessageid", old).size());

        param.put("receiverIds", "300011,300012");
        runDeleteSomeoneMessageTask(param);
        List<Map<String, Object>> left = rows("t_wf_msgreceiver", "fmessageid", old);
        // Only the listed receivers lose their rows; the message itself stays because 300013 still
        // receives it.
        assertEquals(1, left.size());
        assertEquals(300013L, left.get(0).get("freceiverid"));
        assertEquals(1, rows("t_wf_message", "fid", old).size());
    }

    @Test
    void moveModeMovesOldMessagesToTheHistoryTables() {
        loginAs(300021L);
        long old = aged(send(message("moved", "message", "mc,email", 300021L)), 400 * 24);
        // Move mode with a one-month retention makes the 400-day message eligible to be moved.
        System.setProperty("mc.msgSaveDate", "1");
        System.setProperty("mc.cleanMode", "move");

        runDeleteMessageTask(new HashMap<>());
        assertEquals(0, rows("t_wf_message", "fid", old).size());
        assertEquals(0, rows("t_wf_msgreceiver", "fmessageid", old).size());
        assertEquals(0, rows("t_wf_failmessage", "fmessageid", old).size());
        // The history copy keeps the title and records delete reason 1 and a delete date; the
        // language, receiver and failure history tables carry matching rows.
        Map<String, Object> message = rows("t_wf_himessage", "fid", old).get(0);
        assertEquals("moved", message.get("ftitle"));
        assertEquals("1", message.get("fdeletereason"));
        assertNotNull(message.get("fdeletedate"));
        assertEquals("moved", rows("t_wf_himessage_l", "fid", old).get(0).get("ftitle"));
        Map<String, Object> receiver = rows("t_wf_hireceiver", "fmessageid", old).get(0);
        assertEquals(300021L, receiver.get("freceiverid"));
        assertEquals("1", receiver.get("fdeletereason"));
        List<Map<String, Object>> copies = rows("t_wf_hifailmessage", "fmessageid", old);
        // Two failure rows for the message reach the history table, each with the same delete
        // reason.
        assertEquals(2, copies.size());
        assertEquals("1", copies.get(0).get("fdeletereason"));
    }

    @Test
    void retentionBoundaryInMonthsAndInTaskParameterDays() {
        loginAs(300031L);
        // 721 and 719 hours straddle 30 days (720 hours), so the one-month setting must treat a
        // month as 30 days here: older goes, newer stays.
        long older = aged(send(message("older", "message", "mc", 300031L)), 30 * 24 + 1);
        long newer = aged(send(message("newer", "message", "mc", 300031L)), 30 * 24 - 1);
        System.setProperty("mc.msgSaveDate", "1");

        runDeleteMessageTask(new HashMap<>());
        assertEquals(0, rows("t_wf_message", "fid", older).size());
        assertEquals(1, rows("t_wf_message", "fid", newer).size());

        Map<String, Object> param = new HashMap<>();
        // The 29-day task parameter reaches the message the one-month setting kept, since 719
        // hours is past 29 × 24 = 696.
        param.put("msgSaveDateParam", "29");
        runDeleteMessageTask(param);
        assertEquals(0, rows("t_wf_message", "fid", newer).size());
    }

    @Test
    void configCenterValuesBoundEachRunUpToTheirDefaults() {
        loginAs(300041L);
        // callStep 100 and msg.deletemessage.times 1 are stored in the config center for this run.
        DB.execute(DBRoute.workflow, "insert into t_wf_confcenter (fid, ftype, fkey, fvalue) values (600001, 'message', 'callStep', '100')");
        DB.execute(DBRoute.workflow, "insert into t_wf_confcenter (fid, ftype, fkey, fvalue) values (600002, 'message', 'msg.deletemessage.times', '1')");
        // The two messages are 3000 and 2950 days old, 50 days apart.
        long first = aged(send(message("first", "message", "mc", 300041L)), 3000 * 24);
        long second = aged(send(message("second", "message", "mc", 300041L)), 2950 * 24);
        System.setProperty("mc.msgSaveDate", "1");

        // The config values limit the run so that only the older message is removed and the one 50
        // days newer is left.
        runDeleteMessageTask(new HashMap<>());
        assertEquals(0, rows("t_wf_message", "fid", first).size());
        assertEquals(1, rows("t_wf_message", "fid", second).size());
    }

    @Test
    void someoneTaskParametersAreCappedAtTheirMaximum() {
        loginAs(300051L);
        Long[] users = new Long[21];
        StringBuilder receiverIds = new StringBuilder();
        // 21 receivers, 300051 to 300071; the id list ends with a trailing comma.
        for (int i = 0; i < users.length; i++) {
            users[i] = 300051L + i;
            receiverIds.append(users[i]).append(',');
        }
        long old = aged(send(message("many", "message", "mc", users)), 400 * 24);
        Map<String, Object> param = new HashMap<>();
        param.put("receiverIds", receiverIds.toString());
        // 100 passes of one row would clear all 21 receivers if both values were honoured as
        // given.
        param.put("maxDelNum", "1");
        param.put("times", "100");

        runDeleteSomeoneMessageTask(param);
        // One row left means 20 were removed, fewer than the 100 × 1 requested, so the parameters
        // are capped.
        assertEquals(1, rows("t_wf_msgreceiver", "fmessageid", old).size());
        // The message row stays because one receiver still holds it.
        assertEquals(1, rows("t_wf_message", "fid", old).size());
    }
}
