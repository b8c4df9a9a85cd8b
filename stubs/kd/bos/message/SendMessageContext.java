// Stand-in for the host platform's SendMessageContext: what a batch of messages refers to, looked up once for the batch.
package kd.bos.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.info.MessageInfo;

public class SendMessageContext {
    private static final Log logger = LogFactory.getLog(SendMessageContext.class);

    private final Map<String, Map> typeMapping = new HashMap<>();
    private final Map<String, MainEntityType> entityMapping = new HashMap<>();
    private final Map<Long, Object> senderMapping = new HashMap<>();

    public SendMessageContext(List<MessageInfo> messageInfos) {
        Set<String> types = new HashSet<>();
        Set<String> entities = new HashSet<>();
        Set<Long> senders = new HashSet<>();
        for (MessageInfo message : messageInfos) {
            types.add(MessageUtils.isEmpty(message.getType()) ? "message" : message.getType());
            if (!MessageUtils.isEmpty(message.getEntityNumber())) {
                entities.add(message.getEntityNumber());
            }
            entities.add(sceneEntityNumber(message.getTplScene()));
            if (message.getSenderId() != null) {
                senders.add(message.getSenderId());
            }
        }
        entities.remove(null);
        for (String type : types) {
            Map<String, Object> typeInfo = MessageUtils.getMessageTypeInfo(type);
            if (!typeInfo.isEmpty()) {
                typeMapping.put(type, typeInfo);
            }
        }
        for (String entity : entities) {
            MainEntityType entityType = null;
            try {
                entityType = EntityMetadataCache.getDataEntityType(entity);
            } catch (RuntimeException e) {
                logger.info(String.format("SendMessageContext: entity [%s] not found: %s", entity, e.getMessage()));
            }
            if (entityType != null) {
                entityMapping.put(entity, entityType);
            }
        }
        if (!senders.isEmpty()) {
            DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,number,name",
                    new QFilter[]{new QFilter("id", "in", new ArrayList<>(senders))});
            for (DynamicObject user : users) {
                senderMapping.put(user.getLong("id"), user);
            }
        }
    }

    // The entity a message of a workflow template scene is re-pointed to before it is checked.
    private static String sceneEntityNumber(String scene) {
        if (MessageTypeEnum.isTaskMessageType(scene)) {
            return "wf_task";
        }
        if (MessageTypeEnum.isExecutionMessageType(scene)) {
            return "wf_hiprocinst";
        }
        return MessageTypeEnum.isHisTaskMessageType(scene) ? "wf_hitaskinst" : null;
    }

    public Map<String, Map> getTypeMapping() {
        return typeMapping;
    }

    public Map<String, MainEntityType> getEntityMapping() {
        return entityMapping;
    }

    public Map<Long, Object> getSenderMapping() {
        return senderMapping;
    }
}
