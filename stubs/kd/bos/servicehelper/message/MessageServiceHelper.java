// Stand-in for the host platform's MessageServiceHelper: the old e-mail and SMS API (logged and recorded, no network).
package kd.bos.servicehelper.message;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.ShortMessageInfo;

public class MessageServiceHelper {
    private static final Log logger = LogFactory.getLog(MessageServiceHelper.class);
    private static final List<Object> SENT = new CopyOnWriteArrayList<>();

    public static void sendEmail(EmailInfo info) {
        int attachments = info.getAttachments() == null ? 0 : info.getAttachments().size();
        logger.info(String.format("send email [%s] to %s, copy %s, secret copy %s, %s attachment(s) %s", info.getTitle(),
                info.getReceiver(), info.getCopyReceiver(), info.getSecretReceiver(), attachments, info.getAttachmentNames()));
        SENT.add(info);
    }

    public static void sendShortMessage(ShortMessageInfo info) {
        logger.info(String.format("send sms to %s: %s", info.getPhone(), info.getMessage()));
        SENT.add(info);
    }

    // The EmailInfo and ShortMessageInfo objects sent so far, oldest first.
    public static List<Object> sent() {
        return Collections.unmodifiableList(SENT);
    }
}
