/*
 * Implements the message center service: it reads a user's messages, counts and navigation data,
 * sends messages through channels, and runs workflow task operations. Sending follows one path:
 * `wrapMessageInfo` normalizes each `MessageInfo`, the check methods validate it,
 * `splitMessageInfo` turns it into one copy per channel, `FailMessageUtil` stores those copies,
 * and an MQ publisher on the workflow `messagecenter_service` queue sends them. Reads use
 * `MessageOperateUtils`, the quantity summary service, or raw SQL on `DBRoute.workflow`, and
 * several of them depend on `WfConfigurationUtil.isRepaireMsgReceiverComplete()`. Read-state
 * changes and deletions run in a `requiresNew` transaction together with an event trigger. Task
 * calls go through a `TaskService` that is fetched lazily.
 */
package kd.bos.workflow.message.service.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.SendMessageContext;
import kd.bos.message.api.MessageChannels;
import kd.bos.message.channel.MessageChannelUtils;
import kd.bos.message.channel.cache.MsgServiceCacheHelper;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.CustomTaskUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.message.utils.MsgCenterEventEnum;
import kd.bos.message.utils.SMSLicenseWhilteUtils;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.message.utils.personalSetting.MessagePersonalSettingUtils;
import kd.bos.message.utils.personalSetting.PersonalSettingInfo;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.workflow.api.MessageRequestInfo;
import kd.bos.workflow.engine.ProcessEngines;
import kd.bos.workflow.engine.TaskService;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentBizType;
import kd.bos.workflow.engine.impl.concurrent.ConcurrentDataService;
import kd.bos.workflow.engine.impl.persistence.entity.design.ModelType;
import kd.bos.workflow.engine.msg.MessageServiceConfig;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.MessageTypeEnum;
import kd.bos.workflow.engine.msg.info.ITaskMsg;
import kd.bos.workflow.engine.msg.info.MessageAttachment;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.info.ParticipantInfo;
import kd.bos.workflow.engine.msg.info.TaskEntityInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.engine.msg.util.sysnotice.SystemNoticeCommonUtil;
import kd.bos.workflow.engine.msg.util.yzj.YunzhijiaCommonUtil;
import kd.bos.workflow.engine.task.MessageCenterParams;
import kd.bos.workflow.engine.task.center.util.NavigationTreeNode;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.message.api.SmsUsingQuantities;
import kd.bos.workflow.message.service.DynamicFieldsService;
import kd.bos.workflow.message.service.MessageCenterService;
import kd.bos.workflow.message.service.util.MessageOperateUtils;
import kd.bos.workflow.message.service.util.MsgCenterAPIUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * The only mutable state is `taskService`. `getTaskService` fills it on first use, and
 * `updateTaskParticipant` and `batchDeleteTasks` assign it again. Every other member works only on
 * its arguments, the request context and the database.
 */
public class MessageCenterServiceImpl implements MessageCenterService {
   private static Log logger = LogFactory.getLog(MessageCenterServiceImpl.class);
   private static final String BILLFORMID = "billFormId";
   private static final String COUNT = "count";
   private static final String UNREAD = "unread";
   private static final String MESSAGEMUTIL = "message_l";
   private static final String BFTAG = "b.ftag";
   private static final String LIKE = "like";
   private static final String MESSAGE = "message";
   private static final String NUMBER = "number";
   private static final String BIZDATAID = "bizdataid";
   private static final String ENTITYNUMBER = "entitynumber";
   private static final String CHANNELS = "channels";
   private static final String SENDERNAME = "sendername";
   private static final String SENDER = "sender";
   private static final String MOBCONTENTURL = "mobcontenturl";
   private static final String CONTENTURL = "contenturl";
   private static final String CONTENT = "content";
   private static final String TITLE = "title";
   private static final String CREATEDATE = "createdate";
   private static final String READSTATE = "readstate";
   private static final String MSGTYPE = "msg_type";
   private static final String MESSAGEENTITY = "bos-wf-message";
   private static final String MSGMESSAGEENTITY = "wf_msg_message";
   private static final String MSGRECEIVERENTITY = "wf_msg_receiver";
   private static final String MESSAGEID = "messageid";
   private static final String MOBLINKPARAMS = "mobLinkParams";
   private static final String FORMID = "formId";
   private static final String MOBILEENTITYNUMBER = "mobEntityNumber";
   private static final String PKID = "pkId";
   private static final String ISGENERATEMOBURL = "isGenerateMobUrl";
   private static final String NOTICE = "notice";
   private static final String SYSNOTICE = "sysnotice";
   private static final String TOALL = "toAll";
   private static final String USERID = "userId";
   private static final String SUCCESS = "success";
   private static final String SELECTPART = "select ";
   private static final String FTITLE = "ftitle";
   private static final String ACTIVITY = "activity";
   public static final String WF_CONFCENTER = "wf_confcenter";
   public static final String KEY_MESSAGE = "message";
   public static final String MSGCREATEDATE = "msg.sms.msgcreatedate";
   public static final String HIMSGCREATEDATE = "msg.sms.himsgcreatedate";
   public static final String FAILMSGCREATEDATE = "msg.sms.failmsgcreatedate";
   public static final String QUERYSMSINFODAYS = "msg.sms.querySmsInfoDays";
   public static final String SMSPULLURL = "msg.sms.smsPullUrl";
   public static final String PULLSMSURL = "https://sms-report.example/msgsrv/sms/report/pull";
   public static final Long GROUPID = 16L;
   /**
    * Built-in message type numbers checked by `checkCustomType`. "activity" is in the list, but
    * `checkCustomType` still treats it as a custom type.
    */
   private static final String[] messageTypeArray = new String[]{"alarm", "message", "warning", "notice", "activity"};
   /**
    * Keys of `mobLinkParams` that `buildMsgCommonUrl` and `builMessageUrl` place in fixed URL
    * positions, or use only as a switch. Both methods leave these keys out when they append the
    * remaining entries as extra query parameters.
    */
   private static final String[] MOBURLPARAMS = new String[]{"isGenerateMobUrl", "formId", "mobEntityNumber", "pkId"};
   /**
    * Receiver count at which `saveMessageData` stops saving directly and publishes an async save
    * instead. With 19 user ids the message is saved in place; with 20 or more, or with `toAll`, it
    * is published.
    */
   private static final int ASYNCSAVEMESSAGELIMIT = 20;
   /**
    * Filled lazily by `init` through `getTaskService`. Code that needs the engine should call
    * `getTaskService()` rather than read this field, because the field can still be null.
    */
   private TaskService taskService;
   private static final String RESULT = "result";
   private static final String DESCRIPTION = "description";
   private static final String MESSAGEIDSCHECKPASS = "messageIdsCheckPass";
   private static final String MESSAGEINFOSCHECKPASS = "messageInfosCheckPass";
   private static final String MESSAGEINFOSNOTPASS = "messageInfosNotPass";
   /**
    * Parameter key that `wrapSmsLicense` writes. If a caller already put this key in the params,
    * the license check is skipped and the caller's value is kept.
    */
   private static final String ISSMSCHECKLICENSE = "iscl";
   private static final String ISSMSVERIFICATIONCODE = "isSmsVerificationCode";

   @Override
   public DynamicObjectCollection getMessageDataByType(int start, int limit, String userId, Long typeId, String readstate, Map<String, Map<String, List<Object>>> filterSql, String orderby) {
      return MessageOperateUtils.getMessageData(start, limit, userId, null, typeId, readstate, filterSql, orderby);
   }

   @Override
   public long getMessageDataCountByType(String userId, Long typeId, String readstate, Map<String, Map<String, List<Object>>> filterSql) {
      return MessageOperateUtils.getMessageDataCount(userId, null, typeId, readstate, filterSql);
   }

   /**
    * Start and limit are passed as 0 and no type or read state is given, so the only filters are
    * the entity number and the tag fragment from `dealTags4Sql`. `tags` must not be null, because
    * `dealTags4Sql` splits it.
    */
   public DynamicObjectCollection findMessageByEntity(String userId, String entityNumber, String tags) {
      return MessageOperateUtils.getMessageData(0, 0, userId, entityNumber, null, null, this.dealTags4Sql(tags), null);
   }

   /**
    * Uses the same entity and tag filters as `findMessageByEntity`, so the count matches the rows
    * that method returns.
    */
   public long findMsgCountByEntity(String userId, String entityNumber, String tags) {
      return MessageOperateUtils.getMessageDataCount(userId, entityNumber, null, null, this.dealTags4Sql(tags));
   }

