// Stand-in for the host platform's MessageUtils: message types, templates, channel settings, limits and result maps.
package kd.bos.message.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MessageUtils {
    // The largest message content (characters, per language) and total attachment size (bytes) a message may carry.
    private static final int CONTENT_LIMIT = 1024 * 1024;
    private static final long ATTACHMENT_LIMIT = 20L * 1024 * 1024;
    private static final String TEMPLATE_FIELDS = "id,number,msgtype,channel,scene,entitynumber,title,content";
    private static final String[] CHANNEL_FIELDS = {"name", "enable", "mobileappconfig", "agentid"};

    // The msg_type row with the given number (id, number, name, category, channels, enable); empty when there is none.
    public static Map<String, Object> getMessageTypeInfo(String typeNumber) {
        Map<String, Object> info = new HashMap<>();
        DataSet ds = DB.queryDataSet("bos.wf.MessageUtils.getMessageTypeInfo", DBRoute.workflow,
                "select fid, fnumber, fname, fcategory, fchannels, fenable from t_msg_type where fnumber = ?;", new Object[]{typeNumber});
        try {
            Iterator<Row> rows = ds.iterator();
            if (rows.hasNext()) {
                Row row = rows.next();
                info.put("id", row.getLong("fid"));
                info.put("number", row.getString("fnumber"));
                info.put("name", row.getString("fname"));
                info.put("category", row.getString("fcategory"));
                info.put("channels", row.getString("fchannels"));
                info.put("enable", "1".equals(row.getString("fenable")));
            }
        } finally {
            ds.close();
        }
        return info;
    }

    // The content of every template that matches the given type, channel, scene and entity (blank ones match any).
    public static List<ILocaleString> getMessageTemplateLocale(Object unused, String type, String channel, String scene,
            String entityNumber) {
        List<ILocaleString> contents = new ArrayList<>();
        for (DynamicObject template : findTemplates(type, channel, scene, entityNumber)) {
            contents.add(template.getLocaleString("content"));
        }
        return contents;
    }

    public static Map<String, Object> getMessageTemplateInfo(Object unused, String type, String channel, String scene,
            String entityNumber) {
        DynamicObject[] templates = findTemplates(type, channel, scene, entityNumber);
        return templates.length == 0 ? new HashMap<>() : templateInfo(templates[0]);
    }

    public static Map<String, Object> getMessageTemplateLocalByNumber(String number) {
        DynamicObject[] templates = BusinessDataServiceHelper.load("msg_template", TEMPLATE_FIELDS,
                new QFilter[]{new QFilter("number", "=", number)});
        return templates.length == 0 ? new HashMap<>() : templateInfo(templates[0]);
    }

    private static DynamicObject[] findTemplates(String type, String channel, String scene, String entityNumber) {
        List<QFilter> filters = new ArrayList<>();
        String[][] conditions = {{"msgtype", type}, {"channel", channel}, {"scene", scene}, {"entitynumber", entityNumber}};
        for (String[] condition : conditions) {
            if (!isEmpty(condition[1])) {
                filters.add(new QFilter(condition[0], "=", condition[1]));
            }
        }
        return BusinessDataServiceHelper.load("msg_template", TEMPLATE_FIELDS, filters.toArray(new QFilter[0]));
    }

    private static Map<String, Object> templateInfo(DynamicObject template) {
        Map<String, Object> info = new HashMap<>();
        for (String field : TEMPLATE_FIELDS.split(",")) {
            info.put(field, "title".equals(field) || "content".equals(field) ? template.getLocaleString(field) : template.get(field));
        }
        return info;
    }

    public static boolean isMessageContentBeyondLimit(ILocaleString content) {
        if (content != null) {
            for (String value : content.values()) {
                if (value != null && value.length() > CONTENT_LIMIT) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isAttachmentBeyondLimit(List<byte[]> attachments) {
        long size = 0;
        for (byte[] attachment : attachments) {
            size += attachment == null ? 0 : attachment.length;
        }
        return size > ATTACHMENT_LIMIT;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    // Updates the msg_channel row named by "number" with the given name, enable, mobileappconfig and agentid.
    public static Map<String, Object> updateChannelData(Map<String, Object> channelParam) {
        Object number = channelParam == null ? null : channelParam.get("number");
        if (number == null || isEmpty(number.toString())) {
            return wrapResult(Boolean.FALSE, ResManager.loadKDString("缺少渠道编码", "MessageUtils_1", "bos-wf-message"), null);
        }
        DynamicObject channel = BusinessDataServiceHelper.loadSingle("msg_channel", "id,number,name,enable,mobileappconfig,agentid",
                new QFilter[]{new QFilter("number", "=", number.toString())});
        if (channel == null) {
            return wrapResult(Boolean.FALSE, String.format(ResManager.loadKDString("渠道%s不存在", "MessageUtils_2", "bos-wf-message"), number), null);
        }
        for (String field : CHANNEL_FIELDS) {
            if (channelParam.containsKey(field)) {
                channel.set(field, channelParam.get(field));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{channel});
        return wrapResult(Boolean.TRUE, "success", channel.get("id"));
    }

    public static Map<String, Object> wrapResult(Boolean result, String description, Object data) {
        Map<String, Object> map = new HashMap<>();
        map.put("result", result);
        map.put("description", description);
        map.put("data", data);
        return map;
    }

    // A result whose description is "success" succeeded; any other description is the error.
    public static Map<String, Object> wrapResult(String description, Object data) {
        return wrapResult("success".equals(description), description, data);
    }

    public static Map<String, Object> wrapResult(String description) {
        return wrapResult(description, null);
    }
}
