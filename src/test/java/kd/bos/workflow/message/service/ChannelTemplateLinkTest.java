/*
 * Checks the message-center service's channel settings, channel authorization, message templates,
 * mobile links, SMS usage summary and to-do update hand-off against seeded database rows and
 * in-process test doubles. Each test uses the service instance from the field. Results are read
 * from the service's return maps, or from the channel table through the business-data helper.
 * Several tests write directly to shared tables to set up or alter state before calling the
 * service.
 */
package kd.bos.workflow.message.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.TestMessages;
import kd.bos.workflow.message.api.SmsUsingQuantities;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

class ChannelTemplateLinkTest {

    private final MessageCenterServiceImpl service = new MessageCenterServiceImpl();

    @Test
    void channelsOfTypesAndEnabledChannelsFollowTheChannelRows() {
        // For the notice type, the channels come back as one comma-joined string, message center
        // first and system notice second.
        assertEquals("mc,sysnotice", service.getChannelsOfMsgType("notice"));
        // getEnableChannel returns a map keyed by channel number that holds only the enabled
        // channels, so sms is present and the other channel is not.
        assertTrue(service.getEnableChannel().containsKey("sms"));
        assertFalse(service.getEnableChannel().containsKey("yunzhijia"));

        // updateChannelData takes the channel number and its new enable flag and reports success
        // under "result". The next getEnableChannel call no longer lists sms, so the change is
        // visible right away.
        Map<String, Object> change = new HashMap<>();
        change.put("number", "sms");
        change.put("enable", false);
        assertEquals(Boolean.TRUE, service.updateChannelData(change).get("result"));
        assertFalse(service.getEnableChannel().containsKey("sms"));
    }

    @Test
    void wxqyAuthorizationReplacesTheConfigOnlyForTheSameEid() {
        // The first authorization stores the whole JSON payload in the mobile-app config column of
        // the channel row.
        service.updateWxqyPublicAuthorizeData("{\"eid\":\"10001\",\"accountId\":\"acct_1\",\"secret\":\"s1\"}");
        assertEquals("{\"eid\":\"10001\",\"accountId\":\"acct_1\",\"secret\":\"s1\"}", skyChannel("mobileappconfig"));
        // Neither call changes the stored config, as the next assertion shows. The first has a
        // different eid. The second has the same eid but no accountId, so a matching eid alone is
        // not enough.
        service.updateWxqyPublicAuthorizeData("{\"eid\":\"20002\",\"accountId\":\"acct_1\",\"secret\":\"s2\"}");
        service.updateWxqyPublicAuthorizeData("{\"eid\":\"10001\",\"secret\":\"s3\"}");
        assertEquals("{\"eid\":\"10001\",\"accountId\":\"acct_1\",\"secret\":\"s1\"}", skyChannel("mobileappconfig"));

        // Clearing the config column leaves the row with no stored authorization. The next call
        // then fills the agentid field, which is expected to hold a fixed value.
        DB.execute(DBRoute.workflow, "update t_msg_channel set fmobileappconfig = null where fnumber = 'kingdee_sky'");
        service.updateWxqyPublicAuthorizeData("{\"eid\":\"30003\",\"accountId\":\"acct_1\",\"secret\":\"s4\"}");
        assertEquals("11078", skyChannel("agentid"));
    }