   @Override
   public long getUnReadMessageCount(String userId) {
      MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
      List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.valueOf(userId), "msg");
      int count = this.getQuantitySummary(quantitySummaryInfos, "msg", null);
      return count;
   }

   @Override
   public List<Map<String, Object>> getUnReadMessage(String uid, int top) {
      return MessagePersonalSettingUtils.getToHandleTaskUnreadMessageData(Long.parseLong(uid), top, PersonalSettingInfo.SourceTypeEnum.MESSAGE);
   }

   @Override
   public void setMsgReadState(Long msgId, List<Long> userIds) {
      List<Object> msgIds = new ArrayList(1);
      msgIds.add(msgId);
      for(Long userId : userIds) {
         this.setReadState(msgIds, "read", userId);
      }

   }

   @Override
   public void setMsgReadState(List<Object> msgIds) {
      this.setReadState(msgIds, "read", null);
   }

   @Override
   public void setReadState(List<Object> msgIds, String state, Object userId) {
      TXHandle tx = TX.requiresNew();

      try {
         MessageOperateUtils.setMessageReadState(msgIds, state, userId, null);
         this.updateMessageReadStatusEvent(msgIds, state, userId);
      } catch (Exception e) {
         logger.info("setReadState occurred exception,rollback");
         tx.markRollback();
         throw new KDException(e, WFErrorCode.messageServiceError(), new Object[]{e.getMessage()});
      } finally {
         tx.close();
      }

   }

   @Override
   public DynamicObject getMessageTypeById(Object pk) {
      DynamicObject msgObj = BusinessDataServiceHelper.loadSingle(pk, "wf_msg_message", "type,id,number");
      if (msgObj == null) {
         msgObj = BusinessDataServiceHelper.loadSingle(pk, "wf_msg_himessage", "type,id,number");
      }

      if (msgObj == null) {
         return null;
      }

      DynamicObject typeObj = BusinessDataServiceHelper.loadSingle(msgObj.get("type"), "msg_type", "id,number,category,name");
      return typeObj;
   }

   @Override
   public void deleteMessage(List<Long> messageIds, Long userId) {
      TXHandle tx = TX.requiresNew();

      try {
         this.deleteMessageData(messageIds, userId);
         this.deleteMessageEvent(MsgCenterAPIUtils.castLongToObj(messageIds), userId);
      } catch (Exception e) {
         logger.info("deleteMessage occurred exception,rollback");
         tx.markRollback();
         throw new KDException(e, WFErrorCode.messageServiceError(), new Object[]{e.getMessage()});
      } finally {
         tx.close();
      }

   }

   @Override
   public Map<String, Object> deleteMessage(List<Object> msgIds) {
      logger.info(String.format("bizDeleteMessage and msgId is %s", msgIds.toString()));
      List<Long> messageIds = new ArrayList();
      for(Object msgId : msgIds) {
         if (msgId instanceof String) {
            messageIds.add(Long.valueOf((String)msgId));
         } else {
            messageIds.add((Long)msgId);
         }
      }

      Object data = null;
      TXHandle tx = TX.requiresNew();

      Map result;
      try {
         data = this.deleteMessageData(messageIds, null);
         this.deleteMessageEvent(msgIds, null);
         return (Map)data;
      } catch (Exception e) {
         logger.info("deleteMessage occurred exception,rollback");
         tx.markRollback();
         result = (Map)data;
      } finally {
         tx.close();
      }

      return result;
   }

   /**
    * Thin wrapper kept so that both `deleteMessage` overloads go through one call; a null `uId` is
    * used for deletions that are not tied to a user.
    */
   private Map<String, Object> deleteMessageData(List<Long> msgIds, Long uId) {
      return MessageOperateUtils.deleteMessageData(msgIds, uId);
   }

   /**
    * Logs the full stack trace before wrapping, because callers only see the short message inside
    * the `KDException`.
    */
   public void saveMessage(MessageInfo message) {
      try {
         this.saveMessageData(message);
      } catch (Exception e) {
         logger.info("saveMessageApi is error and description:" + WfUtils.getExceptionStacktrace(e));
         throw new KDException(e, WFErrorCode.messageServiceError(), new Object[]{e.getMessage()});
      }

   }

   /**
    * Large sends, meaning `toAll` or at least `ASYNCSAVEMESSAGELIMIT` receivers, are handed to a
    * published `ASYNCSAVEMESSAGE` business message, so saving happens outside this call. Smaller
    * ones are saved synchronously by `MessageOperateUtils.saveMessage`.
    */
   private void saveMessageData(MessageInfo message) throws Exception {
      List<Long> userIds = message.getUserIds();
      if (message instanceof MessageInfo && (message.isToAll() || userIds != null && userIds.size() >= ASYNCSAVEMESSAGELIMIT)) {
         try {
            logger.info("saveMessage&receiver, ready for publish");
            MessageBussinessInfo messageBussinessInfo = new MessageBussinessInfo();
            messageBussinessInfo.setType(MessageBussinessInfo.Type.ASYNCSAVEMESSAGE.getNumber());
            messageBussinessInfo.setData(message);
            MessageBussinessPublishUtil.publishBizMessage(messageBussinessInfo);
         } catch (Exception e) {
            throw new Exception(e);
         }
      } else {
         MessageOperateUtils.saveMessage(message);
      }

   }

   /**
    * Validates every message first and reports failures per message without stopping the batch.
    * The messages that pass are split into per-channel copies, stored and published in pages. The
    * returned map has `success`, `description` and `data`. `data` lists `successMsgIds` (all ids
    * that passed validation) and `failMsgs` (each rejected message with its reason).
    */
   public Map<String, Object> batchSendMessages(List<MessageInfo> messageInfos) {
      SendMessageContext messageContext = new SendMessageContext(messageInfos);
      Map<String, Object> checkResults = this.checkMessageInfoNewVersion(messageInfos, messageContext);
      List<Long> messageIdsCheckPass = (List)checkResults.get("messageIdsCheckPass");
      List<MessageInfo> messageInfosCheckPass = (List)checkResults.get("messageInfosCheckPass");
      Map<MessageInfo, String> messageInfosNotPass = (Map)checkResults.get("messageInfosNotPass");
      Map<String, Object> sendMsgResult = new HashMap();
      // An empty input list also ends here, which keeps the `get(0)` calls in the log below from
      // running on an empty list.
      if (messageInfosCheckPass.isEmpty()) {
         Map<String, Object> data = new HashMap();
         data.put("failMsgs", messageInfosNotPass);
         sendMsgResult.put("success", false);
         sendMsgResult.put("description", "send message fail, messageInfos not pass verify!");
         sendMsgResult.put("data", data);
         return sendMsgResult;
      } else {
         String traceId = RequestContext.get().getTraceId();
         logger.info(String.format("sendMessagesApi-start sendMessage, entityNumber[%s], bizdataid[%s], traceId[%s], msgSize[%s]", messageInfos.get(0).getEntityNumber(), messageInfos.get(0).getBizDataId(), traceId, messageInfos.size()));
         MessagePublisher publisher = null;
         long ct1 = System.currentTimeMillis();

         try {
            // One publisher is used for the whole batch and is closed in the finally block, even
            // when publishing fails partway.
            publisher = MQFactory.get().createSimplePublisher("workflow", "messagecenter_service");
            logger.info(String.format("sendMessagesApi-begine save msglog size[%s]", messageInfosCheckPass.size()));
            int channelMessageSize = 0;
            List<MessageInfo> pageMessageInfos = new ArrayList();

            // Pages are flushed when they reach 500 entries, so one page can hold more. For
            // example, three messages that each split into 200 channel copies reach 200, then 400,
            // then 600 entries. All 600 are flushed together at the third message, through the
            // first branch even though it is also the last index.
            for(int i = 0; i < messageInfosCheckPass.size(); ++i) {
               MessageInfo message = messageInfosCheckPass.get(i);
               List<MessageInfo> channelMessageInfos = this.splitMessageInfo(message, messageContext);
               pageMessageInfos.addAll(channelMessageInfos);
               // save and publish in pages of 500 channel messages, flushing the remainder after the last one
               if (pageMessageInfos.size() >= 500) {
                  // Stores the channel copies through `FailMessageUtil` before publishing, so each
                  // published copy already has a stored record, which the resend methods also work
                  // with.
                  FailMessageUtil.saveFailMessage(pageMessageInfos, messageContext);
                  for(MessageInfo channelMessage : pageMessageInfos) {
                     publisher.publish(channelMessage);
                  }

                  channelMessageSize += pageMessageInfos.size();
                  pageMessageInfos.clear();
               } else if (i == messageInfosCheckPass.size() - 1) {
                  FailMessageUtil.saveFailMessage(pageMessageInfos, messageContext);
                  for(MessageInfo channelMessage : pageMessageInfos) {
                     publisher.publish(channelMessage);
                  }

                  channelMessageSize += pageMessageInfos.size();
               }
            }

            long ct2 = System.currentTimeMillis();
            logger.info(String.format("sendMessagesApi-save msg db log successfully, costTime[%s]", ct2 - ct1));
            logger.info(String.format("sendMessagesApi-start publish msg, msgInfo size[%s], channelMsgInfo size[%s]", messageInfosCheckPass.size(), channelMessageSize));
         } catch (Exception e) {
            String exceptionStacktrace = WfUtils.getExceptionStacktrace(e);
            logger.error(String.format("sendMessagesApi-send msg occur error: [%s]", exceptionStacktrace));
            sendMsgResult.put("success", false);
            sendMsgResult.put("description", exceptionStacktrace);
         } finally {
            if (publisher != null) {
               publisher.close();
            }

         }

         Map<String, Object> data = new HashMap();
         data.put("successMsgIds", messageIdsCheckPass);
         data.put("failMsgs", messageInfosNotPass);
         // a failure set in the catch above stays
         sendMsgResult.putIfAbsent("success", true);
         sendMsgResult.putIfAbsent("description", "send message success!");
         sendMsgResult.put("data", data);
         return sendMsgResult;
      }
   }

   @Override
   @Deprecated
   public long sendMessage(MessageInfo messageInfo) {
      List<MessageInfo> messageInfos = new ArrayList(1);
      messageInfos.add(messageInfo);
      SendMessageContext messageContext = new SendMessageContext(messageInfos);
      Map<String, Object> checkResults = this.checkMessageInfoOldVersion(messageInfo, messageContext);
      // `checkMessageInfoOldVersion` returns null when the message passes, and a result map only
      // when it fails.
      if (checkResults != null && !(Boolean)checkResults.get("result")) {
         return 0L;
      } else {
         MessagePublisher publisher = null;
         TXHandle tx = TX.requiresNew();

         try {
            List<MessageInfo> channelMessageInfos = this.splitMessageInfo(messageInfo, messageContext);
            logger.info("MessageCenterServiceImpl-- message save msgfail db");
            FailMessageUtil.saveFailMessage(channelMessageInfos, messageContext);
            logger.info("MessageCenterServiceImpl-- message publisher");
            publisher = MQFactory.get().createSimplePublisher("workflow", "messagecenter_service");
            for(MessageInfo channelMessage : channelMessageInfos) {
               publisher.publish(channelMessage);
            }
         } catch (Exception e) {
            logger.info("MessageCenterServiceImpl-- message save or publish failed, description:" + e.getMessage());
            tx.markRollback();
            return 0L;
         } finally {
            if (publisher != null) {
               publisher.close();
            }

            tx.close();
         }

         return messageInfo.getId();
      }
   }

   /**
    * Builds a mobile share URL only when no mobile content URL is set and the params contain
    * `mobLinkParams` with `isGenerateMobUrl` true; otherwise it returns null. For example, with
    * entity "bill", bizDataId 9 and `mobLinkParams` {isGenerateMobUrl:true, tab:"x"}, the result
    * is
    * `<domain>/integration/yzjShareOpen.do?formId=bill&mb_formId=bill&pkId=9&accountId=<account>&tab=`
    * followed by the encoded "x".
    */
   private String buildMsgCommonUrl(MessageInfo message) {
      if (!StringUtils.isNotBlank(message.getMobContentUrl()) && !StringUtils.isBlank(message.getParams()) && !StringUtils.isBlank(message.getParams().get("mobLinkParams"))) {
         Map<String, Object> mobLinkParams = (Map)message.getParams().get("mobLinkParams");
         // The flag goes through `String.valueOf`, so a missing key becomes "null" and gives
         // false, while "TRUE" in any case gives true.
         Boolean isGenerateMobUrl = Boolean.valueOf(String.valueOf(mobLinkParams.get("isGenerateMobUrl")));
         if (!isGenerateMobUrl) {
            return null;
         } else {
            StringBuilder msgUrl = new StringBuilder();
            msgUrl.append(UrlService.getDomainContextUrl());
            // Adds a slash only when the domain context URL lacks one, so the path is never joined
            // with a double or missing slash.
            if (!UrlService.getDomainContextUrl().endsWith("/")) {
               msgUrl.append('/');
            }

            msgUrl.append("integration/yzjShareOpen.do?");
            msgUrl.append("formId=");
            if (StringUtils.isNotBlank(mobLinkParams.get("formId"))) {
               msgUrl.append(mobLinkParams.get("formId"));
            } else {
               msgUrl.append(message.getEntityNumber());
            }

            msgUrl.append("&mb_formId=");
            if (StringUtils.isNotBlank(mobLinkParams.get("mobEntityNumber"))) {
               msgUrl.append(mobLinkParams.get("mobEntityNumber"));
            } else {
               msgUrl.append(message.getEntityNumber());
            }

            msgUrl.append("&pkId=");
            if (StringUtils.isNotBlank(mobLinkParams.get("pkId"))) {
               msgUrl.append(mobLinkParams.get("pkId"));
            } else {
               msgUrl.append(message.getBizDataId());
            }

            msgUrl.append("&accountId=").append(RequestContext.get().getAccountId());
            // Every entry that is not one of the four fixed keys becomes an extra query parameter.
            // Keys are appended as they are, and only String values go through the encoder.
            for(Map.Entry<String, Object> entry : mobLinkParams.entrySet()) {
               boolean needAdd = true;

               for(int i = 0; i < MOBURLPARAMS.length; ++i) {
                  if (MOBURLPARAMS[i].equals(entry.getKey())) {
                     needAdd = false;
                     break;
                  }
               }

               if (needAdd) {
                  msgUrl.append("&").append(entry.getKey()).append("=");
                  if (entry.getValue() instanceof String) {
                     msgUrl.append(YunzhijiaCommonUtil.encode(String.valueOf(entry.getValue())));
                  } else {
                     msgUrl.append(entry.getValue());
                  }
               }
            }

            return msgUrl.toString();
         }
      } else {
         return null;
      }
   }

   /**
    * Turns a comma-separated tag list into one SQL fragment with a `b.ftag like ?` placeholder per
    * non-blank tag, each parameter wrapped as `%tag%`. The result is keyed as "sqlFilters" for
    * `MessageOperateUtils`. The returned map always holds this one entry; when no tag is usable,
    * its key and parameter list are empty.
    */
   private Map<String, Map<String, List<Object>>> dealTags4Sql(String tags) {
      Map<String, List<Object>> filterSql = new HashMap();
      List<Object> params = new ArrayList();
      StringBuilder sb = new StringBuilder();
      // `split` drops trailing empty strings, so "a,b," becomes [a, b] and the last real tag still
      // closes the OR group.
      String[] tagCol = tags.split(",");
      if (tagCol.length == 1) {
         if (StringUtils.isNotBlank(tagCol[0])) {
            sb.append(" AND ").append("( ").append("b.ftag").append(" ").append("like").append(" ? ").append(") ");
            params.add("%" + tagCol[0] + "%");
         }
      } else {
         // For "a,b,c" the fragment is ` AND (( b.ftag like ? ) OR ` and then `( b.ftag like ? )
         // OR `, closed by `( b.ftag like ? ))`, with parameters %a%, %b%, %c%. A blank first
         // entry, as in " ,b", makes b open the group even though b is last; the trim below then
         // closes it.
         for(int i = 0; i < tagCol.length; ++i) {
            String tag = tagCol[i];
            if (StringUtils.isNotBlank(tag)) {
               if (sb.length() <= 0 || !sb.toString().endsWith("OR ")) {
                  sb.append(" AND ").append("(( ").append("b.ftag").append(" ").append("like").append(" ? ").append(") OR ");
               } else if (i == tagCol.length - 1) {
                  sb.append("( ").append("b.ftag").append(" ").append("like").append(" ? ").append(")").append(")");
               } else {
                  sb.append("( ").append("b.ftag").append(" ").append("like").append(" ? ").append(") OR ");
               }

               params.add("%" + tag + "%");
            }
         }

         // a blank last tag leaves the group open after its OR
         if (sb.toString().endsWith("OR ")) {
            sb.setLength(sb.length() - "OR ".length());
            sb.append(")");
         }
      }

      filterSql.put(sb.toString(), params);
      Map<String, Map<String, List<Object>>> filterSqlMap = new HashMap();
      if (!filterSql.isEmpty()) {
         filterSqlMap.put("sqlFilters", filterSql);
      }

      return filterSqlMap;
   }

   @Override
   public List<NavigationTreeNode> getMsgNavigationNodes(String userId) {
      List<NavigationTreeNode> msgNodes = new ArrayList();
      MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
      List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.valueOf(userId), "msg");
      DynamicObject[] msgTypes = BusinessDataServiceHelper.load("msg_type", "id, number, name, category", null);
      if (msgTypes != null && msgTypes.length > 0) {
         for(DynamicObject msgType : msgTypes) {
            if (!"task".equals(msgType.get("category"))) {
               String lang = RequestContext.get().getLang().toString();
               String msgTypeName = msgType.getLocaleString("name").get(lang);
               NavigationTreeNode msgNode = new NavigationTreeNode();
               msgNode.setId(msgType.getString("id"));
               msgNode.setNumber(msgType.getString("number"));
               msgNode.setName(msgTypeName);
               msgNode.setParentid("message");
               String number = msgNode.getNumber();
               msgNode.setCount(this.getQuantitySummary(quantitySummaryInfos, "msg", number));
               // "alarm", "message", "warning" and "notice" use an image named after their number.
               // Every other number, including "activity", uses the shared customtype image pair.
               String imgNumber = this.checkCustomType(number) ? "customtype" : number;
               msgNode.setImgSrc("private/wf/navigation/" + imgNumber + ".png");
               msgNode.setHoverImgSrc("private/wf/navigation/" + imgNumber + "_hover.png");
               msgNode.setCategory(NavigationTreeNode.NavigationMenuCategory.MESSAGE.getNumber());
               msgNodes.add(msgNode);
            }
         }
      }

      // Ids are parsed as long, so a type id that is not numeric throws during the sort.
      Collections.sort(msgNodes, new Comparator<NavigationTreeNode>() {
         @Override
         public int compare(NavigationTreeNode node1, NavigationTreeNode node2) {
            Long nodeId1 = Long.parseLong(node1.getId());
            Long nodeId2 = Long.parseLong(node2.getId());
            if (nodeId1 < nodeId2) {
               return -1;
            } else {
               return nodeId1 > nodeId2 ? 1 : 0;
            }
         }
      });
      return msgNodes;
   }

   /**
    * Returns true for blank numbers and for any number that is not a built-in type other than
    * "activity". The match ignores case, so "Notice" gives false and "Activity" gives true.
    */
   private boolean checkCustomType(String typeNumber) {
      boolean isCustomType = true;
      if (StringUtils.isNotBlank(typeNumber)) {
         for(String messageType : messageTypeArray) {
            if (messageType.equalsIgnoreCase(typeNumber) && !"activity".equalsIgnoreCase(typeNumber)) {
               isCustomType = false;
               return isCustomType;
            }
         }
      }

      return isCustomType;
   }

   /**
    * Fetches the summary service on each call and counts entries matching the data type and bill
    * type. Callers pass null as the bill type when they want the total.
    */
   private int getQuantitySummary(List<QuantitySummaryInfo> quantitySummaryInfos, String dataType, String billType) {
      MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
      return service.getQuantitySummaryCount(quantitySummaryInfos, dataType, billType);
   }

   @Override
   public List<Map<String, Object>> getMsgCenterCardOptions(String userId) {
      List<Map<String, Object>> optionList = new ArrayList();
      MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
      List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.valueOf(userId), "mainPageCard");
      Map<String, Object> toHandle = new HashMap();
      toHandle.put("id", "toHandle");
      toHandle.put("name", ResManager.loadKDString("待办任务", "MessageCenterServiceImpl_2", "bos-wf-message"));
      toHandle.put("formId", "wf_msg_center");
      toHandle.put("count", this.getQuantitySummary(quantitySummaryInfos, "tohandle", null));
      toHandle.put("billFormId", "wf_task");
      optionList.add(toHandle);
      Map<String, Object> handled = new HashMap();
      handled.put("id", "handled");
      handled.put("name", ResManager.loadKDString("已办任务", "MessageCenterServiceImpl_3", "bos-wf-message"));
      handled.put("formId", "wf_msg_center");
      handled.put("count", this.getQuantitySummary(quantitySummaryInfos, "handled", null));
      handled.put("billFormId", "wf_hitaskinst");
      optionList.add(handled);
      Map<String, Object> toApply = new HashMap();
      toApply.put("id", "toApply");
      toApply.put("name", ResManager.loadKDString("在办申请", "MessageCenterServiceImpl_4", "bos-wf-message"));
      toApply.put("formId", "wf_msg_center");
      toApply.put("count", this.getQuantitySummary(quantitySummaryInfos, "toapply", null));
      toApply.put("billFormId", "wf_execution_tc");
      optionList.add(toApply);
      Map<String, Object> applyed = new HashMap();
      applyed.put("id", "applyed");
      applyed.put("name", ResManager.loadKDString("已办申请", "MessageCenterServiceImpl_5", "bos-wf-message"));
      applyed.put("formId", "wf_msg_center");
      applyed.put("count", this.getQuantitySummary(quantitySummaryInfos, "applyed", null));
      applyed.put("billFormId", "wf_hiprocinst");
      optionList.add(applyed);
      List<Map<String, Object>> msgOfType = this.getCardOption(quantitySummaryInfos);
      optionList.addAll(msgOfType);
      return optionList;
   }

   /**
    * Uses the same type filter as `getMsgNavigationNodes`, but builds plain maps. The unread card
    * is counted here directly and not through the summary service.
    */
   private List<Map<String, Object>> getCardOption(List<QuantitySummaryInfo> quantitySummaryInfos) {
      List<Map<String, Object>> optionList = new ArrayList();
      DynamicObject[] msgTypes = BusinessDataServiceHelper.load("msg_type", "id, number, name, category", null);
      if (msgTypes != null && msgTypes.length > 0) {
         for(DynamicObject msgType : msgTypes) {
            if (!"task".equals(msgType.get("category"))) {
               String lang = RequestContext.get().getLang().toString();
               String msgTypeName = msgType.getLocaleString("name").get(lang);
               Map<String, Object> option = new HashMap();
               option.put("id", msgType.getString("id"));
               option.put("name", msgTypeName);
               option.put("formId", "wf_msg_center");
               int msgNodeCount = this.getQuantitySummary(quantitySummaryInfos, "msg", msgType.getString("number"));
               option.put("count", msgNodeCount);
               option.put("billFormId", "wf_msg_message");
               optionList.add(option);
            }
         }
      }

      // Adds up `quantitysum` across every "msg" entry. For example, entries msg=3, msg=2 and
      // tohandle=5 give an unread count of 5.
      int unreadCount = quantitySummaryInfos.stream().mapToInt((item) -> {
         return "msg".equals(item.getDataType()) ? item.getQuantitysum() : 0;
      }).sum();
      Map<String, Object> unread = new HashMap();
      unread.put("id", "unread");
      unread.put("name", ResManager.loadKDString("未读消息", "MessageCenterServiceImpl_6", "bos-wf-message"));
      unread.put("formId", "wf_msg_center");
      unread.put("count", unreadCount);
      unread.put("billFormId", "wf_msg_message");
      optionList.add(unread);
      return optionList;
   }

   public List<String> getMessageTemplateByFilters(String type, String channel, String scene, String entityNumber) {
      // Returns at most one template: the locale value of the first one found, or an empty list
      // when none match.
      List<String> templateList = new ArrayList();
      List<ILocaleString> tpl = this.getMessageTemplateLocaleByFilters(type, channel, scene, entityNumber);
      if (tpl != null && tpl.size() > 0) {
         templateList.add(tpl.get(0).getLocaleValue());
      }

      return templateList;
   }

   public List<ILocaleString> getMessageTemplateLocaleByFilters(String type, String channel, String scene, String entityNumber) {
      List<ILocaleString> templateList = MessageUtils.getMessageTemplateLocale(null, type, channel, scene, entityNumber);
      return templateList;
   }

   public String getChannelsOfMsgType(String type) {
      // Returns "" when the type is unknown. It can return null if the type info has no channels
      // entry.
      String channels = "";
      Map<String, Object> typeInfo = MessageUtils.getMessageTypeInfo(type);
      if (typeInfo != null && !typeInfo.isEmpty()) {
         channels = (String)typeInfo.get("channels");
      }

      return channels;
   }

   /**
    * Both the blank-id case and a failure put a non-success `msg` in the result. It is null for a
    * blank id, or the exception message. The nested `deleteMessage` runs in its own new
    * transaction and does not throw, so the rollback here only covers the two deletes that follow.
    */
   public Map<String, Object> retractMessage(Long messageId) {
      Map<String, Object> resultInfo = new HashMap();
      boolean retractOK = true;
      String msg = null;
      if (StringUtils.isBlank(messageId)) {
         retractOK = false;
      } else {
         TXHandle tx = TX.requiresNew();

         try {
            List<Object> msgIds = new ArrayList();
            msgIds.add(messageId);
            this.deleteMessage(msgIds);
            MainEntityType metMessage = EntityMetadataCache.getDataEntityType("wf_msg_message");
            // Deletes the message row by primary key through its metadata, then its receiver rows
            // by message id.
            DeleteServiceHelper.delete(metMessage, new Object[]{messageId});
            DeleteServiceHelper.delete("wf_msg_receiver", new QFilter[]{new QFilter("messageid", "=", messageId)});
         } catch (Exception e) {
            tx.markRollback();
            msg = e.getMessage();
            retractOK = false;
         } finally {
            tx.close();
         }
      }

      if (retractOK) {
         resultInfo.put("msg", "success");
      } else {
         resultInfo.put("msg", msg);
      }

      return resultInfo;
   }

   public List<Map<String, Object>> getMessageByFilter(String userId, String entityNumber, String tags, String msgType, boolean unread, int top) {
      // Fixed-size variant of the paged filter: it starts at row 0 and returns up to `top` rows.
      // Title, source and link-type filters are not set.
      Map<String, Object> filterParams = new HashMap();
      filterParams.put("entityNumber", entityNumber);
      filterParams.put("tags", tags);
      filterParams.put("msgType", msgType);
      filterParams.put("unread", unread);
      int start = 0;
      int limit = top;
      return this.getMessageByFilter(userId, start, limit, filterParams);
   }

   /**
    * Copies a fixed set of columns from each row into a plain map. A null or empty query result,
    * including an unknown `msgType`, gives an empty list.
    */
   public List<Map<String, Object>> getMessageByFilter(String userId, int start, int limit, Map<String, Object> filterParams) {
      List<Map<String, Object>> msgData = new ArrayList();
      DynamicObjectCollection msgObjectCollection = this.getMessageDataForApi(userId, start, limit, filterParams);
      if (msgObjectCollection != null && msgObjectCollection.size() > 0) {
         for(DynamicObject msgObject : msgObjectCollection) {
            Map<String, Object> msg = new HashMap();
            msg.put("id", msgObject.get("id"));
            msg.put("type", msgObject.get("type"));
            msg.put("createdate", msgObject.get("createdate"));
            msg.put("sender", msgObject.get("sender"));
            msg.put("contenturl", msgObject.get("contenturl"));
            msg.put("mobcontenturl", msgObject.get("mobcontenturl"));
            msg.put("entitynumber", msgObject.get("entitynumber"));
            msg.put("bizdataid", msgObject.get("bizdataid"));
            msg.put("readstate", msgObject.get("readstate"));
            msg.put("title", msgObject.get("title"));
            msg.put("content", msgObject.get("content"));
            msg.put("tag", msgObject.get("tag"));
            msg.put("sendername", msgObject.get("sendername"));
            msgData.add(msg);
         }
      }

      return msgData;
   }

   /**
    * The parameters must be added in the same order as their placeholders appear. The first three
    * fill the receiver id in the join, the locale of `t_wf_message_l`, and the receiver id in the
    * where clause. Each optional filter then adds its parameter as it appends its condition.
    * `filterParams` must contain "unread", because it is unboxed directly.
    */
   private DynamicObjectCollection getMessageDataForApi(String userId, int start, int limit, Map<String, Object> filterParams) {
      List<Object> paramList = new ArrayList();
      paramList.add(Long.valueOf(userId));
      paramList.add(RequestContext.get().getLang().toString());
      paramList.add(Long.valueOf(userId));
      boolean unread = (Boolean)filterParams.get("unread");
      String entityNumber = (String)filterParams.get("entityNumber");
      String tags = (String)filterParams.get("tags");
      String source = (String)filterParams.get("source");
      String title = (String)filterParams.get("title");
      String msgType = (String)filterParams.get("msgType");
      String linkMsgType = (String)filterParams.get("linkMsgType");
      Object typeId = null;
      if (StringUtils.isNotBlank(msgType)) {
         try {
            // A `msgType` number with no `msg_type` row makes this lookup fail. The method then
            // returns null instead of querying without the type filter.
            DynamicObject typeObject = BusinessDataServiceHelper.loadSingle("msg_type", "id", new QFilter[]{new QFilter("number", "=", msgType)});
            typeId = typeObject.getString("id");
         } catch (Exception e) {
            logger.info("getMessageDataForApi msgType is not exists,msgType is:" + msgType);
            return null;
         }
      }

      String titleSQL = WfMultiLangUtils.getGeneralLangSQL("wf_msg_message", "a", "b", "ftitle", "title", "title");
      String tagSQL = WfMultiLangUtils.getGeneralLangSQL("wf_msg_message", "a", "b", "ftag", "tag", "tag");
      String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL("wf_msg_message", "a", "b", "fsendername", "sendername", "sendername");
      StringBuilder sql = new StringBuilder();
      // Fetches `start + limit` rows and lets the ORM slice them. For example, start 20 and limit
      // 10 select the top 30 rows, and rows 20 to 29 are kept. A limit of 0 adds no top clause and
      // returns every row.
      sql.append("select ").append(limit == 0 ? "" : "top " + (start + limit));
      sql.append(" a.fid id, a.ftype type, a.fcreatedate createdate, a.fsender sender, a.fcontenturl contenturl, a.fmobcontenturl mobcontenturl, a.fentitynumber entitynumber, a.fbizdataid bizdataid, c.freadstate readstate, b.fcontent content, ");
      sql.append(titleSQL).append(", ").append(tagSQL).append(", ").append(senderNameSQL);
      sql.append(" from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid and c.freceiverid = ?");
      if (unread) {
         sql.append(" and c.freadstate = 'unread'");
      }

      sql.append(" inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ? ");
      sql.append(" where c.freceiverid = ? ");
      if (unread) {
         sql.append(" and c.freadstate = 'unread'");
      }

      // Entity number, tags and title are matched as prefixes, so "bill" also matches "bill_a".
      if (StringUtils.isNotBlank(entityNumber)) {
         sql.append(" and a.fentitynumber like ? ");
         paramList.add(entityNumber + "%");
      }

      if (StringUtils.isNotBlank(tags)) {
         sql.append(" and b.ftag like ? ");
         paramList.add(tags + "%");
      }

      if (WfUtils.isNotEmpty(source)) {
         sql.append(" and a.fsource = ? ");
         paramList.add(source);
      }

      if (StringUtils.isNotBlank(title)) {
         sql.append(" and b.ftitle like ? ");
         paramList.add(title + "%");
      }

      if (StringUtils.isNotBlank(typeId)) {
         sql.append(" and a.ftype = ?");
         paramList.add(Long.valueOf((String)typeId));
      }

      // "text" keeps messages whose content URL is null, empty or a single space, and "link" keeps
      // the rest. Any other value adds no condition. Both tests ignore case.
      if ("text".equalsIgnoreCase(linkMsgType)) {
         sql.append(" and (a.fcontenturl is null or a.fcontenturl = '' or a.fcontenturl = ' ') ");
      } else if ("link".equalsIgnoreCase(linkMsgType)) {
         sql.append(" and (a.fcontenturl is not null and a.fcontenturl != '' and a.fcontenturl != ' ') ");
      }

      sql.append(" order by a.fcreatedate desc; ");
      Object[] params = paramList.toArray();
      DataSet ds = DB.queryDataSet("MessageCenter.wf_message.queryGridData", DBRoute.workflow, sql.toString(), params);

      DynamicObjectCollection col;
      try {
         // Either return path closes the data set in the finally block, after the rows have been
         // copied into the collection.
         if (limit == 0) {
            col = ORM.create().toPlainDynamicObjectCollection(ds);
            return col;
         }

         col = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
      } finally {
         ds.close();
      }

      return col;
   }

   @Override
   public List<Map<String, Object>> getToHandleTasksMessage(Long userId, Integer top) {
      return MessagePersonalSettingUtils.getToHandleTaskUnreadMessageData(userId, top, PersonalSettingInfo.SourceTypeEnum.TASK);
   }

   /**
    * Stack index 2 is the caller of this method, because index 0 is `getStackTrace` and index 1 is
    * `createAlgoKey`. For example, when called from `getMessageReadState` the key is `bos.wf.`
    * plus the runtime class name plus `.getMessageReadState`.
    */
   protected String createAlgoKey() {
      String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
      return (new StringBuffer()).append("bos.wf.").append(this.getClass().getName()).append(".").append(methodName).toString();
   }

   @Override
   public Long getTaskCountByType(String userId, String dataType) {
      MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
      List<QuantitySummaryInfo> quantitySummaryInfos = service.getMsgQuantitySummary(Long.parseLong(userId), dataType);
      int count = this.getQuantitySummary(quantitySummaryInfos, dataType, null);
      return (long)count;
   }

   public void updateBadgeCount(List<Long> userIds) {
      // Removes duplicate ids through a set before asking the summary service to update the users'
      // badges.
      Set<Long> userSets = new HashSet(userIds);
      MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
      service.updateUserAvatarBadge(userSets);
   }

   /**
    * Resends by stored channel-message ids; the other argument of `batchResendFailMessage` is left
    * null.
    */
   public void resendMessageByIds(List<Long> channelMsgIds) {
      FailMessageUtil.batchResendFailMessage(channelMsgIds, null);
   }

   /**
    * Resends by message objects; the id argument is left null.
    */
   public void resendMessageByMsgInfos(List<MessageInfo> messageInfos) {
      FailMessageUtil.batchResendFailMessage(null, messageInfos);
   }

   public Map<String, Object> updateChannelData(Map<String, Object> channelParam) {
      return MessageUtils.updateChannelData(channelParam);
   }

   /**
    * Reports who has read a message. The result has `toAll`, `read`, `unread` (only when `toAll`
    * is false) and `messageId`. When receiver repair is complete, only the receiver table is read,
    * using its own `ftoall`. Otherwise the message table is left-joined to its receivers. A query
    * failure is logged and returns whatever was collected so far.
    */
   public Map<String, Object> getMessageReadState(Long msgId) {
      Map<String, Object> messageReadData = new HashMap();
      StringBuilder sql = new StringBuilder();
      if (WfConfigurationUtil.isRepaireMsgReceiverComplete()) {
         sql.append("SELECT ");
         sql.append("b.fmessageid FID, b.FTOALL, b.FREADSTATE, b.FRECEIVERID, b.FREADTIME ");
         sql.append("FROM t_wf_msgreceiver b ");
         sql.append("WHERE b.fmessageid=?");
      } else {
         sql.append("SELECT ");
         sql.append("a.FID, a.FTOALL, b.FREADSTATE, b.FRECEIVERID, b.FREADTIME ");
         sql.append("FROM t_wf_message a LEFT JOIN t_wf_msgreceiver b ON a.FID=b.FMESSAGEID ");
         sql.append("WHERE a.FID=?");
      }

      Object[] params = new Object[]{msgId};
      DataSet dataSet = null;

      try {
         List<Long> readReceiverIds = new ArrayList();
         List<Long> unreadReceiverIds = new ArrayList();
         dataSet = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, sql.toString(), params);
         if (dataSet != null) {
            for(Row row : dataSet) {
               // Every row carries the flag, so the value from the last row is the one kept.
               messageReadData.put("toAll", row.getBoolean("FTOALL"));
               String readState = row.getString("FREADSTATE");
               // States other than read or unread are left out of both lists.
               if ("read".equalsIgnoreCase(readState)) {
                  readReceiverIds.add(row.getLong("FRECEIVERID"));
               } else if ("unread".equalsIgnoreCase(readState)) {
                  unreadReceiverIds.add(row.getLong("FRECEIVERID"));
               }
            }

            if ((Boolean)messageReadData.get("toAll")) {
               messageReadData.put("read", readReceiverIds);
            } else {
               messageReadData.put("read", readReceiverIds);
               messageReadData.put("unread", unreadReceiverIds);
            }

            messageReadData.put("messageId", msgId);
         }
      } catch (Exception e) {
         logger.info("getMessageReadState--queryDBHasException:" + e.getMessage());
         return messageReadData;
      } finally {
         if (dataSet != null) {
            dataSet.close();
         }

      }

      return messageReadData;
   }

   /**
    * Reads display settings from the message's JSON `config` under `systemNotice`. `showType`
    * defaults to 1, `timeOut` to `SystemNoticeCommonUtil.TIMEOUT`, `url`, `clickClassName` and
    * `noticeType` to empty, and `duration` to 0. If the notice has not expired, it is pushed to
    * this one user with `toAll` false. `createdate` must be set, because it is unboxed for the
    * expiry check.
    */
   private void sendNoticeMessageByLoginUserMainLogic(Map.Entry<Long, DynamicObject> entry, Long userId) {
      DynamicObject msgData = entry.getValue();
      Long type = msgData.getLong("type");
      Map<String, Object> param = new HashMap();
      String config = msgData.getString("config");
      int showType = 1;
      long timeOut = SystemNoticeCommonUtil.TIMEOUT;
      String url = "";
      int duration = 0;
      String clickClassName = "";
      String noticeType = "";
      if (StringUtils.isNotBlank(config)) {
         Map<String, Object> c = SerializationUtils.fromJsonString(config, Map.class);
         if (!c.isEmpty() && StringUtils.isNotBlank(c.get("systemNotice"))) {
            Map<String, Object> systemNotice = (Map)c.get("systemNotice");
            // `showType` and `timeOut` are accepted as numbers or numeric strings; other types
            // keep their defaults. `timeOut` is added to millisecond timestamps below, so it is in
            // milliseconds.
            Object st = systemNotice.get("showType");
            if (st instanceof String) {
               showType = Integer.parseInt((String)st);
            } else if (st instanceof Integer) {
               showType = (Integer)st;
            }

            Object to = systemNotice.get("timeOut");
            if (to instanceof String) {
               timeOut = Long.parseLong((String)to);
            } else if (to instanceof Integer) {
               timeOut = (Integer)to;
            } else if (to instanceof Long) {
               timeOut = (Long)to;
            }

            if (StringUtils.isNotBlank(systemNotice.get("url"))) {
               url = (String)systemNotice.get("url");
            }

            if (StringUtils.isNotBlank(systemNotice.get("duration"))) {
               duration = Integer.parseInt(String.valueOf(systemNotice.get("duration")));
            }

            if (StringUtils.isNotBlank(systemNotice.get("clickClassName"))) {
               clickClassName = (String)systemNotice.get("clickClassName");
            }

            if (StringUtils.isNotBlank(systemNotice.get("noticeType"))) {
               noticeType = (String)systemNotice.get("noticeType");
            }
         }
      }

      Date createDate = (Date)msgData.get("createdate");
      Long createTime = createDate.getTime();
      Long currentTime = System.currentTimeMillis();
      // only notices that have not yet timed out are pushed
      if (currentTime <= createTime + timeOut) {
         param.put("showType", showType);
         param.put("timeOut", timeOut);
         param.put("content", msgData.getString("content"));
         param.put("title", msgData.getString("title"));
         param.put("accountId", RequestContext.get().getAccountId());
         List<Long> userIds = new ArrayList();
         userIds.add(userId);
         param.put("userId", userIds);
         param.put("toAll", false);
         param.put("msgId", msgData.getLong("id"));
         param.put("url", url);
         param.put("duration", duration);
         param.put("clickClassName", clickClassName);
         // An explicit `noticeType` wins. Otherwise one of the two type ids queried by the callers
         // maps to "activity" and the other to "notice", and any other type sends no `msgType`.
         if (WfUtils.isNotEmpty(noticeType)) {
            param.put("msgType", noticeType);
         } else if (type.equals(1223746113903789056L)) {
            param.put("msgType", "activity");
         } else if (type.equals(1005601617044585472L)) {
            param.put("msgType", "notice");
         }

         SystemNoticeCommonUtil.sendSystemNoticeMessage(param);
      }

   }

   /**
    * Used after receiver repair. It loads the user's popup receiver rows of the two notice type
    * ids created within the last `queryDays` days, builds message objects keyed by message id with
    * type, toall, title, createdate and id, then replaces titles with localized receiver titles
    * when present. A failure is written into `map`, which the caller checks to stop.
    */
   private void analyseMsgReceiverData(Map<String, Object> map, Map<Long, DynamicObject> msgMap, Long userId) {
      Date endDate = new Date();
      Integer queryDays = this.getConfigCenterProperty(5, "message", "msg.notice.queryDays");
      // With the default of 5 days, the window starts 5 × 24 × 3600 × 1000 = 432,000,000 ms before
      // now. `getConfigCenterProperty` limits the value to 1–29, so the int product cannot
      // overflow.
      Date startDate = new Date(System.currentTimeMillis() - (long)(queryDays * 24) * 3600L * 1000L);
      StringBuilder sql = new StringBuilder("select ");
      sql.append("c.fid receiverPkId, c.fmessageid id, c.ftype type, c.ftoall toall, c.fcreatedate createdate, c.ftitle title ");
      sql.append("from t_wf_msgreceiver c ");
      sql.append("where c.freceiverid = ? and c.fpopup = '1' ");
      sql.append("and c.fcreatedate >= ? and c.fcreatedate <= ? ");
      sql.append("and c.ftype in (1005601617044585472, 1223746113903789056) order by c.fcreatedate;");
      DataSet dataSet = null;

      try {
         Object[] params = new Object[]{userId, startDate, endDate};
         dataSet = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, sql.toString(), params);
         if (dataSet != null) {
            List<Long> receiverIds = new ArrayList();
            Map<Long, Long> idsMap = new HashMap();

            for(Row msgData : dataSet) {
               DynamicObject msgObj = BusinessDataServiceHelper.newDynamicObject("wf_msg_message");
               msgObj.set("type", msgData.getLong("type"));
               msgObj.set("toall", msgData.get("toall"));
               msgObj.set("title", msgData.get("title"));
               msgObj.set("createdate", msgData.getDate("createdate"));
               msgObj.set("id", msgData.getLong("id"));
               msgMap.put(msgData.getLong("id"), msgObj);
               Long receiverPkId = msgData.getLong("receiverPkId");
               receiverIds.add(receiverPkId);
               // If one message has several receiver rows for this user, the last row's receiver
               // pk is the one used for the title.
               idsMap.put(msgData.getLong("id"), receiverPkId);
            }

            Map<Long, String> titleMultiMap = this.queryMultiMsgReceiver(receiverIds);
            if (WfUtils.isNotEmptyForMap(msgMap) && WfUtils.isNotEmptyForMap(titleMultiMap)) {
               for(Map.Entry<Long, DynamicObject> entry : msgMap.entrySet()) {
                  DynamicObject object = entry.getValue();
                  Long messageId = entry.getKey();
                  Long receiverPkId = idsMap.get(messageId);
                  String title = titleMultiMap.get(receiverPkId);
                  if (WfUtils.isNotEmpty(title)) {
                     object.set("title", title);
                  }
               }
            }
         }
      } catch (Exception e) {
         logger.info("sendNoticeMessageByLoginUser-queryDBHasException:" + WfUtils.getExceptionStacktrace(e));
         map.putAll(MessageUtils.wrapResult(e.getMessage(), null));
      } finally {
         if (dataSet != null) {
            dataSet.close();
         }

      }

   }

   /**
    * Config values must be numeric strings; anything else makes `parseInt` throw to the caller.
    * Only values from 1 to 29 replace the default. For example, "7" gives 7, while "30", "0" or an
    * absent key give the default.
    */
   private Integer getConfigCenterProperty(Integer defaultValue, String type, String key) {
      Integer confVal = 0;
      Object obj = MessageServiceUtil.getConfigCenterProperty(type, key);
      if (obj != null) {
         confVal = Integer.parseInt((String)obj);
      }

      Integer resultVal = defaultValue;
      if (confVal > 0 && confVal < 30) {
         resultVal = confVal;
      }

      return resultVal;
   }

   /**
    * Returns localized titles keyed by receiver pk. The single `?` is expanded to one placeholder
    * per id, and the locale is written into the SQL as a literal. An empty id list returns an
    * empty map without querying. A query failure is logged and returns the titles read so far.
    */
   private Map<Long, String> queryMultiMsgReceiver(List<Long> receiverIds) {
      Map<Long, String> titleMultiMap = new HashMap();
      if (WfUtils.isEmptyForCollection(receiverIds)) {
         return titleMultiMap;
      } else {
         StringBuilder sql = new StringBuilder("select ");
         sql.append("b.fid id, b.ftitle title ");
         sql.append("from t_wf_msgreceiver_l b ");
         sql.append("where b.fid in (?) ");
         sql.append("and b.flocaleid = ").append("'").append(RequestContext.get().getLang()).append("' ;");
         DataSet dataSet = null;

         try {
            // `replaceAll` replaces every `?` in the text; the statement contains only the one in
            // the `in` clause.
            String newSql = sql.toString().replaceAll("\\?", WfUtils.getQuestionMarkList(receiverIds.size()));
            dataSet = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, newSql, receiverIds.toArray());
            if (dataSet != null) {
               for(Row row : dataSet) {
                  titleMultiMap.put(row.getLong("id"), row.getString("title"));
               }
            }
         } catch (Exception e) {
            logger.info("sendNoticeMessageByLoginUser-queryMultiMsgReceiver:" + WfUtils.getExceptionStacktrace(e));
            return titleMultiMap;
         } finally {
            if (dataSet != null) {
               dataSet.close();
            }

         }

         return titleMultiMap;
      }
   }

   /**
    * Fills `contenturl`, `config` and `content` on the objects that `analyseMsgReceiverData` put
    * in `msgMap`, and ignores rows whose id is not in the map. `content` falls back to the content
    * summary when it is empty. A failure is written into `map`, which the caller uses to stop.
    */
   private void packageMsgData(Map<String, Object> map, Map<Long, DynamicObject> msgMap, List<Long> msgIds) {
      StringBuilder sql = new StringBuilder("select ");
      String contentSummarySQL = WfMultiLangUtils.getGeneralLangSQL("wf_msg_message", "a", "b", "fcontent_summary", "content_summary", "content_summary");
      sql.append("a.fid id, a.fcontenturl contenturl, a.fconfig config, b.fcontent content, ");
      sql.append(contentSummarySQL).append(" ");
      sql.append("from t_wf_message a ");
      sql.append("inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ").append("'").append(RequestContext.get().getLang()).append("' ");
      sql.append("where a.fid in (?) ");
      DataSet dataSet = null;

      try {
         String newSql = sql.toString().replaceAll("\\?", WfUtils.getQuestionMarkList(msgIds.size()));
         dataSet = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, newSql, msgIds.toArray());
         if (dataSet != null) {
            for(Row msgData : dataSet) {
               DynamicObject msgObj = msgMap.get(msgData.getLong("id"));
               if (msgObj != null) {
                  msgObj.set("contenturl", msgData.get("contenturl"));
                  msgObj.set("config", msgData.get("config"));
                  if (WfUtils.isEmptyString(msgData.get("content"))) {
                     msgObj.set("content", msgData.get("content_summary"));
                  } else {
                     msgObj.set("content", msgData.get("content"));
                  }

                  msgMap.put(msgData.getLong("id"), msgObj);
               }
            }
         }
      } catch (Exception e) {
         logger.info("sendNoticeMessageByLoginUser-queryDBHasException:" + WfUtils.getExceptionStacktrace(e));
         map.putAll(MessageUtils.wrapResult(e.getMessage(), null));
         return;
      } finally {
         if (dataSet != null) {
            dataSet.close();
         }

      }

   }

   /**
    * Correction runs only when quantity summaries are enabled and correcting login users'
    * summaries is allowed.
    */
   private boolean canCorrectQSInfos() {
      boolean useQS = !WfConfigurationUtil.diableUseQuantitySummary();
      boolean canCorrectQS = WfConfigurationUtil.canCorrectLoginUserQSInfos();
      return canCorrectQS && useQS;
   }

   /**
    * Queues a quantity-summary correction for the user at most once per sampling window. The
    * window length comes from the first comma-separated item of the login-user correction config,
    * in hours, with a default of 4, which gives a 14400-second cache sign. Exceptions are only
    * logged, so the notice push that follows still runs.
    */
   private void gatherLoginUserData(Long userId) {
      try {
         if (!this.canCorrectQSInfos()) {
            return;
         }

         String loginUserSign = MsgServiceCacheHelper.getLoginUserSign(userId);
         if (WfUtils.isNotEmpty(loginUserSign)) {
            return;
         }

         int userLoginSampleSpacing = 4;
         String config = WfConfigurationUtil.getLoginUserCorrectConfig();
         if (config != null) {
            String[] configs = config.split(",");
            userLoginSampleSpacing = Integer.parseInt(configs[0]);
         }

         // the sign keeps the user from being sampled again within the configured hours
         MsgServiceCacheHelper.putLoginUserSign(userId, userLoginSampleSpacing * 3600);
         ConcurrentDataService concurrentDataService = ConcurrentDataService.create();
         concurrentDataService.gatherConcurrentData(userId, null, ConcurrentBizType.CORRECTLOGINUSERQSINFO, null);
         logger.info(String.format("correctQuantitySummaryThread pull user[%s] concurrentDataPool", userId));
      } catch (Exception e) {
         logger.info("correct_quantitySummaryInfo_hasException:" + WfUtils.getExceptionStacktrace(e));
      }

   }

   /**
    * Pushes each pending popup notice or activity to the user who just logged in and returns
    * `wrapResult("success", ids)`, or the error text. Before receiver repair, a single join over
    * receiver, message and locale tables supplies the data. After repair, `analyseMsgReceiverData`
    * and `packageMsgData` build it in two steps from the receiver table.
    */
   public Map<String, Object> sendNoticeMessageByLoginUser(Long userId) {
      this.gatherLoginUserData(userId);
      Map<String, Object> map = new HashMap();
      Map<Long, DynamicObject> msgMap = new HashMap();
      List<Long> msgIds = new ArrayList(1);
      if (!WfConfigurationUtil.isRepaireMsgReceiverComplete()) {
         StringBuilder sql = new StringBuilder("select ");
         // The parameters fill the receiver id in the join, the locale of `t_wf_message_l`, and
         // the receiver id in the where clause, in that order.
         Object[] params = new Object[]{userId, RequestContext.get().getLang(), userId};
         String titleSQL = WfMultiLangUtils.getGeneralLangSQL("wf_msg_message", "a", "b", "ftitle", "title", "title");
         String contentSummarySQL = WfMultiLangUtils.getGeneralLangSQL("wf_msg_message", "a", "b", "fcontent_summary", "content_summary", "content_summary");
         sql.append("a.fid id, a.ftype type, a.ftoall toall, a.fcreatedate createdate, a.fcontenturl contenturl, a.fconfig config, b.fcontent content, ");
         sql.append(titleSQL).append(", ");
         sql.append(contentSummarySQL).append(" ");
         sql.append("from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid and c.freceiverid = ? and c.fpopup = '1'");
         sql.append("inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ? ");
         sql.append("where c.freceiverid = ? and c.fpopup = '1' ");
         sql.append("and a.ftype in (1005601617044585472, 1223746113903789056) order by a.fcreatedate;");
         DataSet dataSet = null;

         try {
            dataSet = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, sql.toString(), params);
            if (dataSet != null) {
               for(Row msgData : dataSet) {
                  DynamicObject msgObj = BusinessDataServiceHelper.newDynamicObject("wf_msg_message");
                  msgObj.set("type", msgData.getLong("type"));
                  msgObj.set("toall", msgData.get("toall"));
                  msgObj.set("contenturl", msgData.get("contenturl"));
                  msgObj.set("config", msgData.get("config"));
                  if (WfUtils.isEmptyString(msgData.get("content"))) {
                     msgObj.set("content", msgData.get("content_summary"));
                  } else {
                     msgObj.set("content", msgData.get("content"));
                  }

                  msgObj.set("title", msgData.get("title"));
                  msgObj.set("createdate", msgData.getDate("createdate"));
                  msgObj.set("id", msgData.getLong("id"));
                  msgMap.put(msgData.getLong("id"), msgObj);
               }

               if (!msgMap.isEmpty()) {
                  msgIds = msgMap.keySet().stream().collect(Collectors.toList());
               }
            }
         } catch (Exception e) {
            logger.info("sendNoticeMessageByLoginUser-queryDBHasException:" + WfUtils.getExceptionStacktrace(e));
            map = MessageUtils.wrapResult(e.getMessage(), null);
            return map;
         } finally {
            if (dataSet != null) {
               dataSet.close();
            }

         }
      } else {
         logger.info("sendNoticeMessageByLoginUser is repaired");
         this.analyseMsgReceiverData(map, msgMap, userId);
         // Only the helpers' error paths write into `map`, so a non-empty map here means a failure
         // and is returned as it is. An empty `msgMap` returns the empty map without pushing
         // anything.
         if (msgMap.isEmpty() || !map.isEmpty()) {
            return map;
         }

         msgIds = msgMap.keySet().stream().collect(Collectors.toList());
         this.packageMsgData(map, msgMap, msgIds);
         if (!map.isEmpty()) {
            return map;
         }
      }

      try {
         logger.info("sendNoticeMessageByLoginUser msgIds: " + msgIds);
         // A failure while pushing one notice ends the loop, and the whole result becomes an error
         // even though earlier notices were already sent.
         for(Map.Entry<Long, DynamicObject> entry : msgMap.entrySet()) {
            this.sendNoticeMessageByLoginUserMainLogic(entry, userId);
         }

         map = MessageUtils.wrapResult("success", msgIds);
      } catch (Exception e) {
         logger.info("sendNoticeMessageByLoginUser-queryDBHasException:" + WfUtils.getExceptionStacktrace(e));
         map = MessageUtils.wrapResult(e.getMessage(), null);
      }

      return map;
   }

   @Override
   public TaskService getTaskService() {
      if (this.taskService == null) {
         this.init();
      }

      if (this.taskService == null) {
         throw new KDException(WFErrorCode.workflowEngineUnStarted());
      } else {
         return this.taskService;
      }
   }

   /**
    * Refuses to start when workflow may not run, and initializes the process engines only once. A
    * `KDException` is rethrown unchanged, and any other failure is wrapped as
    * `engineStartErrored`.
    */
   protected void init() {
      boolean canRunWf = WfConfigurationUtil.canRunWorkflow();
      if (!canRunWf) {
         throw new KDException(WFErrorCode.workflowEngineNotConfiguration());
      } else {
         try {
            if (!ProcessEngines.isInitialized()) {
               ProcessEngines.init();
            }

            this.taskService = ProcessEngines.getDefaultProcessEngine().getTaskService();
            logger.debug("success to fetch relative service.");
         } catch (KDException e) {
            throw e;
         } catch (Exception e) {
            throw new KDException(e, WFErrorCode.engineStartErrored(), new Object[]{e.getMessage()});
         }
      }
   }

   /**
    * Checks its input in a fixed order: name and subject, then category, starter, entity number,
    * business key and bill number, then participants. The first group that fails returns a false
    * result naming the values, and the task service is called only after every check passes.
    */
   public Map<String, Object> createTask(TaskEntityInfo taskEntityInfo) {
      if (taskEntityInfo == null) {
         return CustomTaskUtils.getResult(Boolean.FALSE, "taskEntityInfo is null");
      } else {
         ILocaleString taskName = taskEntityInfo.getName();
         ILocaleString taskSubject = taskEntityInfo.getSubject();
         if (!WfUtils.isEmpty(taskName) && !WfUtils.isEmpty(taskSubject)) {
            String taskCategory = taskEntityInfo.getCategory();
            Long starterId = taskEntityInfo.getStarterId();
            String entityNumber = taskEntityInfo.getEntityNumber();
            String businessKey = taskEntityInfo.getBusinessKey();
            String billno = taskEntityInfo.getBillNo();
            if (!WfUtils.isEmpty(taskCategory) && !WfUtils.isEmpty(starterId) && !WfUtils.isEmpty(entityNumber) && !WfUtils.isEmpty(businessKey) && !WfUtils.isEmpty(billno)) {
               List<ParticipantInfo> participantInfos = taskEntityInfo.getParticipantInfos();
               if (participantInfos != null && participantInfos.size() != 0) {
                  TaskService taskService = this.getTaskService();
                  return taskService.createTask(taskEntityInfo);
               } else {
                  return CustomTaskUtils.getResult(Boolean.FALSE, "taskEntityInfo participants is empty");
               }
            } else {
               return CustomTaskUtils.getResult(Boolean.FALSE, String.format("taskEntityInfo category[%s] or starterId[%s] or entityNumber[%s] or businessKey[%s], billno[%s] is null", taskCategory, starterId, entityNumber, businessKey, billno));
            }
         } else {
            return CustomTaskUtils.getResult(Boolean.FALSE, String.format("taskEntityInfo name[%s] or subject[%s] is null", taskName, taskSubject));
         }
      }
   }

   /**
    * Needs non-empty task ids and an opinion. A null user id falls back to the request's user id,
    * which must be numeric. The caller's `variables` map is changed in place to carry
    * `terminal=api`, and a new map is created when it is null.
    */
   public Map<String, Object> batchComplateTasks(List<Long> taskIds, Long userId, ILocaleString opinion, Map<String, Object> variables) {
      if (taskIds != null && taskIds.size() != 0) {
         if (WfUtils.isEmpty(opinion)) {
            return CustomTaskUtils.getResult(Boolean.FALSE, "task opinion is empty");
         } else {
            if (userId == null) {
               logger.info("userId in impl is empty and use requestContext");
               String uId = RequestContext.get().getUserId();
               userId = Long.parseLong(uId);
            }

            if (variables == null) {
               variables = new HashMap();
            }

            variables.put("terminal", "api");
            TaskService taskService = this.getTaskService();
            String resultJson = taskService.batchCompleteCustomTask(taskIds, userId, opinion, Boolean.TRUE, variables);
            return CustomTaskUtils.getResult(Boolean.TRUE, "task handle success", resultJson);
         }
      } else {
         return CustomTaskUtils.getResult(Boolean.FALSE, "taskIds is empty");
      }
   }

   public Map<String, Object> updateTaskParticipant(Long taskId, List<Long> userIds) {
      if (!WfUtils.isEmpty(taskId) && userIds != null && userIds.size() != 0) {
         Map<String, String> res = null;
         // A distributed lock keyed by task id keeps transfers of the same task from running at
         // once. It waits up to 60000 ms, and try-with-resources releases it. If the lock is not
         // acquired, `res` stays null and a failure result is returned.
         try (DLock tlock = DLock.create(String.format("wf/updateparticipant/%s", taskId), "updateParticipant[" + taskId + "]").fastMode()) {
            boolean lockSuccess = tlock.tryLock(60000L);
            if (lockSuccess) {
               this.taskService = this.getTaskService();
               res = this.taskService.adminTransferTasks(String.valueOf(taskId), WfUtils.listToString(userIds, ","), new LocaleString("transferByApi"), false);
            }
         }

         if (res == null) {
            return CustomTaskUtils.getResult(Boolean.FALSE, String.format("update task [%s] participant [%s] fail and details is %s", taskId, userIds, "res is null"), null);
         } else {
            // Any non-empty `details` from the transfer counts as failure; only empty details
            // report success.
            String details = res.get("details");
            if (WfUtils.isNotEmpty(details)) {
               return CustomTaskUtils.getResult(Boolean.FALSE, String.format("update task [%s] participant [%s] fail and details is %s", taskId, userIds, details), null);
            } else {
               return CustomTaskUtils.getResult(Boolean.TRUE, String.format("update task [%s] participant [%s] success", taskId, userIds), null);
            }
         }
      } else {
         return CustomTaskUtils.getResult(Boolean.FALSE, String.format("api parameter taskId[%s] or userIds[%s] is null", taskId, userIds));
      }
   }

   /**
    * Deletion itself, and its result map, come from the task service; only an empty or null id
    * list is rejected here.
    */
   public Map<String, Object> batchDeleteTasks(List<Long> taskIds) {
      if (taskIds == null || taskIds.size() == 0) {
         return CustomTaskUtils.getResult(Boolean.FALSE, "invoke api fail for taskIds is empty");
      }

      this.taskService = this.getTaskService();
      return this.taskService.batchDeleteTasks(taskIds);
   }

   /**
    * Builds the same share URL shape as `buildMsgCommonUrl`, but the form id, mobile form id and
    * pk id are all required and used as given. Entries of `param` other than the four fixed keys
    * are appended the same way. Both branches return the URL wrapped as success, and a missing id
    * returns a failure with a localized message.
    */
   public Map<String, Object> builMessageUrl(String formId, String mobFormId, Long pkId, Map<String, Object> param) {
      StringBuilder msgUrl = new StringBuilder();
      if (!StringUtils.isBlank(formId) && !StringUtils.isBlank(pkId) && !StringUtils.isBlank(mobFormId)) {
         msgUrl.append(UrlService.getDomainContextUrl());
         if (!UrlService.getDomainContextUrl().endsWith("/")) {
            msgUrl.append('/');
         }

         msgUrl.append("integration/yzjShareOpen.do?");
         msgUrl.append("formId=");
         msgUrl.append(formId);
         msgUrl.append("&mb_formId=");
         msgUrl.append(mobFormId);
         msgUrl.append("&pkId=");
         msgUrl.append(pkId);
         msgUrl.append("&accountId=").append(RequestContext.get().getAccountId());
         if (param != null && !param.isEmpty()) {
            for(Map.Entry<String, Object> entry : param.entrySet()) {
               boolean needAdd = true;

               for(int i = 0; i < MOBURLPARAMS.length; ++i) {
                  if (MOBURLPARAMS[i].equals(entry.getKey())) {
                     needAdd = false;
                     break;
                  }
               }

               if (needAdd) {
                  msgUrl.append("&").append(entry.getKey()).append("=");
                  if (entry.getValue() instanceof String) {
                     msgUrl.append(YunzhijiaCommonUtil.encode(String.valueOf(entry.getValue())));
                  } else {
                     msgUrl.append(entry.getValue());
                  }
               }
            }

            return MessageUtils.wrapResult("success", msgUrl.toString());
         } else {
            return MessageUtils.wrapResult("success", msgUrl.toString());
         }
      } else {
         return MessageUtils.wrapResult(false, ResManager.loadKDString("缺少必须的参数", "MessageCenterServiceImpl_7", "bos-wf-message"), null);
      }
   }

   /**
    * Sets the popup flag on the given users' receiver rows for one message. The login notice
    * queries only pick up rows whose popup flag is '1', so clearing it stops further pushes. A
    * null or zero message id, or an empty user list, is only logged.
    */
   public void setMessagePopup(Long messageId, List<Long> userIds, boolean popupState) {
      logger.info("MessageCenterServiceImpl_setMessagePopup messageId :" + messageId + ", userIds: " + userIds + ", popupState: " + popupState);
      if (messageId != null && messageId != 0L) {
         if (userIds != null && !userIds.isEmpty()) {
            QFilter q1 = new QFilter("messageid", "=", messageId);
            QFilter q2 = new QFilter("receiverid", "in", userIds);
            QFilter[] filters = new QFilter[]{q1, q2};
            DynamicObject[] msgReceivers = BusinessDataServiceHelper.load("wf_msg_receiver", "popup", filters);
            if (msgReceivers != null && msgReceivers.length != 0) {
               for(DynamicObject msgReceiver : msgReceivers) {
                  msgReceiver.set("popup", popupState);
               }

               SaveServiceHelper.save(msgReceivers);
            }
         } else {
            logger.info("MessageCenterServiceImpl_setMessagePopup userIds is null");
         }
      } else {
         logger.info("MessageCenterServiceImpl_setMessagePopup messageId is null");
      }

   }

   @Override
   public void setMsgReadStateAndTerminalWay(Long msgId, Long userId, String terminalWay) {
      List<Object> msgIds = new ArrayList(1);
      msgIds.add(msgId);
      MessageOperateUtils.setMessageReadState(msgIds, "read", userId, terminalWay);
   }

   public void clearMsgPersonalTopIdsCache(Long userId) {
      // Null or zero user ids are ignored, so the cache is cleared only for a real user.
      if (userId != null && !userId.equals(0L)) {
         MsgServiceCacheHelper.removeMsgPersonalSettingDataTopIdsCacheAll(userId);
      }

   }

   public SmsUsingQuantities getSmsUsingQuantitySummary() {
      return MessageOperateUtils.getSmsUsingQuantitySummary();
   }

   /**
    * Returns the user's popup activity messages that have not expired. When app numbers are given,
    * a message that names apps in `systemNotice.appNum` is kept only if one of them is requested.
    * For example, requesting "a" and "b" keeps "c,b" and skips "c". Messages with no config or no
    * `appNum` are always kept. A query failure returns the list built so far.
    */
   public List<Map<String, Object>> getUnreadActivityMessageByAppNum(Long userId, String... appNum) {
      Map<String, String> appNumMap = null;
      if (appNum != null && appNum.length > 0) {
         appNumMap = new HashMap(appNum.length);
         for(String app : appNum) {
            appNumMap.put(app, app);
         }
      }

      Object[] params = new Object[]{userId, RequestContext.get().getLang(), userId};
      String titleSQL = WfMultiLangUtils.getGeneralLangSQL("wf_msg_message", "a", "b", "ftitle", "title", "title");
      String contentSQL = WfMultiLangUtils.getGeneralLangSQL("wf_msg_message", "a", "b", "fcontent_summary", "content_summary", "content_summary");
      StringBuilder sql = new StringBuilder("select ");
      sql.append("a.fid id, a.ftype type, a.fcreatedate createdate, a.fconfig config, ");
      sql.append(contentSQL).append(", ");
      sql.append(titleSQL).append(" ");
      sql.append("from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid and c.freceiverid = ? and c.fpopup = '1'");
      sql.append("inner join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ? ");
      sql.append("where c.freceiverid = ? and c.fpopup = '1' ");
      sql.append("and a.ftype = 1223746113903789056 order by a.fcreatedate;");
      List<Map<String, Object>> messageList = new ArrayList();
      DataSet dataSet = null;

      try {
         dataSet = DB.queryDataSet(this.createAlgoKey(), DBRoute.workflow, sql.toString(), params);
         for(Row row : dataSet) {
            Map<String, Object> message = new HashMap();
            message.put("id", row.getLong("id"));
            message.put("title", row.getString("title"));
            message.put("content", row.getString("content_summary"));
            message.put("msgType", "activity");
            String config = row.getString("config");
            long timeOut = SystemNoticeCommonUtil.TIMEOUT;
            if (StringUtils.isNotBlank(config)) {
               Map<String, Object> c = SerializationUtils.fromJsonString(config, Map.class);
               if (!c.isEmpty() && StringUtils.isNotBlank(c.get("systemNotice"))) {
                  Map<String, Object> systemNotice = (Map)c.get("systemNotice");
                  // skip activities bound to apps other than the requested ones
                  if (appNumMap != null && StringUtils.isNotBlank(systemNotice.get("appNum"))) {
                     boolean isAdd = false;
                     String appNums = (String)systemNotice.get("appNum");
                     String[] arr = appNums.split(",");
                     int len = arr.length;

                     for(int i = 0; i < len; ++i) {
                        if (appNumMap.containsKey(arr[i])) {
                           isAdd = true;
                           break;
                        }
                     }

                     if (!isAdd) {
                        continue;
                     }
                  }

                  Object st = systemNotice.get("showType");
                  // `showType` is always passed on as a string, so callers get "2" whether the
                  // config held 2 or "2".
                  Optional.ofNullable(st).ifPresent((y) -> {
                     String showType = st instanceof String ? (String)st : String.valueOf(st);
                     message.put("showType", showType);
                  });
                  Object to = systemNotice.get("timeOut");
                  if (to instanceof String) {
                     timeOut = Long.parseLong((String)to);
                  } else if (to instanceof Integer) {
                     timeOut = (Integer)to;
                  } else if (to instanceof Long) {
                     timeOut = (Long)to;
                  }

                  message.put("timeOut", timeOut);
                  Optional.ofNullable(systemNotice.get("url")).ifPresent((z) -> {
                     message.put("url", (String)systemNotice.get("url"));
                  });
                  Object durationValue = systemNotice.get("duration");
                  // `duration` is taken from a String or Integer value; any other non-blank type
                  // is recorded as 0.
                  if (StringUtils.isNotBlank(durationValue)) {
                     int duration = 0;
                     if (durationValue instanceof String) {
                        duration = Integer.parseInt((String)durationValue);
                     } else if (durationValue instanceof Integer) {
                        duration = (Integer)durationValue;
                     }

                     message.put("duration", duration);
                  }
               }
            }

            Date createDate = (Date)row.get("createdate");
            Long createTime = createDate.getTime();
            Long currentTime = System.currentTimeMillis();
            // Uses the same expiry rule as the login push. Activities without a `timeOut` use
            // `SystemNoticeCommonUtil.TIMEOUT`.
            if (currentTime <= createTime + timeOut) {
               messageList.add(message);
            }
         }
      } catch (Exception e) {
         logger.info("getUnreadActivityMessageByAppNum--queryDBHasException:" + e.getMessage());
         return messageList;
      } finally {
         if (dataSet != null) {
            dataSet.close();
         }

      }

      return messageList;
   }

   /**
    * Delegates the update of to-do message content for a task message to `MessageServiceUtil`.
    */
   public void updateToDoMsgContent(MessageServiceConfig config, ITaskMsg taskMsg) {
      MessageServiceUtil.updateToDoMsgContent(config, taskMsg);
   }

   /**
    * Same delegation for a general `MessageInfo`.
    */
   public void updateToDoMsgContent(MessageServiceConfig config, MessageInfo messageInfo) {
      MessageServiceUtil.updateToDoMsgContent(config, messageInfo);
   }

   /**
    * Maps the request onto `getMessageByFilter`. Null strings become "", `unread` defaults to
    * true, and a missing user id falls back to the request user. An unknown message type is only
    * logged; in that case `getMessageDataForApi` returns nothing, which gives an empty list.
    * `source` is passed only when it equals the NoCodeFlow model type, ignoring case.
    */
   public List<Map<String, Object>> getMessageData(MessageRequestInfo messageRequestInfo) {
      int start = messageRequestInfo.getStart();
      int limit = messageRequestInfo.getLimit();
      String entityNumber = messageRequestInfo.getEntityNumber() == null ? "" : messageRequestInfo.getEntityNumber();
      Long userId = messageRequestInfo.getUserId();
      String title = messageRequestInfo.getTitle() == null ? "" : messageRequestInfo.getTitle();
      String tag = messageRequestInfo.getTag() == null ? "" : messageRequestInfo.getTag();
      String msgType = messageRequestInfo.getMsgType() == null ? "" : messageRequestInfo.getMsgType();
      Boolean unread = messageRequestInfo.getUnread() == null ? Boolean.TRUE : messageRequestInfo.getUnread();
      String linkMsgType = messageRequestInfo.getLinkMsgType() == null ? "" : messageRequestInfo.getLinkMsgType();
      String userIdStr = WfUtils.isEmpty(userId) ? RequestContext.get().getUserId() : String.valueOf(userId);
      Map<String, Object> filterParams = new HashMap(8);
      if (WfUtils.isNotEmpty(msgType)) {
         boolean isMsgTypeExist = false;
         DynamicObject[] msgTypes = BusinessDataServiceHelper.load("msg_type", "id, number", null);
         if (msgTypes != null) {
            for(DynamicObject typeObject : msgTypes) {
               if (typeObject.getString("number").equals(msgType)) {
                  isMsgTypeExist = true;
                  break;
               }
            }
         }

         if (!isMsgTypeExist) {
            logger.info("the params is error");
         }
      }

      filterParams.put("entityNumber", entityNumber);
      filterParams.put("tags", tag);
      filterParams.put("msgType", msgType);
      filterParams.put("title", title);
      filterParams.put("linkMsgType", linkMsgType);
      filterParams.put("unread", unread);
      if (ModelType.NoCodeFlow.name().equalsIgnoreCase(messageRequestInfo.getSource())) {
         filterParams.put("source", messageRequestInfo.getSource());
      }

      return this.getMessageByFilter(userIdStr, start, limit, filterParams);
   }

   /**
    * Sends `msgIds`, `userId` and `state` as JSON to subscribers of the read-status event.
    * Failures are rethrown so that `setReadState` rolls back the state change.
    */
   private void updateMessageReadStatusEvent(List<Object> msgIds, String state, Object userId) throws Exception {
      Map<String, Object> paramMap = new HashMap(2);
      paramMap.put("msgIds", msgIds);
      paramMap.put("userId", userId);
      paramMap.put("state", state);
      String paramJson = SerializationUtils.toJsonString(paramMap);

      try {
         EventServiceHelper.triggerEventSubscribe(MsgCenterEventEnum.UPDATE_MSG_RED_STATUS_EVT.getCode(), paramJson);
      } catch (Exception e) {
         logger.error("event of update message status occurred exception:" + e.getMessage());
         throw new Exception(e);
      }
   }

   /**
    * Same pattern for the delete event. Its failure makes both `deleteMessage` overloads roll back
    * the data deletion.
    */
   private void deleteMessageEvent(List<Object> msgIds, Long userId) throws Exception {
      Map<String, Object> paramMap = new HashMap(1);
      paramMap.put("msgIds", msgIds);
      paramMap.put("userId", userId);
      String paramJson = SerializationUtils.toJsonString(paramMap);

      try {
         EventServiceHelper.triggerEventSubscribe(MsgCenterEventEnum.DELETE_MSG_EVT.getCode(), paramJson);
      } catch (Exception e) {
         logger.error("event of delete message occurred exception:" + e.getMessage());
         throw new Exception(e);
      }
   }

   @Override
   public Map<String, Object> getMessageById(List<Long> messageIds) {
      Map<String, Object> ret = new HashMap(1);
      if (messageIds != null && !messageIds.isEmpty()) {
         Map<String, List<Long>> temp = MsgCenterAPIUtils.checkAndFilterMessageIds(messageIds);
         List<Long> errorIds = (List)temp.get("errorIds");
         List<Long> rightIds = (List)temp.get("rightIds");
         if (errorIds.size() == messageIds.size()) {
            ret.put(ResManager.loadKDString("参数错误，请检查。", "MessageCenterErrorCode_24", "bos-wf-message"), null);
            return ret;
         } else {
            List<MessageInfo> messageInfos = new ArrayList();
            DataSet dataSet = null;

            try {
               QFilter[] filters = null;
               // One id uses "=" and several use "in"; the receiver query below follows the same
               // rule.
               if (rightIds.size() == 1) {
                  filters = new QFilter[]{new QFilter("id", "=", rightIds.get(0))};
               } else {
                  filters = new QFilter[]{new QFilter("id", "in", rightIds)};
               }

               String selectFields = "id,title,content,sender,sendername,channels,config,type,contenturl,mobcontenturl,entitynumber,operation,bizdataid,tag,source,tplscene,toall,createdate";
               DynamicObject[] messages = BusinessDataServiceHelper.load("wf_msg_message", selectFields, filters);
               if (messages != null && messages.length > 0) {
                  for(DynamicObject message : messages) {
                     messageInfos.add(MessageOperateUtils.db2MessageInfoConverter(message));
                  }

                  if (!messageInfos.isEmpty()) {
                     Map<Long, List<Long>> messageReceiverMapping = new HashMap();
                     if (rightIds.size() == 1) {
                        filters = new QFilter[]{new QFilter("messageid", "=", rightIds.get(0))};
                     } else {
                        filters = new QFilter[]{new QFilter("messageid", "in", rightIds)};
                     }

                     dataSet = QueryServiceHelper.queryDataSet(this.createAlgoKey(), "wf_msg_receiver", "messageid,receiverid", filters, null);
                     // Groups receiver ids by message id. Messages without receiver rows keep the
                     // user ids set by the converter.
                     for(Row row : dataSet) {
                        Long messageId = row.getLong("messageid");
                        if (messageReceiverMapping.containsKey(messageId)) {
                           ((List)messageReceiverMapping.get(messageId)).add(row.getLong("receiverid"));
                        } else {
                           List<Long> userIds = new ArrayList();
                           userIds.add(row.getLong("receiverid"));
                           messageReceiverMapping.put(messageId, userIds);
                        }
                     }

                     for(MessageInfo messageInfo : messageInfos) {
                        List<Long> userIds = (List)messageReceiverMapping.get(messageInfo.getId());
                        if (userIds != null && !userIds.isEmpty()) {
                           messageInfo.setUserIds(userIds);
                        }
                     }
                  }
               }
            } catch (Exception e) {
               logger.info(String.format("getMessageById is error and message: %s", WfUtils.getExceptionStacktrace(e)));
            } finally {
               if (dataSet != null) {
                  dataSet.close();
               }

            }

            ret.put("messageInfos", messageInfos);
            return ret;
         }
      } else {
         ret.put(ResManager.loadKDString("参数错误，请检查。", "MessageCenterErrorCode_24", "bos-wf-message"), null);
         return ret;
      }
   }

   /**
    * Stores an authorization config on one fixed `msg_channel` record. The JSON must contain
    * `eid`, `accountId` and `secret`. An empty stored config is replaced, and a fixed agent id is
    * set with it. An existing config is replaced only when its `eid` matches the new one, ignoring
    * case. Parse and save failures are only logged.
    */
   public void updateWxqyPublicAuthorizeData(String config) {
      if (WfUtils.isEmpty(config)) {
         logger.info("updateWxqyPublicAuthorizeData error and config is null");
      } else {
         try {
            JSONObject data = JSONObject.parseObject(config);
            if (data.containsKey("eid") && data.containsKey("accountId") && data.containsKey("secret")) {
               DynamicObject channel = BusinessDataServiceHelper.loadSingle("msg_channel", "id, mobileappconfig, agentid", new QFilter[]{new QFilter("number", "=", "kingdee_sky")});
               if (channel != null) {
                  String mobileAppConfig = channel.getString("mobileappconfig");
                  if (WfUtils.isEmpty(mobileAppConfig)) {
                     channel.set("mobileappconfig", config);
                     channel.set("agentid", "11078");
                     SaveServiceHelper.save(new DynamicObject[]{channel});
                  } else {
                     JSONObject channelMobConfig = JSONObject.parseObject(mobileAppConfig);
                     String eid = channelMobConfig.getString("eid");
                     if (eid.equalsIgnoreCase(data.getString("eid"))) {
                        channel.set("mobileappconfig", config);
                        SaveServiceHelper.save(new DynamicObject[]{channel});
                     }
                  }
               }
            } else {
               logger.info("updateWxqyPublicAuthorizeData error and necessary is empty");
            }
         } catch (Exception e) {
            logger.info(String.format("updateWxqyPublicAuthorizeData error[%s]", WfUtils.getExceptionStacktrace(e)));
         }

      }
   }

   public Long getNoCodeFlowMessageCount(String userId, String readState) {
      Long count = 0L;
      // Counts receiver rows from the NoCodeFlow source for the user. For example, readState
      // "unread" adds a second placeholder, giving the parameters [userId, "unread"]. An empty
      // readState counts all rows, and no row leaves the count at 0.
      String sql = "select count(1) count from t_wf_msgreceiver a where a.fsource ='NoCodeFlow' and a.freceiverid = ? " + (WfUtils.isEmpty(readState) ? ";" : " and a.freadstate = ? ;");
      List<Object> params = new ArrayList();
      params.add(Long.valueOf(userId));
      if (WfUtils.isNotEmpty(readState)) {
         params.add(readState);
      }

      try (DataSet ds = DB.queryDataSet("wf_msgreceiver_queryCount", DBRoute.workflow, sql, params.toArray())) {
         Iterator<Row> iterator = ds.iterator();
         if (iterator.hasNext()) {
            count = iterator.next().getLong("count");
         }
      }

      return count;
   }

   public Map<String, Object> getEnableChannel() {
      // Maps the number of each enabled channel to its name. The enable flag is compared with the
      // char '1'.
      Map<String, Object> channels = new HashMap(10);
      DynamicObject[] objects = BusinessDataServiceHelper.load("msg_channel", "number,name", new QFilter[]{new QFilter("enable", "=", '1')});
      if (objects != null && objects.length > 0) {
         for(DynamicObject obj : objects) {
            channels.put(obj.getString("number"), obj.get("name"));
         }
      }

      return channels;
   }

   /**
    * Normalizes the message, then runs the non-batch check, which also accepts a message whose
    * only content source is a template. It returns the failing result, or null on success after
    * adding the SMS license flags.
    */
   private Map<String, Object> checkMessageInfoOldVersion(MessageInfo messageInfo, SendMessageContext messageContext) {
      this.wrapMessageInfo(messageInfo, messageContext);
      Map<String, Object> checkResult = this.checkMessageInfo(messageInfo, false);
      if (!(Boolean)checkResult.get("result")) {
         logger.info(String.format("sendMessageApi-checkNotOK, description:%s message:%s", checkResult.get("description"), messageInfo));
         return checkResult;
      } else {
         this.wrapSmsLicense(messageInfo);
         logger.info("sendMessageApi-start sendMessage");
         return null;
      }
   }

   /**
    * Each message is first normalized, which may assign it a generated id. It must then pass the
    * required-property check and the batch check. The batch check also needs a known sender and
    * entity in the context. Messages that pass get SMS license flags, and their ids are collected
    * after normalization.
    */
   private Map<String, Object> checkMessageInfoNewVersion(List<MessageInfo> messageInfos, SendMessageContext messageContext) {
      Map<String, Object> resultMap = new HashMap();
      String traceId = RequestContext.get().getTraceId();
      List<Long> messageIdsCheckPass = new ArrayList(messageInfos.size());
      List<MessageInfo> messageInfosCheckPass = new ArrayList(messageInfos.size());
      Map<MessageInfo, String> messageInfosNotPass = new HashMap(messageInfos.size());
      for(MessageInfo messageInfo : messageInfos) {
         this.wrapMessageInfo(messageInfo, messageContext);
         Map<String, Object> checkResult = this.checkMessageMustInputProperties(messageInfo);
         if (!(Boolean)checkResult.get("result")) {
            logger.info(String.format("sendMessagesApi-checkNotPass, traceId:[%s] description:[%s] message:%s", traceId, checkResult.get("description"), messageInfo));
            messageInfosNotPass.put(messageInfo, (String)checkResult.get("description"));
         } else {
            checkResult = this.checkBatchMessageInfo(messageInfo, messageContext);
            if (!(Boolean)checkResult.get("result")) {
               logger.info(String.format("sendMessagesApi-checkNotPass, traceId:[%s] description:[%s] message:%s", traceId, checkResult.get("description"), messageInfo));
               messageInfosNotPass.put(messageInfo, (String)checkResult.get("description"));
            } else {
               this.wrapSmsLicense(messageInfo);
               messageInfosCheckPass.add(messageInfo);
               messageIdsCheckPass.add(messageInfo.getId());
            }
         }
      }

      resultMap.put("messageIdsCheckPass", messageIdsCheckPass);
      resultMap.put("messageInfosCheckPass", messageInfosCheckPass);
      resultMap.put("messageInfosNotPass", messageInfosNotPass);
      return resultMap;
   }

   /**
    * Copies each map entry into a new `LocaleString` as language → text. Values must be Strings,
    * because of the cast, and a null property gives an empty `LocaleString`.
    */
   private LocaleString wrapLocalStringProperty(Object property) {
      LocaleString ls = new LocaleString();
      if (property != null) {
         Map<String, Object> tmap = (Map)property;
         for(Map.Entry<String, Object> entry : tmap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            ls.setItem(key, (String)value);
         }
      }

      return ls;
   }

   /**
    * Fills in derived fields in an order the later steps depend on. The type defaults to "message"
    * before it is used for the channel lookup. Channels are resolved before the `toAll` check
    * reads them. The source is set before it becomes `nestAppid`. The mobile URL is built before
    * `tplScene` may change the entity number it falls back to.
    */
   private void wrapMessageInfo(MessageInfo message, SendMessageContext messageContext) {
      if (message.getMessageContent() != null && message.getMessageContent() instanceof OrmLocaleValue) {
         message.setMessageContent(this.wrapLocalStringProperty(message.getMessageContent()));
         logger.info("sendMessagesApi-messageContent is OrmLocaleValue");
      }

      if (message.getMessageTitle() != null && message.getMessageTitle() instanceof OrmLocaleValue) {
         message.setMessageTitle(this.wrapLocalStringProperty(message.getMessageTitle()));
         logger.info("sendMessagesApi-messageTitle is OrmLocaleValue");
      }

      if (message.getMessageSenderName() != null && message.getMessageSenderName() instanceof OrmLocaleValue) {
         message.setMessageSenderName(this.wrapLocalStringProperty(message.getMessageSenderName()));
         logger.info("sendMessagesApi-messageSenderName is OrmLocaleValue");
      }

      if (message.getMessageTag() != null && message.getMessageTag() instanceof OrmLocaleValue) {
         message.setMessageTag(this.wrapLocalStringProperty(message.getMessageTag()));
         logger.info("sendMessagesApi-messageTag is OrmLocaleValue");
      }

      if (WfUtils.isEmpty(message.getMessageContent()) && WfUtils.isNotEmpty(message.getContent())) {
         message.setMessageContent(WfMultiLangUtils.getMultiLangValue(message.getContent()));
      }

      if (WfUtils.isEmpty(message.getMessageTitle()) && WfUtils.isNotEmpty(message.getTitle())) {
         message.setMessageTitle(WfMultiLangUtils.getMultiLangValue(message.getTitle()));
      }

      if (WfUtils.isEmpty(message.getType())) {
         message.setType("message");
      }

      String channelData;
      // An explicit notify type only has blank entries trimmed out. Otherwise the channels
      // configured for the message type in the send context are used, and an unknown type gives no
      // channels.
      if (WfUtils.isEmpty(message.getNotifyType())) {
         Map<String, Map> typeMapping = messageContext.getTypeMapping();
         Map<String, Object> channelsCache = typeMapping.get(message.getType());
         if (channelsCache != null) {
            channelData = this.wrapChannels((String)channelsCache.get("channels"));
         } else {
            channelData = "";
         }
      } else {
         channelData = this.wrapChannels(message.getNotifyType());
      }

      message.setNotifyType(channelData);
      // sending to all is only kept for notice/activity messages on the system notice channel without explicit receivers
      if (message.isToAll() && (message.getUserIds() != null && !message.getUserIds().isEmpty() || !"notice".equalsIgnoreCase(message.getType()) && !"activity".equalsIgnoreCase(message.getType()) || !"sysnotice".equalsIgnoreCase(message.getNotifyType()))) {
         message.setToAll(Boolean.FALSE);
      }

      if (WfUtils.isEmpty(message.getSource()) && WfUtils.isNotEmpty(message.getEntityNumber())) {
         Map<String, MainEntityType> entityMapping = messageContext.getEntityMapping();
         MainEntityType mainEntityType = entityMapping.get(message.getEntityNumber());
         if (mainEntityType != null) {
            message.setSource(mainEntityType.getBizAppNumber());
         }
      }

      if (WfUtils.isEmpty(message.getNestEntityNumber()) && WfUtils.isNotEmpty(message.getEntityNumber())) {
         message.setNestEntityNumber(message.getEntityNumber());
      }

      if (WfUtils.isEmpty(message.getNestBillId()) && WfUtils.isNotEmpty(message.getBizDataId())) {
         message.setNestBillId(message.getBizDataId());
      }

      if (WfUtils.isEmpty(message.getNestAppid()) && WfUtils.isNotEmpty(message.getSource())) {
         message.setNestAppid(message.getSource());
      }

      // A generated id is needed here because it becomes the message-center copy's channel id in
      // `clone` and the value reported in `successMsgIds`.
      if (WfUtils.isEmpty(message.getId())) {
         message.setId(DBServiceHelper.genGlobalLongId());
      }

      channelData = this.buildMsgCommonUrl(message);
      if (WfUtils.isNotEmpty(channelData)) {
         message.setMobContentUrl(channelData);
      }

      // When more than one scene check matches, the later assignment decides the entity number.
      if (WfUtils.isNotEmpty(message.getTplScene())) {
         String scene = message.getTplScene();
         if (MessageTypeEnum.isTaskMessageType(scene)) {
            message.setEntityNumber("wf_task");
         }

         if (MessageTypeEnum.isExecutionMessageType(scene)) {
            message.setEntityNumber("wf_hiprocinst");
         }

         if (MessageTypeEnum.isHisTaskMessageType(scene)) {
            message.setEntityNumber("wf_hitaskinst");
         }
      }

   }

   /**
    * Trims each entry and drops blank ones. For example, " a , ,b " becomes "a,b". A blank or null
    * input gives "".
    */
   private String wrapChannels(String channels) {
      StringBuilder channelData = new StringBuilder();
      if (StringUtils.isBlank(channels)) {
         return "";
      } else {
         String[] cs = channels.split(",");

         for(int i = 0; i < cs.length; ++i) {
            if (StringUtils.isNotBlank(cs[i].trim())) {
               if (i == cs.length - 1) {
                  channelData.append(cs[i].trim());
               } else {
                  channelData.append(cs[i].trim()).append(",");
               }
            }
         }

         return channelData.toString();
      }
   }

   /**
    * A sender id must appear in the send context's sender mapping, and an entity number in its
    * entity mapping. The common checks then run in batch mode, which has no template fallback.
    */
   private Map<String, Object> checkBatchMessageInfo(MessageInfo message, SendMessageContext messageContext) {
      Map senderMapping;
      if (WfUtils.isNotEmpty(message.getSenderId())) {
         senderMapping = messageContext.getSenderMapping();
         if (senderMapping == null || !senderMapping.containsKey(message.getSenderId())) {
            return MessageUtils.wrapResult(Boolean.FALSE, "MessageCenterServiceImpl--senderId is unable in system", null);
         }
      }

      if (WfUtils.isNotEmpty(message.getEntityNumber())) {
         senderMapping = messageContext.getEntityMapping();
         if (senderMapping == null || !senderMapping.containsKey(message.getEntityNumber())) {
            return MessageUtils.wrapResult(Boolean.FALSE, String.format("MessageCenterServiceImpl-- %s isnot exist", message.getEntityNumber()), null);
         }
      }

      return this.checkMessageInfo(message, true);
   }

   /**
    * True when the named template exists, or, for messages tied to an entity and bill id, when a
    * message-center template matches the type, scene and entity. The scene falls back to `bizType`
    * when `tplScene` is null.
    */
   private boolean isFindMCenterTemplate(MessageInfo message) {
      String type;
      String channel;
      if (WfUtils.isNotEmpty(message.getTemplateNumber())) {
         Map<String, Object> messageTpls = MessageUtils.getMessageTemplateLocalByNumber(message.getTemplateNumber());
         if (!messageTpls.isEmpty()) {
            return true;
         }
      }

      if (WfUtils.isNotEmpty(message.getEntityNumber()) && WfUtils.isNotEmpty(message.getBizDataId())) {
         String scene = message.getTplScene() != null ? message.getTplScene() : message.getBizType();
         type = message.getType();
         channel = MessageChannels.MC.getNumber();
         String entityNumber = message.getEntityNumber();
         Map<String, Object> messageTpls = MessageUtils.getMessageTemplateInfo(null, type, channel, scene, entityNumber);
         if (!messageTpls.isEmpty()) {
            return true;
         }
      }

      return false;
   }

   /**
    * Requires receivers, meaning user ids, `toAll`, or a phone or email param; `params` must not
    * be null here. It also requires content, and when content is missing it copies the title into
    * the content. Without any title, only the single-send path may rely on a template. Content
    * size and attachment limits are checked last.
    */
   private Map<String, Object> checkMessageInfo(MessageInfo message, boolean isBatchApi) {
      List<Long> userIds = message.getUserIds();
      if (userIds == null || userIds.isEmpty()) {
         boolean toAll = message.isToAll();
         Map<String, Object> param = message.getParams();
         Object phone = param.get("phone");
         Object email = param.get("email");
         if (!toAll && StringUtils.isBlank(phone) && StringUtils.isBlank(email)) {
            return MessageUtils.wrapResult(Boolean.FALSE, "sendMessageApiUserId is null", null);
         }
      }

      ILocaleString messageContent = message.getMessageContent();
      String content = message.getContent();
      if (WfUtils.isEmpty(messageContent) && WfUtils.isEmpty(content)) {
         ILocaleString messageTitle = message.getMessageTitle();
         String title = message.getTitle();
         if (!WfUtils.isEmpty(messageTitle) || !WfUtils.isEmpty(title)) {
            message.setMessageContent(messageTitle);
            message.setContent(title);
         } else if (isBatchApi || !this.isFindMCenterTemplate(message)) {
            return MessageUtils.wrapResult(Boolean.FALSE, "sendMessageApiContent is null", null);
         }
      }

      if (MessageUtils.isMessageContentBeyondLimit(message.getMessageContent())) {
         return MessageUtils.wrapResult(Boolean.FALSE, "MessageCenterServiceImpl--content size beyond limit", null);
      } else {
         MessageAttachment attachment = message.getAttachment();
         if (attachment != null) {
            List<byte[]> attachments = attachment.getAttachments();
            List<String> attachmentNames = attachment.getAttachmentNames();
            // Attachments and their names are parallel lists, so both must exist and have the same
            // length before the size limit is checked.
            if (attachments == null || attachmentNames == null || attachments.size() != attachmentNames.size()) {
               return MessageUtils.wrapResult(Boolean.FALSE, "MessageCenterServiceImpl--the parameter of attachment is error. collection is null or size not equal", null);
            }

            if (MessageUtils.isAttachmentBeyondLimit(attachments)) {
               return MessageUtils.wrapResult(Boolean.FALSE, "MessageCenterServiceImpl--attachment size beyond limit", null);
            }
         }

         return MessageUtils.wrapResult(Boolean.TRUE, "success", null);
      }
   }

   /**
    * Applies only when the channel list contains "sms" as a substring. Both flags receive the same
    * license result, and a caller-supplied `iscl` is left untouched.
    */
   private void wrapSmsLicense(MessageInfo messageInfo) {
      String msgChannels = messageInfo.getNotifyType();
      if (msgChannels != null && msgChannels.contains("sms")) {
         Map<String, Object> params = messageInfo.getParams();
         if (params != null && params.get("iscl") == null) {
            boolean isCheckLicense = SMSLicenseWhilteUtils.judgeLicense();
            params.put("iscl", isCheckLicense);
            params.put("isSmsVerificationCode", isCheckLicense);
            messageInfo.setParams(params);
         }

      }
   }

   /**
    * Collects every missing field instead of stopping at the first. For example, a message missing
    * its tag and sender gives " tag | senderId or messageSenderName |", and the last character is
    * cut before the result is formatted. It checks the locale content and title, which
    * `wrapMessageInfo` has already filled from the plain strings.
    */
   private Map<String, Object> checkMessageMustInputProperties(MessageInfo message) {
      StringBuilder property = new StringBuilder();
      List<Long> userIds = message.getUserIds();
      if (userIds == null || userIds.isEmpty()) {
         Map<String, Object> param = message.getParams();
         if (!message.isToAll() && StringUtils.isBlank(param.get("phone")) && StringUtils.isBlank(param.get("email"))) {
            property.append(" userIds").append(" |");
         }
      }

      if (WfUtils.isEmpty(message.getMessageContent())) {
         property.append(" messagecontent").append(" |");
      }

      if (WfUtils.isEmpty(message.getMessageTitle())) {
         property.append(" messagetitle").append(" |");
      }

      if (WfUtils.isEmpty(message.getTag())) {
         property.append(" tag").append(" |");
      }

      if (WfUtils.isEmpty(message.getSenderId()) && WfUtils.isEmpty(message.getMessageSenderName())) {
         property.append(" senderId or messageSenderName").append(" |");
      }

      // Needs an entity number or a source. An entity number also needs a business data id; the
      // nest fields below follow the same rule.
      if (!WfUtils.isEmpty(message.getEntityNumber()) || !WfUtils.isEmpty(message.getSource())) {
         if (WfUtils.isNotEmpty(message.getEntityNumber()) && WfUtils.isEmpty(message.getBizDataId())) {
            property.append(" bizDataId").append(" |");
         }
      } else {
         property.append(" entitynumber and source").append(" |");
      }

      if (!WfUtils.isEmpty(message.getNestEntityNumber()) || !WfUtils.isEmpty(message.getNestAppid())) {
         if (WfUtils.isNotEmpty(message.getNestEntityNumber()) && WfUtils.isEmpty(message.getNestBillId())) {
            property.append(" nestBillId").append(" |");
         }
      } else {
         property.append(" nestEntityNumber and nestAppId").append(" |");
      }

      String properties = property.toString();
      if (WfUtils.isNotEmpty(properties)) {
         return MessageUtils.wrapResult(Boolean.FALSE, String.format("messageInfo[%s] property is empty", properties.substring(0, properties.length() - 1)), null);
      } else {
         return MessageUtils.wrapResult(Boolean.TRUE, "success", null);
      }
   }

   /**
    * Makes one copy per configured channel and always one message-center copy. For example, notify
    * type "sms,email" on a "message" type gives sms, email and message-center copies. `sysnotice`
    * is dropped for types other than notice and activity. A blank channel list gives only the
    * message-center copy.
    */
   private List<MessageInfo> splitMessageInfo(MessageInfo messageInfo, SendMessageContext messageContext) {
      List<MessageInfo> messageList = new ArrayList();
      String messageChannel = messageInfo.getNotifyType();
      if (messageChannel != null && !MessageUtils.isEmpty(messageChannel.trim())) {
         String channels = messageChannel.trim();
         String[] cs = channels.split(",");
         boolean hasMCenterChannel = false;
         for(String c : cs) {
            String channelTrim = c.trim();
            if (!MessageUtils.isEmpty(channelTrim)) {
               // Compares the untrimmed entry; `wrapMessageInfo` has already trimmed the channel
               // list.
               if (c.equalsIgnoreCase(MessageChannels.MC.getNumber())) {
                  hasMCenterChannel = true;
                  messageList.add(this.clone(messageInfo, MessageChannels.MC.getNumber(), null));
               } else if (c.equalsIgnoreCase("sysnotice") && !"notice".equals(messageInfo.getType()) && !"activity".equals(messageInfo.getType())) {
                  logger.info(String.format("sendMessage-wrapChannelMessage-不允许除公告之外的消息类型使用 系统公告渠道:%s", messageChannel));
               } else {
                  messageList.add(this.clone(messageInfo, c, messageContext));
               }
            }
         }

         // the message center copy is always sent
         if (!hasMCenterChannel) {
            messageList.add(this.clone(messageInfo, MessageChannels.MC.getNumber(), null));
         }

         return messageList;
      } else {
         messageList.add(this.clone(messageInfo, MessageChannels.MC.getNumber(), null));
         return messageList;
      }
   }

   /**
    * Gives each copy its own user-id list and params map, so changes made for one channel do not
    * reach the source message or other copies. Attachments are kept only for email channels. The
    * message-center copy reuses the message id and records the original notify type, and every
    * other channel gets a new global id.
    */
   private MessageInfo clone(MessageInfo mcMessage, String channelNumber, SendMessageContext messageContext) {
      MessageInfo channelMessage = mcMessage.copy();
      List<Long> userIds = new ArrayList();
      if (mcMessage.getUserIds() != null) {
         userIds.addAll(mcMessage.getUserIds());
      }

      channelMessage.setUserIds(userIds);
      Map<String, Object> params = new HashMap();
      if (mcMessage.getParams() != null) {
         params.putAll(mcMessage.getParams());
      }

      channelMessage.setParams(params);
      channelMessage.setNotifyType(channelNumber);
      if (!MessageChannelUtils.isEmailChannel(channelNumber, messageContext)) {
         channelMessage.setAttachment(null);
      }

      Long channelMsgId = DBServiceHelper.genGlobalLongId();
      if (MessageChannels.MC.getNumber().equals(channelNumber)) {
         channelMsgId = mcMessage.getId();
         channelMessage.putParam("originalNotifyType", mcMessage.getNotifyType());
      }

      channelMessage.setChannelMsgId(channelMsgId);
      return channelMessage;
   }

   /**
    * Validates the requested list fields first. It then defaults the limit to 20 and the user to
    * the request user, turns an optional filter scheme into SQL, maps the sort fields, resolves
    * the type number, and returns the selected fields through `getDataResult`. An unknown type
    * number returns the empty validation map.
    */
   public Map<String, Object> getMessageDatas(String messageType, MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = this.checkQueryFields("message", messageCenterParams);
      if (returnData != null && returnData.size() > 0) {
         return returnData;
      } else {
         if (messageCenterParams.getLimit() == 0) {
            messageCenterParams.setLimit(20);
         }

         if (WfUtils.isEmpty(messageCenterParams.getUserId())) {
            messageCenterParams.setUserId(RequestContext.get().getCurrUserId());
         }

         StringBuilder sql = new StringBuilder();
         Map<String, String> fieldMap = getFieldMappingRelationship();
         if (WfUtils.isNotEmpty(messageCenterParams.getScheme())) {
            FilterScheme scheme = FilterServiceHelper.getFilterSchemeById(messageCenterParams.getScheme());
            if (scheme != null) {
               QFilter filterScheme = FilterServiceHelper.getQFilterByFilterScheme(scheme, scheme.getFormId(), null);
               if (filterScheme != null) {
                  String schemeSql = this.parseScheme(fieldMap, filterScheme);
                  if (!WfUtils.isEmpty(schemeSql)) {
                     sql.append(schemeSql);
                  }
               }
            }
         }

         List<Object> sqlParams = new ArrayList();
         String orderSql = null;
         if (messageCenterParams.getOrderByFields() != null && messageCenterParams.getOrderByFields().size() > 0) {
            orderSql = this.parseSortFields(fieldMap, messageCenterParams.getOrderByFields());
         }

         DynamicObject[] typeObjects = BusinessDataServiceHelper.load("msg_type", "id,name", new QFilter[]{new QFilter("number", "=", messageType)});
         if (typeObjects != null && typeObjects.length != 0) {
            Long msgType = typeObjects[0].getLong("id");
            String readstate = null;
            // without a read state condition in the scheme only unread messages are queried
            if (sql.indexOf("readstate") == -1) {
               readstate = "unread";
            }

            Map<String, Map<String, List<Object>>> filterSqlMap = new HashMap();
            Map<String, List<Object>> sqlMap = new HashMap();
            filterSqlMap.put("sqlFilters", sqlMap);
            // The scheme fragment carries its values inline from `QFilter.toString()`, so the
            // parameter list stays empty.
            sqlMap.put(sql.toString(), sqlParams);
            DynamicObjectCollection data = this.getMessageDataByType(messageCenterParams.getStart(), messageCenterParams.getLimit(), String.valueOf(messageCenterParams.getUserId()), msgType, readstate, filterSqlMap, orderSql);
            return this.getDataResult(data, messageCenterParams.getListFields());
         } else {
            return returnData;
         }
      }
   }

   /**
    * Count counterpart of `getMessageDatas`. It skips the list-field check and the limit default,
    * and returns 0 when the query type is invalid or the type number is unknown.
    */
   public Long getMessageDatasCount(String messageType, MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = this.checkQueryparamsByCount("message", messageCenterParams);
      if (returnData != null && returnData.size() > 0) {
         return 0L;
      } else {
         if (WfUtils.isEmpty(messageCenterParams.getUserId())) {
            messageCenterParams.setUserId(RequestContext.get().getCurrUserId());
         }

         StringBuilder sql = new StringBuilder();
         Map<String, String> fieldMap = getFieldMappingRelationship();
         if (WfUtils.isNotEmpty(messageCenterParams.getScheme())) {
            FilterScheme scheme = FilterServiceHelper.getFilterSchemeById(messageCenterParams.getScheme());
            if (scheme != null) {
               QFilter filterScheme = FilterServiceHelper.getQFilterByFilterScheme(scheme, scheme.getFormId(), null);
               if (filterScheme != null) {
                  String schemeSql = this.parseScheme(fieldMap, filterScheme);
                  if (!WfUtils.isEmpty(schemeSql)) {
                     sql.append(schemeSql);
                  }
               }
            }
         }

         List<Object> sqlParams = new ArrayList();
         DynamicObject[] typeObjects = BusinessDataServiceHelper.load("msg_type", "id,name", new QFilter[]{new QFilter("number", "=", messageType)});
         if (typeObjects != null && typeObjects.length != 0) {
            Long msgType = typeObjects[0].getLong("id");
            String readstate = null;
            if (sql.indexOf("readstate") == -1) {
               readstate = "unread";
            }

            Map<String, Map<String, List<Object>>> filterSqlMap = new HashMap();
            Map<String, List<Object>> sqlMap = new HashMap();
            filterSqlMap.put("sqlFilters", sqlMap);
            sqlMap.put(sql.toString(), sqlParams);
            return this.getMessageDataCountByType(String.valueOf(messageCenterParams.getUserId()), msgType, readstate, filterSqlMap);
         } else {
            return 0L;
         }
      }
   }

   /**
    * Maps list field keys to columns under alias a (message) and alias c (receiver), as used in
    * this class's SQL. Keys without a mapping stay as they are in scheme SQL, and
    * `parseSortFields` drops them.
    */
   private static Map<String, String> getFieldMappingRelationship() {
      Map<String, String> fieldMapping = new HashMap();
      fieldMapping.put("id", "a.fid");
      fieldMapping.put("sendername", "a.fsendername");
      fieldMapping.put("title", "a.ftitle");
      fieldMapping.put("tag", "a.ftag");
      fieldMapping.put("readstate", "c.freadstate");
      fieldMapping.put("createdate", "c.fcreatedate");
      fieldMapping.put("content_summary", "a.fcontent_summary");
      fieldMapping.put("operation", "a.foperation");
      return fieldMapping;
   }

   /**
    * Splits the filter into flat conditions, renames mapped properties, and joins each with " and
    * ". For example, a condition on "title" is written against `a.ftitle`. The result starts with
    * a space so it can be appended after another condition.
    */
   private String parseScheme(Map<String, String> fieldMap, QFilter filter) {
      QFilter[] schemes = filter.recombine();
      StringBuilder sql = new StringBuilder();
      sql.append(" ");

      for(int i = 0; i < schemes.length; ++i) {
         String newName = fieldMap.get(schemes[i].getProperty());
         if (WfUtils.isNotEmpty(newName)) {
            schemes[i].__setProperty(newName);
         }

         sql.append(" and ").append(schemes[i].toString());
      }

      return sql.toString();
   }

   /**
    * Builds an ORDER BY list from mapped fields only, and any direction other than asc or desc
    * becomes empty. For example, {title: desc, readstate: asc} gives " a.ftitle desc, c.freadstate
    * asc". The comma is decided by counting down from the number of entries, so unmapped fields
    * still count.
    */
   private String parseSortFields(Map<String, String> fieldMapping, Map<String, String> sortFields) {
      StringBuilder str = new StringBuilder();
      int size = sortFields.size();
      for(Map.Entry<String, String> entry : sortFields.entrySet()) {
         String oldName = entry.getKey();
         if (fieldMapping.containsKey(oldName)) {
            String replaceRe = oldName.replace(oldName, (CharSequence)fieldMapping.get(oldName));
            // only a plain sort direction may reach the SQL text
            String direction = entry.getValue() == null ? "" : entry.getValue().trim();
            if (!"asc".equalsIgnoreCase(direction) && !"desc".equalsIgnoreCase(direction)) {
               direction = "";
            }

            str.append(" ").append(replaceRe).append(" ").append(direction);
            if (size-- > 1) {
               str.append(",");
            }
         }
      }

      // fields outside the mapping after the last mapped one leave its comma behind
      return str.toString().endsWith(",") ? str.substring(0, str.length() - 1) : str.toString();
   }

   /**
    * Returns `data` as a list of maps holding only the requested fields, or null when there are no
    * rows. A `readstate` field also adds `readstatedesc`, and its value must be a String.
    */
   private Map<String, Object> getDataResult(DynamicObjectCollection dynamicObjects, List<String> listFields) {
      Map<String, Object> result = new HashMap();
      if (dynamicObjects != null && dynamicObjects.size() != 0) {
         List<Map<String, Object>> res = new ArrayList();
         for(DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> tmp = new HashMap(listFields.size() + 1);
            for(String fieldName : listFields) {
               Object value = dynamicObject.get(fieldName);
               tmp.put(fieldName, value);
               if (fieldName.equals("readstate")) {
                  tmp.put("readstatedesc", this.getReadStateDesc(value == null ? "" : (String)value));
               }
            }

            res.add(tmp);
         }

         result.put("data", res);
         return result;
      } else {
         result.put("data", null);
         return result;
      }
   }

   /**
    * Returns localized text for "read" and "unread", and null for any other state, including "".
    */
   private String getReadStateDesc(String readState) {
      switch(readState) {
      case "read":
         return ResManager.loadKDString("已读", "MessageCenterServiceImpl_12", "bos-wf-message");
      case "unread":
         return ResManager.loadKDString("未读", "MessageCenterServiceImpl_13", "bos-wf-message");
      default:
         return null;
      }
   }

   /**
    * Every task list query follows this pattern: validate the list fields for the query type, then
    * let the task service load the data.
    */
   public Map<String, Object> getToHandleTasks(MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = this.checkQueryFields("toHandle", messageCenterParams);
      if (returnData != null && returnData.size() > 0) {
         return returnData;
      } else {
         return this.getTaskService().getMessageCenterDatas("toHandle", messageCenterParams);
      }
   }

   /**
    * The caller chooses the query type; only the transfer keys known to `getTaskAndMessageFields`
    * pass validation.
    */
   public Map<String, Object> getTransferTasks(String taskType, MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = this.checkQueryFields(taskType, messageCenterParams);
      if (returnData != null && returnData.size() > 0) {
         return returnData;
      } else {
         return this.getTaskService().getMessageCenterDatas(taskType, messageCenterParams);
      }
   }

   /**
    * Same pattern as `getTransferTasks`, for the delegate query types.
    */
   public Map<String, Object> getDelegateTasks(String taskType, MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = this.checkQueryFields(taskType, messageCenterParams);
      if (returnData != null && returnData.size() > 0) {
         return returnData;
      } else {
         return this.getTaskService().getMessageCenterDatas(taskType, messageCenterParams);
      }
   }

   public Map<String, Object> getHandledTasks(MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = this.checkQueryFields("handled", messageCenterParams);
      if (returnData != null && returnData.size() > 0) {
         return returnData;
      } else {
         return this.getTaskService().getMessageCenterDatas("handled", messageCenterParams);
      }
   }

   public Map<String, Object> getToApplyProcess(MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = this.checkQueryFields("toApply", messageCenterParams);
      if (returnData != null && returnData.size() > 0) {
         return returnData;
      } else {
         return this.getTaskService().getMessageCenterDatas("toApply", messageCenterParams);
      }
   }

   public Map<String, Object> getApplyedProcess(MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = this.checkQueryFields("applyed", messageCenterParams);
      if (returnData != null && returnData.size() > 0) {
         return returnData;
      } else {
         return this.getTaskService().getMessageCenterDatas("applyed", messageCenterParams);
      }
   }

   /**
    * The count queries validate only the params and the query type, and report 0 when validation
    * fails.
    */
   public Long getToHandleTaskCount(MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = this.checkQueryparamsByCount("toHandle", messageCenterParams);
      if (returnData != null && returnData.size() > 0) {
         return 0L;
      } else {
         return this.getTaskService().getMessageCenterDataCount("toHandle", messageCenterParams);
      }
   }

   public Long getTransferTaskCount(String taskType, MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = this.checkQueryparamsByCount(taskType, messageCenterParams);
      if (returnData != null && returnData.size() > 0) {
         return 0L;
      } else {
         return this.getTaskService().getMessageCenterDataCount(taskType, messageCenterParams);
      }
   }

   public Long getDelegateTaskCount(String taskType, MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = this.checkQueryparamsByCount(taskType, messageCenterParams);
      if (returnData != null && returnData.size() > 0) {
         return 0L;
      } else {
         return this.getTaskService().getMessageCenterDataCount(taskType, messageCenterParams);
      }
   }

   public Long getHandledTaskCount(MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = this.checkQueryparamsByCount("handled", messageCenterParams);
      if (returnData != null && returnData.size() > 0) {
         return 0L;
      } else {
         return this.getTaskService().getMessageCenterDataCount("handled", messageCenterParams);
      }
   }

   public Long getToApplyProcessCount(MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = this.checkQueryparamsByCount("toApply", messageCenterParams);
      if (returnData != null && returnData.size() > 0) {
         return 0L;
      } else {
         return this.getTaskService().getMessageCenterDataCount("toApply", messageCenterParams);
      }
   }

   public Long getApplyedProcessCount(MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = this.checkQueryparamsByCount("applyed", messageCenterParams);
      if (returnData != null && returnData.size() > 0) {
         return 0L;
      } else {
         return this.getTaskService().getMessageCenterDataCount("applyed", messageCenterParams);
      }
   }

   /**
    * An empty map means the check passed. Otherwise the map holds a localized `message` key,
    * either for null params or an empty type, or for a type with no known fields.
    */
   private Map<String, Object> checkQueryparamsByCount(String queryType, MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = new HashMap();
      String msg = "";
      if (messageCenterParams != null && !WfUtils.isEmpty(queryType)) {
         List<Map<String, String>> currentFields = this.getTaskAndMessageFields(queryType);
         if (currentFields != null && currentFields.size() != 0) {
            return returnData;
         } else {
            msg = ResManager.loadKDString("传入的查询类型不存在，请检查。", "MessageCenterServiceImpl_15", "bos-wf-message");
            returnData.put("message", msg);
            return returnData;
         }
      } else {
         msg = ResManager.loadKDString("必传参数为空，请检查。", "MessageCenterServiceImpl_14", "bos-wf-message");
         returnData.put("message", msg);
         return returnData;
      }
   }

   /**
    * The check passes only when every requested list field is a known `fieldKey` for the query
    * type. For example, requesting unknown fields x and y yields a message listing "x、y、". Null
    * params or an empty field list fail before the type is checked.
    */
   private Map<String, Object> checkQueryFields(String queryType, MessageCenterParams messageCenterParams) {
      Map<String, Object> returnData = new HashMap();
      String msg = "";
      if (messageCenterParams != null && !CollectionUtils.isEmpty(messageCenterParams.getListFields())) {
         List<Map<String, String>> currentFields = this.getTaskAndMessageFields(queryType);
         if (currentFields != null && currentFields.size() != 0) {
            List<String> currentFieldList = new ArrayList(currentFields.size());
            for(Map<String, String> map : currentFields) {
               currentFieldList.add(map.get("fieldKey"));
            }

            StringBuilder message = new StringBuilder();
            for(String field : messageCenterParams.getListFields()) {
               if (!currentFieldList.contains(field)) {
                  message.append(field).append("、");
               }
            }

            if (message.length() > 0) {
               msg = String.format(ResManager.loadKDString("当前查询字段存在不是列表字段：%s", "MessageCenterServiceImpl_16", "bos-wf-message"), message.toString());
               returnData.put("message", msg);
               return returnData;
            } else {
               return returnData;
            }
         } else {
            msg = ResManager.loadKDString("传入的查询类型不存在，请检查。", "MessageCenterServiceImpl_15", "bos-wf-message");
            returnData.put("message", msg);
            return returnData;
         }
      } else {
         msg = ResManager.loadKDString("必传参数为空，请检查。", "MessageCenterServiceImpl_14", "bos-wf-message");
         returnData.put("message", msg);
         return returnData;
      }
   }

   /**
    * Each field definition is a String array with the display name at index 0 and the key at index
    * 1. All five message type numbers share one field list, and an unknown form id returns null.
    */
   public List<Map<String, String>> getTaskAndMessageFields(String formId) {
      Object fields;
      switch(formId) {
      case "toHandle":
         fields = DynamicFieldsService.create().getToHandleTaskListFields(null);
         break;
      case "transferToHandle":
         fields = DynamicFieldsService.create().getToHandleTaskListFields("transfer");
         break;
      case "transferHandled":
         fields = DynamicFieldsService.create().getHandleTaskListFields("transfer");
         break;
      case "delegateToHandle":
         fields = DynamicFieldsService.create().getToHandleTaskListFields("delegate");
         break;
      case "delegateHandled":
         fields = DynamicFieldsService.create().getHandleTaskListFields("delegate");
         break;
      case "handled":
         fields = DynamicFieldsService.create().getHandleTaskListFields(null);
         break;
      case "toApply":
         fields = DynamicFieldsService.create().getExecutionListFields();
         break;
      case "applyed":
         fields = DynamicFieldsService.create().getHistoricProcessInstanceListFields();
         break;
      case "message":
      case "activity":
      case "alarm":
      case "notice":
      case "warning":
         fields = DynamicFieldsService.create().getMessageListFields();
         break;
      default:
         return null;
      }

      if (fields == null) {
         return null;
      } else {
         List<Map<String, String>> fieldList = new ArrayList(((List)fields).size());
         Iterator fieldIterator = ((List)fields).iterator();

         while(fieldIterator.hasNext()) {
            String[] arr = (String[])fieldIterator.next();
            Map<String, String> map = new HashMap(2);
            map.put("fieldName", arr[0]);
            map.put("fieldKey", arr[1]);
            fieldList.add(map);
         }

         return fieldList;
      }
   }

   /**
    * Delegates to `DynamicFieldsService` for the task and message menu entries.
    */
   public List<Map<String, Object>> getTaskAndMessageCategory() {
      return DynamicFieldsService.create().getTaskAndMessageMenu();
   }

   /**
    * Delegates to `DynamicFieldsService` for the list filter schemes of the given form.
    */
   public List<Map<String, Object>> getUserFilterSchemes(String formId) {
      return DynamicFieldsService.create().getListFilterScheme(formId);
   }
}
