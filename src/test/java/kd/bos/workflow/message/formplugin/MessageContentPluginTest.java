/*
 * Tests the message detail page. Each helper call sends a fresh message to its own user id and
 * builds the portal, message center and detail views nested as the platform nests them. It then
 * runs MessageContentPlugin's setup to render the content. Tests check the rendered HTML after
 * newline conversion and sanitising, whether the link button shows, and which form parameter a
 * link click leaves on the portal. A distinct user per message keeps tests from seeing each
 * other's data.
 */
package kd.bos.workflow.message.formplugin;

import static kd.bos.workflow.message.TestMessages.loginAs;
import static kd.bos.workflow.message.TestMessages.message;
import static kd.bos.workflow.message.TestMessages.send;
import static org.junit.jupiter.api.Assertions.*;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;
import kd.bos.workflow.engine.msg.info.MessageInfo;

class MessageContentPluginTest {

    /**
     * Links are this prefix plus a formId and further query parameters, which the plugin reads to
     * choose the form it opens.
     */
    private static final String LINK = "http://localhost:8080/ierp/index.html?formId=";

    private FormView main;
    private FormView detail;
    private MessageContentPlugin plugin;

    /**
     * Replaces the content and link that message() sets, keeping its title, type and channel.
     */
    private long sendTo(long userId, String content, String contentUrl) {
        MessageInfo info = message("Detail", "message", "mc", userId);
        info.setContent(content);
        info.setContentUrl(contentUrl);
        return send(info);
    }

    /**
     * Logs in before building the views, since the page shows a message only to a user who
     * received it; returns null when nothing is rendered.
     */
    private String open(long messageId, long userId) {
        loginAs(userId);
        main = new FormView("bos_portal", new FormShowParameter());
        FormView center = new FormView("wf_msg_center", new FormShowParameter(), main);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("pkId", String.valueOf(messageId));
        detail = new FormView("wf_msg_content", parameter, center);
        Html html = detail.addControl(new Html("content"));
        detail.addControl(new Button("contenturl"));
        plugin = new MessageContentPlugin();
        plugin.setView(detail);
        plugin.registerListener(new EventObject(detail));
        plugin.afterCreateNewData(new EventObject(detail));
        return html.getContent();
    }

    private String show(long userId, String content) {
        return open(sendTo(userId, content, null), userId);
    }

    /**
     * Returns the newest form opened on the portal after one click.
     */
    private FormShowParameter click(long userId, String contentUrl) {
        open(sendTo(userId, "x", contentUrl), userId);
        ((Button) detail.getControl("contenturl")).click();
        return main.getShownForms().get(main.getShownForms().size() - 1);
    }

    @Test
    void showsMessageAndOpensItsBill() {
        // The newline becomes <br/>; operationStatus=edit becomes BillOperationStatus.EDIT, and
        // the bill opens in a new tab.
        assertEquals("Approved.<br/>See the bill.",
                open(sendTo(300001L, "Approved.\nSee the bill.", LINK + "wf_demo_bill&pkId=42&operationStatus=edit"), 300001L));
        assertTrue(detail.isVisible("contenturl"));
        ((Button) detail.getControl("contenturl")).click();
        BillShowParameter bill = (BillShowParameter) main.getShownForms().get(0);
        assertEquals("wf_demo_bill", bill.getFormId());
        assertEquals("42", bill.getPkId());
        assertEquals(BillOperationStatus.EDIT, bill.getBillStatus());
        assertEquals(ShowType.NewTabPage, bill.getOpenStyle().getShowType());
        // Closing the page removes the link kept in the page cache under contenturl.
        plugin.beforeClosed(new BeforeClosedEvent(detail));
        assertNull(((IPageCache) detail.getService(IPageCache.class)).get("contenturl"));
    }

    @Test
    void sanitisesContent() {
        // The listed attributes style and align survive, and the newline between the tags becomes
        // <br/>.
        assertEquals("<p style=\"color:red\" align=\"center\">Hi</p><br/><b>you</b>",
                show(300011L, "<p style=\"color:red\" align=\"center\">Hi</p>\n<b>you</b>"));
        assertEquals("Hi", show(300012L, "<p>Hi</p><script>alert(1)</script>"));
        assertEquals("Hi", show(300013L, "<p class=\"c\">Hi</p>"));
        // Inside a table the newline is kept as it is instead of becoming <br/>.
        assertEquals("<table><tr><td>a\nb</td></tr></table>", show(300014L, "<table><tr><td>a\nb</td></tr></table>"));

        long summaryOnly = sendTo(300015L, "x", null);
        // With fcontent emptied in both the main and the localized table, the page shows the
        // summary instead.
        DB.execute(DBRoute.workflow, "update t_wf_message set fcontent = null, fcontent_summary = 'Summary' where fid = ?", summaryOnly);
        DB.execute(DBRoute.workflow, "update t_wf_message_l set fcontent = null, fcontent_summary = 'Summary' where fid = ?", summaryOnly);
        assertEquals("Summary", open(summaryOnly, 300015L));

        MessageInfo activity = message("Launch", "activity", "mc", 300016L);
        // An activity with a systemNotice url gets a details link after its content that opens in
        // a new window.
        activity.putParam("systemNotice", Map.of("url", "http://localhost:8080/ierp/launch"));
        assertEquals("Launch content<a href='http://localhost:8080/ierp/launch' target='_blank'>查看详情</a>",
                open(send(activity), 300016L));
    }

