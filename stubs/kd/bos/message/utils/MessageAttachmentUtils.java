// Stand-in for the host platform's MessageAttachmentUtils: fetches a saved message's attachments from the temp-file cache.
package kd.bos.message.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageAttachmentUtils {
    private static final Log logger = LogFactory.getLog(MessageAttachmentUtils.class);

    // params "attachmentUrls": a list of {"name", "url"} maps or of plain urls (the name is then the url's last part).
    public static void downloadAttachmentData(MessageInfo messageInfo) {
        Object urls = messageInfo.getParams().get("attachmentUrls");
        if (!(urls instanceof List)) {
            return;
        }
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<String> names = new ArrayList<>();
        List<byte[]> datas = new ArrayList<>();
        for (Object item : (List<?>) urls) {
            String url = item instanceof Map ? String.valueOf(((Map<?, ?>) item).get("url")) : String.valueOf(item);
            String name = item instanceof Map ? String.valueOf(((Map<?, ?>) item).get("name")) : url.substring(url.lastIndexOf('/') + 1);
            try (InputStream in = cache.getInputStream(url)) {
                if (in == null) {
                    logger.info(String.format("attachment [%s] of message [%s] not found", url, messageInfo.getId()));
                    continue;
                }
                names.add(name);
                datas.add(in.readAllBytes());
            } catch (IOException e) {
                logger.info(String.format("attachment [%s] of message [%s] unreadable: %s", url, messageInfo.getId(), e.getMessage()));
            }
        }
        if (!names.isEmpty()) {
            MessageAttachment attachment = new MessageAttachment();
            attachment.setAttachmentNames(names);
            attachment.setAttachments(datas);
            messageInfo.setAttachment(attachment);
        }
    }
}
