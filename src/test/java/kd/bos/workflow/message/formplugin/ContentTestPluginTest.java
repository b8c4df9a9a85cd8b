/*
 * Exercises ContentTestPlugin through a content test form with an attachment panel and an OK
 * button. Each test writes a JSON command into the content field and clicks OK. It then checks the
 * newest page message and what reached the message store, the message queue or the platform
 * message helper. JUnit creates a new instance for each test method, so the constructor wires a
 * fresh page and plugin every time.
 */
package kd.bos.workflow.message.formplugin;

import static kd.bos.workflow.message.TestMessages.loginAs;
import static kd.bos.workflow.message.TestMessages.message;
import static kd.bos.workflow.message.TestMessages.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.mq.MQFactory;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

class ContentTestPluginTest {

    /**
     * Field initialisers run before the constructor body, so both controls are on the page when
     * the plugin registers its listeners.
     */
    private final FormView page = new FormView("wf_msg_contenttest", new FormShowParameter());
    private final AttachmentPanel panel = page.addControl(new AttachmentPanel("attachmentpanelap"));
    private final Button ok = page.addControl(new Button("btnok"));

    ContentTestPluginTest() {
        ContentTestPlugin plugin = new ContentTestPlugin();
        plugin.setView(page);
        plugin.registerListener(new EventObject(page));
    }

    /**
     * Returns only the newest page message; earlier ones stay in the page's list.
     */
    private String click(String body) {
        page.getModel().setValue("content", body);
        ok.click();
        return page.getMessages().get(page.getMessages().size() - 1);
    }

    /**
     * The bytes go into the temp file cache first and the panel entry's url points at that key,
     * for example tmp/p1.
     */
    private void upload(String uid, String name, String bytes) {
        CacheFactory.getCommonCacheFactory().getTempFileCache().put("tmp/" + uid, bytes.getBytes());
        panel.upload(new Object[]{Map.of("uid", uid, "name", name, "url", "tmp/" + uid)});
    }

    @Test
    void sendsMessageFromPage() {
        loginAs(300001L);
        upload("p1", "bill.txt", "bill data");
        String shown = click("{\"operationtype\": \"sendmessage\", \"title\": \"Page message\", \"content\": \"From the page\","
                + " \"userIds\": [300001, 300002], \"type\": \"message\", \"notifyType\": \"mc,email\", \"tag\": \"pagetag\","
                + " \"senderName\": \"Tester\", \"senderId\": 1}");

        assertTrue(shown.startsWith("发送普通消息成功！"), shown);
        // The success text is the fixed prefix followed directly by the id, so cutting the prefix
        // leaves only the number for parseLong.
        long id = Long.parseLong(shown.substring("发送普通消息成功！".length()));
        for (String user : List.of("300001", "300002")) {
            // Each of the two receivers sees exactly one message of type message, the one just
            // sent, with its tag and sender name.
            List<Map<String, Object>> list = new MessageCenterServiceImpl().getMessageByFilter(user, null, null, "message", false, 10);
            assertEquals(1, list.size());
            assertEquals(id, ((Number) list.get(0).get("id")).longValue());
            assertEquals("Page message", list.get(0).get("title"));
            assertEquals("pagetag", list.get(0).get("tag"));
            assertEquals("Tester", String.valueOf(list.get(0).get("sendername")));
        }
        // The email channel requested in notifyType goes out through the message queue, carrying
        // the file uploaded before the click.
        MessageInfo email = MQFactory.delivered().stream().filter(m -> m.getId() == id).findFirst().orElseThrow();
        assertEquals(List.of("bill.txt"), email.getAttachment().getAttachmentNames());
        assertArrayEquals("bill data".getBytes(), email.getAttachment().getAttachments().get(0));
    }

    @Test
    void oldApiSendsEmailWithKeptAttachmentsAndSms() {
        loginAs(300003L);
        upload("o1", "keep.txt", "kept");
        upload("o2", "drop.txt", "dropped");
        // o2 is removed after upload, so only keep.txt should be attached to the mail checked
        // below.
        panel.remove(new Object[]{Map.of("uid", "o2")});

        // testimple takes the older path: receivers come from email, copyReceiver and
        // secretReceiver, and the same confirmation is shown for email and sms.
        assertEquals("发送普通消息给[系统级消息助手]成功！", click("{\"operationtype\": \"testimple\", \"type\": \"email\","
                + " \"title\": \"Old mail\", \"content\": \"Mail body\", \"email\": [\"a@example.com\"],"
                + " \"copyReceiver\": [\"c@example.com\"], \"secretReceiver\": [\"s@example.com\"]}"));
        // sent() keeps entries from every test, so the mail is found by title rather than by
        // position.
        EmailInfo mail = MessageServiceHelper.sent().stream().filter(o -> o instanceof EmailInfo).map(o -> (EmailInfo) o)
                .filter(e -> "Old mail".equals(e.getTitle())).findFirst().orElseThrow();
        assertEquals("Mail body", mail.getContent());
        assertEquals(List.of("a@example.com"), mail.getReceiver());
        assertEquals(List.of("c@example.com"), mail.getCopyReceiver());
        assertEquals(List.of("s@example.com"), mail.getSecretReceiver());
        assertEquals(List.of("keep.txt"), mail.getAttachmentNames());
        assertArrayEquals("kept".getBytes(), mail.getAttachments().get(0));

        assertEquals("发送普通消息给[系统级消息助手]成功！",
                click("{\"operationtype\": \"testimple\", \"type\": \"sms\", \"content\": \"Old sms\", \"phone\": [\"13500000000\"]}"));
        ShortMessageInfo sms = MessageServiceHelper.sent().stream().filter(o -> o instanceof ShortMessageInfo)
                .map(o -> (ShortMessageInfo) o).filter(s -> "Old sms".equals(s.getMessage())).findFirst().orElseThrow();
        assertEquals(List.of("13500000000"), sms.getPhone());
    }

    @Test
    void invokesMethodByReflection() {
        loginAs(300005L);
        long id = send(message("Reflected", "message", "mc", 300005L));
        // param maps a parameter name to its position and value; %s is filled first with the
        // numeric id, then with a JSON string that yields an argument type mismatch.
        String call = "{\"operationtype\": \"invoke\", \"class\": \"" + MessageCenterServiceImpl.class.getName() + "\","
                + " \"functionname\": \"getMessageReadState\", \"param\": {\"msgId\": {\"index\": 0, \"value\": %s}}}";

        String shown = click(String.format(call, id));
        assertTrue(shown.startsWith("method is invoke and the result:{"), shown);
        // The result prints as a map, and unread listing only 300005 shows the message has not
        // been read yet.
        assertTrue(shown.contains("unread=[300005]") && shown.contains("messageId=" + id), shown);
        assertEquals("method is invoke and catch exception:argument type mismatch", click(String.format(call, "\"x\"")));
        // A class that is not a message center service implementation is refused, with the class
        // name in the message.
        assertEquals("只能调用消息中心服务的实现类：java.util.ArrayList",
                click("{\"operationtype\": \"invoke\", \"class\": \"java.util.ArrayList\", \"functionname\": \"size\", \"param\": {}}"));
    }

    @Test
    void emptyBodyAsksForContent() {
        int sent = MessageServiceHelper.sent().size();
        // An empty body only shows the prompt: one page message and no new entry in the helper's
        // sent list.
        assertEquals("please input content json body.", click(""));
        assertEquals(1, page.getMessages().size());
        assertEquals(sent, MessageServiceHelper.sent().size());
    }
}