    @Test
    void dropsLinksOutsideTheWhiteList() {
        // Comma-separated allowed link prefixes; cleared in finally so other tests run without a
        // list.
        System.setProperty("mc.linkWhiteList", "https://a.example,https://b.example");
        try {
            // A href outside the list is stripped, leaving <a > and its text, while one under a
            // listed prefix is kept.
            assertEquals("<a >x</a> <a href='https://b.example/ok'>y</a>",
                    show(300021L, "<a href=\"http://localhost:8080/ierp/x\">x</a> <a href='https://b.example/ok'>y</a>"));
            // This link, with an escaped ampersand, loses the whole tag and keeps only its text.
            assertEquals("x", show(300022L, "<a href=\"https://c.example/?a=1&amp;b=2\">x</a>"));
            // A host that only begins with a listed host is still rejected, so the check is not a
            // plain string prefix.
            assertEquals("<a >x</a>", show(300023L, "<a href=\"https://b.example.c.example/x\">x</a>"));
            System.setProperty("mc.linkWhiteList", ",https://a.example");
            // A relative href is stripped as well.
            assertEquals("<a >x</a>", show(300024L, "<a href=\"/x\">x</a>"));
        } finally {
            System.clearProperty("mc.linkWhiteList");
        }
    }

    @Test
    void showsTheLinkOnlyWhenThereIsOne() {
        // No contentUrl, so the button stays hidden.
        show(300031L, "x");
        assertFalse(detail.isVisible("contenturl"));
        // The link names a wf_deadletterjob row that does not exist, so the button stays hidden;
        // once row 78 is inserted, that link opens the form.
        open(sendTo(300032L, "x", LINK + "wf_deadletterjob&pkId=77"), 300032L);
        assertFalse(detail.isVisible("contenturl"));
        DB.execute(DBRoute.workflow, "insert into t_wf_deadletterjob (fid) values (78)");
        assertEquals("wf_deadletterjob", click(300033L, LINK + "wf_deadletterjob&pkId=78").getFormId());
    }

    @Test
    void showsNothingForUnknownMessagesOrOtherUsers() {
        // Message id 1 is not found: nothing is rendered and a not-found message is shown.
        assertNull(open(1L, 300041L));
        assertEquals(List.of("您要读取的数据在系统中不存在，可能已经被删除。"), detail.getMessages());
        // A message sent to 300042 but opened as 300043 renders nothing, hides the link and shows
        // no message.
        assertNull(open(sendTo(300042L, "secret", LINK + "wf_demo_bill&pkId=1"), 300043L));
        assertFalse(detail.isVisible("contenturl"));
        assertTrue(detail.getMessages().isEmpty());
    }

    @Test
    void opensEachKindOfLinkedPage() {
        // type=list opens a ListShowParameter whose billFormId comes from the link.
        ListShowParameter list = (ListShowParameter) click(300051L, LINK + "bos_list&billFormId=wf_demo_bill&type=list");
        assertEquals("bos_list", list.getFormId());
        assertEquals("wf_demo_bill", list.getBillFormId());

        // type=report opens a ReportShowParameter for the linked form.
        FormShowParameter report = click(300052L, LINK + "wf_demo_report&type=report");
        assertInstanceOf(ReportShowParameter.class, report);
        assertEquals("wf_demo_report", report.getFormId());

        // With no type and no pkId a plain FormShowParameter is used; operationStatus and
        // openStyle become VIEW and Modal.
        FormShowParameter form = click(300053L, LINK + "wf_demo_form&operationStatus=view&openStyle=modal");
        assertEquals(FormShowParameter.class, form.getClass());
        assertEquals(OperationStatus.VIEW, form.getStatus());
        assertEquals(ShowType.Modal, form.getOpenStyle().getShowType());

        // botp_convertop links are sent to wf_approvalpage_bac in view-only mode.
        FormShowParameter convert = click(300054L, LINK + "botp_convertop&pkId=55");
        assertEquals("wf_approvalpage_bac", convert.getFormId());
        assertEquals(Boolean.TRUE, convert.getCustomParam("onlyView"));
    }

    @Test
    void activatesThePageAlreadyOpen() {
        // A second click on the same link activates the page already open instead of opening
        // another.
        FormShowParameter first = click(300061L, LINK + "wf_demo_bill&pkId=7");
        ((Button) detail.getControl("contenturl")).click();
        assertEquals(1, main.getShownForms().size());
        assertTrue(((FormView) detail.getViewNoPlugin(first.getPageId())).isActivated());
    }
}