    @Test
    void templatesAreFoundByTypeChannelSceneAndEntity() {
        // Template lookup filters by message type, channel, scene and entity. The audit scene has
        // one template, whose text comes back as a one-element list, and the locale variant
        // returns maps keyed by locale such as en_US.
        assertEquals(List.of("单据已审核，请查看。"), service.getMessageTemplateByFilters("message", "mc", "audit", "wf_demo_bill"));
        assertEquals("The bill was audited, please have a look.",
                service.getMessageTemplateLocaleByFilters("message", "mc", "audit", "wf_demo_bill").get(0).get("en_US"));
        // No template exists for the submit scene, so the lookup gives an empty list rather than
        // null.
        assertTrue(service.getMessageTemplateByFilters("message", "mc", "submit", "wf_demo_bill").isEmpty());

        // With no content, the message depends on the audit template for its body, and send
        // returns a positive id when that template is found.
        MessageInfo withTemplate = TestMessages.message(null, "message", "mc", 400001L);
        withTemplate.setContent(null);
        withTemplate.setEntityNumber("wf_demo_bill");
        withTemplate.setBizDataId(42L);
        withTemplate.setTplScene("audit");
        assertTrue(TestMessages.send(withTemplate) > 0);
        // Clearing the id makes the next send a new message. The submit scene has no template and
        // the message has no content, so send returns 0 and nothing is sent.
        withTemplate.setTplScene("submit");
        withTemplate.setId(null);
        assertEquals(0L, TestMessages.send(withTemplate));
    }

    @Test
    void mobileLinkCarriesItsEncodedParamsAndNeedsFormAndPk() {
        // A LinkedHashMap keeps the params in insertion order, so the expected query string is
        // fixed.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("title", "a b&c");
        // The link joins the form id, mobile form id, primary key and account id, then appends
        // each extra param URL-encoded. In the expected string the space becomes + and the
        // ampersand becomes %26.
        Map<String, Object> result = service.builMessageUrl("wf_demo_bill", "wf_demo_bill_mob", 42L, params);
        assertEquals(Boolean.TRUE, result.get("result"));
        assertEquals("http://localhost:8080/ierp/integration/yzjShareOpen.do?formId=wf_demo_bill&mb_formId=wf_demo_bill_mob"
                + "&pkId=42&accountId=acct_1&title=a+b%26c", result.get("data"));
        // A null mobile form id makes the call fail, with a description saying required parameters
        // are missing.
        assertEquals("缺少必须的参数", service.builMessageUrl("wf_demo_bill", null, 42L, params).get("description"));
    }

    @Test
    void smsUsageTotalsTheNewestNumberOnceTheRepairTaskFinished() {
        // Two quantity rows are seeded: an older plain value and a newer value stored in encoded
        // form.
        DB.execute(DBRoute.workflow, "insert into t_wf_smsusingquantity values (1, '120', '2026-01-01 00:00:00'), "
                + "(2, 'd@f*g:MzQ1', '2026-06-01 00:00:00')");
        // While no repair task for the SMS-number calculation has finished, the summary reports
        // zero.
        assertEquals(0L, service.getSmsUsingQuantitySummary().getTotalSum());
        DB.execute(DBRoute.workflow, "insert into t_wf_repairtask values (1, 'hiSmsNumberCalculate', 'RUNNING')");
        // A RUNNING task still gives zero. Only the FINISHED state lets the summary read the rows.
        assertEquals(0L, service.getSmsUsingQuantitySummary().getTotalSum());
        DB.execute(DBRoute.workflow, "update t_wf_repairtask set fstate = 'FINISHED'");
        SmsUsingQuantities usage = service.getSmsUsingQuantitySummary();
        // The total and success sums are both 345, so the summary takes the newest row and does
        // not add the older 120 to it.
        assertEquals(345L, usage.getTotalSum());
        assertEquals(345L, usage.getSuccessSum());
    }

    @Test
    void toDoContentUpdatesGoToTheEngine() {
        MessageInfo info = TestMessages.message("to-do", "message", "mc", 400002L);
        // The first argument is null. The check is only that this message info reaches the
        // engine's to-do update list, found there by contains.
        service.updateToDoMsgContent(null, info);
        assertTrue(MessageServiceUtil.toDoUpdates().contains(info));
    }

    /**
     * Loads the channel row by its number with only the requested field and returns that field as
     * a string. Because it indexes [0], it throws if the row is missing.
     */
    private static String skyChannel(String field) {
        return BusinessDataServiceHelper.load("msg_channel", field, new QFilter[]{new QFilter("number", "=", "kingdee_sky")})[0].getString(field);
    }
}
