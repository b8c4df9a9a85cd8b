/*
 * A form plugin for testing the message center, driven by a JSON body typed into the "content"
 * field. The OK button parses that body and branches on "operationtype": "sendmessage" fills a
 * MessageInfo by reflection and sends it through the message center, "testimple" sends an SMS or
 * email through the older message API, and any other value calls a method of a class that must
 * implement MessageCenterService. Upload and remove events keep a JSON array of {uid, name, url}
 * entries in the page cache under one key. Both send paths read that array and load each file's
 * bytes from the temp file cache.
 */
package kd.bos.workflow.message.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.ShortMessageInfo;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.servicehelper.message.MessageServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.message.service.MessageCenterService;

/**
 * 消息中心 的内容测试页面插件。
 */
public class ContentTestPlugin extends AbstractFormPlugin implements ItemClickListener, UploadListener {
    private static Log logger = LogFactory.getLog(ContentTestPlugin.class);
    private static final String CONTENT = "content";
    private static final String PHONE = "phone";
    private static final String EMAIL = "email";
    /**
     * Page-cache key for the attachment array; it is written by upload and remove and read by both
     * send paths.
     */
    private static final String ATTACHMENTCACHE = "attachmentCache";
    /**
     * MessageInfo field names that putPropertyValue never fills from JSON, matched
     * case-insensitively; the attachment field is set separately by wrapMessageAttachment.
     */
    private static final String[] badField = {"serialVersionUID", "attachment", "messageTitle", "messageContent"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnUrl = getControl("btnok");
        btnUrl.addClickListener(this);

        AttachmentPanel dbspanel = (AttachmentPanel) getView().getControl("attachmentpanelap");
        dbspanel.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "btnok")) {
            String body = (String) this.getModel().getValue(CONTENT);
            if (StringUtils.isNotBlank(body)) {
                JSONObject bodyJson = JSONObject.parseObject(body);
                String operationType = bodyJson.getString("operationtype");
                if ("sendmessage".equalsIgnoreCase(operationType)) {
                    this.sendMessage(bodyJson);
                } else if ("testimple".equalsIgnoreCase(operationType)) {
                    this.testOldMessageApi(bodyJson);
                } else {
                    this.testImplements(bodyJson);
                }
            } else {
                this.getView().showMessage("please input content json body.");
            }
        }
    }

    /**
     * "type" is compared case-sensitively. "sms" needs a "phone" array and "email" needs an
     * "email" array, because toJSONString is called on them without a null check. Any other type
     * shows an error and returns before the success message.
     */
    private void testOldMessageApi(JSONObject bodyJson) {
        String type = bodyJson.getString("type");
        String content = bodyJson.getString("content");
        if ("sms".equals(type)) {
            JSONArray phone = bodyJson.getJSONArray(PHONE);
            List<String> receivers = JSONArray.parseArray(phone.toJSONString(), String.class);
            ShortMessageInfo info = new ShortMessageInfo();
            info.setMessage(content);
            info.setPhone(receivers);
            MessageServiceHelper.sendShortMessage(info);
        } else if ("email".equals(type)) {
            String title = bodyJson.getString("title");

            JSONArray email = bodyJson.getJSONArray(EMAIL);
            List<String> receivers = JSONArray.parseArray(email.toJSONString(), String.class);
            EmailInfo info = new EmailInfo();
            info.setTitle(title);
            info.setContent(content);
            info.setReceiver(receivers);

            // copier and secretCopier
            JSONArray copy = bodyJson.getJSONArray("copyReceiver");
            // The copy and blind-copy lists are optional; each setter runs only when isNotBlank
            // accepts the array read for that key.
            if (StringUtils.isNotBlank(copy)) {
                List<String> copyReceiver = JSONArray.parseArray(copy.toJSONString(), String.class);
                info.setCopyReceiver(copyReceiver);
            }

            JSONArray secret = bodyJson.getJSONArray("secretReceiver");
            if (StringUtils.isNotBlank(secret)) {
                List<String> secretReceiver = JSONArray.parseArray(secret.toJSONString(), String.class);
                info.setSecretReceiver(secretReceiver);
            }

            // attachment
            IPageCache pageCache = this.getPageCache();
            // Uses the attachments collected by upload. Names and file bytes go into two parallel
            // lists at the same index, so position i in both lists describes the same file.
            String attachmentCache = pageCache.get(ATTACHMENTCACHE);
            if (StringUtils.isNotBlank(attachmentCache)) {
                JSONArray attachments = JSONArray.parseArray(attachmentCache);
                if (attachments.size() > 0) {
                    List<String> attachmentNames = new ArrayList<>(attachments.size());
                    List<byte[]> attachmentDatas = new ArrayList<>(attachments.size());
                    for (int i = 0; i < attachments.size(); i++) {
                        JSONObject attachment = attachments.getJSONObject(i);
                        String attachmentName = attachment.getString("name");
                        byte[] attachmentData = this.getAttachmentByteData(attachment.getString("url"));
                        attachmentNames.add(attachmentName);
                        attachmentDatas.add(attachmentData);
                    }
                    info.setAttachmentNames(attachmentNames);
                    info.setAttachments(attachmentDatas);
                }
            }

            MessageServiceHelper.sendEmail(info);
        } else {
            this.getView().showMessage(String.format(ResManager.loadKDString("不支持的消息类型：%s", "ContentTestPlugin_7", "bos-wf-message"), type));
            return;
        }
        // The same success text is shown after both the SMS and the email send.
        this.getView().showMessage(ResManager.loadKDString("发送普通消息给[系统级消息助手]成功！", "ContentTestPlugin_3", "bos-wf-message"));
    }

    @Override
    public void upload(UploadEvent uploadEvt) {
        // Only the first URL of the event is recorded. The entry is appended to the cached array,
        // and a new array is started when the cache is blank. It is stored back as a JSON string,
        // so two uploads give [{"uid":"a",...},{"uid":"b",...}].
        Map<String, Object> url = (Map<String, Object>) uploadEvt.getUrls()[0];
        JSONObject attachment = new JSONObject();
        attachment.put("uid", (String) url.get("uid"));
        attachment.put("name", (String) url.get("name"));
        attachment.put("url", (String) url.get("url"));

        IPageCache pageCache = this.getPageCache();
        String attachmentCache = pageCache.get(ATTACHMENTCACHE);
        JSONArray attachments = new JSONArray();
        if (StringUtils.isNotBlank(attachmentCache)) {
            attachments = JSONArray.parseArray(attachmentCache);
        }
        attachments.add(attachment);
        pageCache.put(ATTACHMENTCACHE, attachments.toJSONString());
    }

    @Override
    public void remove(UploadEvent uploadEvt) {
        Map<String, Object> url = (Map<String, Object>) uploadEvt.getUrls()[0];
        String uid = (String) url.get("uid");

        IPageCache pageCache = this.getPageCache();
        String attachmentCache = pageCache.get(ATTACHMENTCACHE);
        if (StringUtils.isNotBlank(attachmentCache)) {
            JSONArray attachments = JSONArray.parseArray(attachmentCache);
            for (int i = 0; i < attachments.size(); i++) {
                JSONObject attachment = attachments.getJSONObject(i);
                if (attachment.getString("uid").equalsIgnoreCase(uid)) {
                    attachments.remove(attachment);
                    break;
                }
            }
            pageCache.put(ATTACHMENTCACHE, attachments.toJSONString());
        }
    }

    /**
     * Each value in "param" is an object {index, value}. Its key is ignored and its position comes
     * from index, so {"a":{"index":1,"value":"x"},"b":{"index":0,"value":5}} becomes [5, "x"]. An
     * index outside 0 to size-1 throws an ArrayIndexOutOfBoundsException, which the catch below
     * does not list.
     */
    private void testImplements(JSONObject bodyJson) {
        String className = bodyJson.getString("class");
        String functionName = bodyJson.getString("functionname");
        JSONObject param = bodyJson.getJSONObject("param");
        try {
            Object[] parameterValues = new Object[param.size()];
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                JSONObject p = param.getJSONObject(entry.getKey());
                int index = p.getIntValue("index");
                parameterValues[index] = p.get("value");
            }

            Class<?>[] parameterClzzs = new Class[param.size()];
            // The class resolved from the name must implement MessageCenterService. Otherwise the
            // user sees a message and nothing is invoked.
            Class<?> clazz = TypesContainer.getOrRegister(className);
            // 只允许测试消息中心服务的实现类
            if (!MessageCenterService.class.isAssignableFrom(clazz)) {
                this.getView().showMessage(String.format(ResManager.loadKDString("只能调用消息中心服务的实现类：%s", "ContentTestPlugin_5", "bos-wf-message"), className));
                return;
            }
            Method[] methods = clazz.getMethods();
            Method targetMethod = null;
            // Takes the first public method, inherited ones included, whose name matches
            // case-insensitively, so for overloads the pick depends on the order getMethods
            // returns. When nothing matches, the method returns without any message.
            for (Method m : methods) {
                if (m.getName().equalsIgnoreCase(functionName)) {
                    targetMethod = m;
                    break;
                }
            }
            if (targetMethod == null) {
                return;
            } else {
                Parameter[] parameters = targetMethod.getParameters();
                parameterClzzs = new Class[parameters.length];
                for (int i = 0; i < parameters.length; i++) {
                    parameterClzzs[i] = parameters[i].getType();
                }
            }

            // Looks the method up again by its exact name and declared parameter types, then
            // invokes it on a new instance built with the no-argument constructor. JSON values
            // that do not fit the parameter types raise IllegalArgumentException, which is caught
            // and shown.
            Method method = clazz.getMethod(targetMethod.getName(), parameterClzzs);
            Object result = method.invoke(clazz.newInstance(), parameterValues);
            this.getView().showMessage("method is invoke and the result:" + result);
        } catch (NoSuchMethodException
                | SecurityException
                | IllegalAccessException
                | IllegalArgumentException
                | InvocationTargetException
                | InstantiationException e) {
            this.getView().showMessage("method is invoke and catch exception:" + e.getMessage());
        }
    }

    /**
     * 发送普通消息。<br>
     */
    private void sendMessage(JSONObject bodyJson) {
        // The steps run in order: fill fields by reflection, attach the cached files, run the
        // content hook, then send. Any exception while filling fields, such as a bad number, is
        // logged and shown, and nothing is sent. The id returned by the send is shown to the user.
        MessageInfo messageInfo = new MessageInfo();
        try {
            putPropertyValue(messageInfo, bodyJson);
        } catch (Exception e) {
            logger.info(e.getMessage());
            this.getView().showMessage(String.format(ResManager.loadKDString("发送普通消息失败！%s", "ContentTestPlugin_6", "bos-wf-message"), e.getMessage()));
            return;
        }

        // 处理附件。
        wrapMessageAttachment(messageInfo);
        wrapMessageContent(messageInfo);

        // 正式发送开始。
        Long msgId = MessageCenterServiceHelper.sendMessage(messageInfo);
        this.getView().showMessage(String.format(ResManager.loadKDString("发送普通消息成功！%s", "ContentTestPlugin_4", "bos-wf-message"), msgId));
    }

    private void wrapMessageContent(MessageInfo messageInfo) {
    }

    /**
     * Looks only at fields declared directly on MessageInfo's class, not inherited ones, and skips
     * final fields and badField names. Each remaining field reads the JSON key of the same name
     * and is set only when that value is non-blank. The value is converted according to the
     * field's generic type name.
     */
    private static void putPropertyValue(MessageInfo messageInfo, JSONObject bodyJson) throws Exception {
        Field[] fields = messageInfo.getClass().getDeclaredFields();
        for (Field field : fields) {
            String paramName = field.getName();

            // 过滤掉不处理的字段。
            boolean belongToArr = false;
            for (int i = 0; i < badField.length; i++) {
                if (badField[i].equalsIgnoreCase(paramName)) {
                    belongToArr = true;
                    break;
                }
            }
            if (Modifier.isFinal(field.getModifiers()) || belongToArr) {
                continue;
            }

            ReflectionUtils.makeAccessible(field);
            String type = field.getGenericType().getTypeName();
            String paramValue = bodyJson.getString(paramName);
            if (StringUtils.isNotBlank(paramValue)) {

                // The order of checks matters. The ILocaleString check must come before
                // endsWith("String"), because that type name also ends in "String". Parameterized
                // types such as java.util.List<java.lang.Long> end in ">", so only the contains
                // checks further down match them.
                if (type.endsWith("Object")) {
                    field.set(messageInfo, paramValue);
                } else if (type.contains("ILocaleString")) {
                    // Only the senderName and tag fields are filled from a multi-language value;
                    // other ILocaleString fields are left unset.
                    if ("senderName".equals(paramName) || "tag".equals(paramName)) {
                        ILocaleString lv = WfUtils.getMultiLangValue(paramValue);
                        field.set(messageInfo, lv);
                    }
                } else if (type.endsWith("String")) {
                    field.set(messageInfo, paramValue);
                } else if (type.endsWith("int") || type.endsWith("Integer")) {
                    // Integer.valueOf and Long.valueOf throw on non-numeric text, and the error is
                    // reported by sendMessage. Boolean.valueOf gives false for any text other than
                    // "true", ignoring case.
                    field.set(messageInfo, Integer.valueOf(paramValue));
                } else if (type.endsWith("boolean") || type.endsWith("Boolean")) {
                    field.set(messageInfo, Boolean.valueOf(paramValue));
                } else if (type.endsWith("long") || type.endsWith("Long")) {
                    field.set(messageInfo, Long.valueOf(paramValue));
                } else if (type.contains("java.util.List")) {
                    // List elements are always parsed as Long, so "receivers":[1,2] becomes a
                    // List<Long> [1, 2].
                    List<?> l = JSONArray.parseArray(bodyJson.getJSONArray(paramName).toJSONString(), Long.class);
                    field.set(messageInfo, l);
                } else if (type.contains("java.util.Map")) {
                    Map<String, Object> m = JSON.toJavaObject(bodyJson.getJSONObject(paramName), Map.class);
                    field.set(messageInfo, m);
                }
            }
        }
    }

    /**
     * Builds the same parallel name and byte lists as the email path and wraps them in a
     * MessageAttachment. When the cache is blank or empty, the attachment field stays unset.
     */
    private void wrapMessageAttachment(MessageInfo messageInfo) {
        IPageCache pageCache = this.getPageCache();
        String attachmentCache = pageCache.get(ATTACHMENTCACHE);
        if (StringUtils.isNotBlank(attachmentCache)) {
            JSONArray attachments = JSONArray.parseArray(attachmentCache);
            if (attachments.size() > 0) {
                List<String> attachmentNames = new ArrayList<>(attachments.size());
                List<byte[]> attachmentDatas = new ArrayList<>(attachments.size());
                for (int i = 0; i < attachments.size(); i++) {
                    JSONObject attachment = attachments.getJSONObject(i);
                    String attachmentName = attachment.getString("name");
                    byte[] attachmentData = this.getAttachmentByteData(attachment.getString("url"));
                    attachmentNames.add(attachmentName);
                    attachmentDatas.add(attachmentData);
                }
                MessageAttachment messageAttachments = new MessageAttachment();
                messageAttachments.setAttachmentNames(attachmentNames);
                messageAttachments.setAttachments(attachmentDatas);
                messageInfo.setAttachment(messageAttachments);
            }
        }
    }

    /**
     * Opens the temp-file-cache stream stored under the upload URL and reads it fully. A read
     * failure is logged and rethrown unchecked, which ends the calling send. The stream is closed
     * in the finally block, and a failure to close is only logged.
     */
    private byte[] getAttachmentByteData(String url) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory()
                .getTempFileCache();
        InputStream is = cache.getInputStream(url);

        byte[] attachmentData = {};
        try {
            attachmentData = this.input2byte(is);
        } catch (IOException e) {
            logger.info(e.getMessage());
            throw new UncheckedIOException(e);
        } finally {
            try {
                if (null != is) {
                    is.close();
                }
            } catch (Exception e) {
                logger.error(WfUtils.getExceptionStacktrace(e));
            }
        }
        return attachmentData;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns 0 or less; 2500 bytes are read as
     * 1024 + 1024 + 452. The whole file is held in memory.
     */
    private byte[] input2byte(InputStream inStream) throws IOException {
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        byte[] buff = new byte[1024];
        int rc = 0;
        while ((rc = inStream.read(buff, 0, 1024)) > 0) {
            swapStream.write(buff, 0, rc);
        }
        byte[] in2b = swapStream.toByteArray();
        return in2b;
    }
}
