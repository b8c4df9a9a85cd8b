/*
 * Runs the message center end to end in one sequential main method and prints a numbered line
 * after each step. The id returned by the first send is reused by every later step. The detail
 * page loads it, the read state is set on it, and the clean-up step checks that it survives while
 * back-dated messages from sendOldMessage are removed. Because of this the steps depend on their
 * order. The last step drives the content test form with a JSON command instead of calling the
 * service directly.
 */
package kd.bos.workflow.message.example;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.formplugin.ContentTestPlugin;
import kd.bos.workflow.message.formplugin.MessageContentPlugin;
import kd.bos.workflow.message.service.api.GetMessageDatasApiService;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;
import kd.bos.workflow.message.service.schedule.DeleteMessageTask;
import kd.bos.workflow.message.service.schedule.DeleteSomeoneMessageTask;

/**
 * Does the host platform's part once, on a few made-up users: sends a message, lists it through the Open API, opens it
 * in the detail form, marks it read, runs both clean-up tasks and drives the content test form.
 */
public class MessageCenterExample {

    public static void main(String[] args) {
        // The request user is the one the Open API listing and the detail page act as; 100001 is
        // also a receiver of the first message, which is what lets the detail page show it.
        RequestContext.get().setUserId("100001");
        MessageCenterServiceImpl service = new MessageCenterServiceImpl();

        MessageInfo info = new MessageInfo();
        info.setTitle("Expense claim approved");
        info.setContent("Your expense claim of 350.00 was approved.\nOpen the bill to see it.");
        info.setType("message");
        // A comma-separated list of channels, here the message center and email.
        info.setNotifyType("mc,email");
        info.setTag("expense");
        info.setSenderId(1L);
        info.setEntityNumber("wf_demo_bill");
        info.setContentUrl("http://localhost:8080/ierp/index.html?formId=wf_demo_bill&pkId=42");
        // Both users get the message; only 100001 is marked read in step 4, so 100002 stays
        // unread.
        info.setUserIds(Arrays.asList(100001L, 100002L));
        long messageId = service.sendMessage(info);
        System.out.println("1. sendMessage -> new message id " + messageId);

        Map<String, Object> params = new HashMap<>();
        // start and limit page the Open API result, so this asks for the first ten rows of type
        // message.
        params.put("start", 0);
        params.put("limit", 10);
        params.put("msgType", "message");
        System.out.println("2. Open API getMessageDatas -> " + new GetMessageDatasApiService().doCustomService(params));

        FormView mainPage = new FormView("bos_portal", new FormShowParameter());
        // The detail form's parent is the message center, whose parent is the portal; a link click
        // opens its form on the portal, which is why the result is read from mainPage below.
        FormView messageCenter = new FormView("wf_msg_center", new FormShowParameter(), mainPage);
        FormShowParameter detailParameter = new FormShowParameter();
        // The plugin loads the message by this pkId, passed as a string.
        detailParameter.setCustomParam("pkId", String.valueOf(messageId));
        FormView detail = new FormView("wf_msg_content", detailParameter, messageCenter);
        Html content = detail.addControl(new Html("content"));
        Button link = detail.addControl(new Button("contenturl"));
        // Same order the platform uses: bind the view, register listeners such as the link
        // button's click, then afterCreateNewData fills the Html control and decides whether the
        // link button is visible.
        MessageContentPlugin detailPlugin = new MessageContentPlugin();
        detailPlugin.setView(detail);
        detailPlugin.registerListener(new EventObject(detail));
        detailPlugin.afterCreateNewData(new EventObject(detail));
        System.out.println("3. detail page -> content: " + content.getContent() + " | link shown: " + detail.isVisible("contenturl"));
        link.click();
        // With a pkId in the link, the first form shown on the portal is a BillShowParameter.
        FormShowParameter opened = mainPage.getShownForms().get(0);
        System.out.println("   link clicked -> opened " + opened.getClass().getSimpleName() + " of form " + opened.getFormId());

        // Marks the message read only for 100001, so the printed state still lists 100002 as
        // unread.
        service.setMsgReadState(messageId, Arrays.asList(100001L));
        System.out.println("4. setMsgReadState -> " + service.getMessageReadState(messageId));

        long oldMessageId = sendOldMessage(service, "Last year's notice", 100003L);
        // The printed label reads this value as one month, so the year-old message falls outside
        // the period and the message from step 1 inside it.
        System.setProperty("mc.msgSaveDate", "1");
        new DeleteMessageTask().execute(RequestContext.get(), new HashMap<>());
        System.out.println("5. DeleteMessageTask (keeps 1 month) -> removed message " + oldMessageId + ": "
                + !QueryServiceHelper.exists("wf_msg_message", oldMessageId) + ", kept message " + messageId + ": "
                + QueryServiceHelper.exists("wf_msg_message", messageId));
        long someoneMessageId = sendOldMessage(service, "Old reminder", 100002L);
        Map<String, Object> taskParams = new HashMap<>();
        // receiverIds is passed as a string; msgSaveDate here is a task parameter, which the label
        // reads as days, not the system property used by DeleteMessageTask.
        taskParams.put("receiverIds", "100002");
        taskParams.put("msgSaveDate", "30");
        new DeleteSomeoneMessageTask().execute(RequestContext.get(), taskParams);
        System.out.println("   DeleteSomeoneMessageTask (receiver 100002, 30 days) -> removed message " + someoneMessageId + ": "
                + !QueryServiceHelper.exists("wf_msg_message", someoneMessageId));

        FormView testPage = new FormView("wf_msg_contenttest", new FormShowParameter());
        testPage.addControl(new AttachmentPanel("attachmentpanelap"));
        Button ok = testPage.addControl(new Button("btnok"));
        ContentTestPlugin testPlugin = new ContentTestPlugin();
        testPlugin.setView(testPage);
        testPlugin.registerListener(new EventObject(testPage));
        // The content field holds a JSON command; operationtype sendmessage makes the OK click
        // send a message with these fields to user 100003.
        testPage.getModel().setValue("content", "{\"operationtype\": \"sendmessage\", \"title\": \"Test page\", "
                + "\"content\": \"Sent from the content test page\", \"userIds\": [100003], \"type\": \"message\", \"notifyType\": \"mc\"}");
        ok.click();
        System.out.println("6. content test page -> " + testPage.getMessages());
    }

    /** Sends a message, then dates it and its receivers back a year, as if it had been sent then. */
    private static long sendOldMessage(MessageCenterServiceImpl service, String title, Long userId) {
        MessageInfo info = new MessageInfo();
        info.setTitle(title);
        info.setContent(title);
        info.setType("message");
        info.setNotifyType("mc");
        info.setUserIds(List.of(userId));
        long messageId = service.sendMessage(info);
        // dateadd shifts the stored date back exactly one year, so the age stays relative to when
        // the example runs rather than fixed.
        DB.execute(DBRoute.workflow, "update t_wf_message set fcreatedate = dateadd(year, -1, fcreatedate) where fid = ?", messageId);
        // Receiver rows are matched by fmessageid, not fid, and are aged along with the message
        // row.
        DB.execute(DBRoute.workflow, "update t_wf_msgreceiver set fcreatedate = dateadd(year, -1, fcreatedate) where fmessageid = ?", messageId);
        return messageId;
    }
}
