// Stand-in for the host platform's MessageAttachment: the files attached to a message (names and data, in the same order).
package kd.bos.workflow.engine.msg.info;

import java.io.Serializable;
import java.util.List;

public class MessageAttachment implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<String> attachmentNames;
    private List<byte[]> attachments;

    public List<String> getAttachmentNames() {
        return attachmentNames;
    }

    public void setAttachmentNames(List<String> attachmentNames) {
        this.attachmentNames = attachmentNames;
    }

    public List<byte[]> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<byte[]> attachments) {
        this.attachments = attachments;
    }
}
