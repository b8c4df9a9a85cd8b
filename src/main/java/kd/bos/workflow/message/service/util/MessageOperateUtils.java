/*
 * Persists, reads, marks and deletes message-center messages across the message table
 * wf_msg_message and the per-user receiver table wf_msg_receiver. Saving writes one message row in
 * a new transaction, then fans it out in pages of 500 into receiver rows that copy the message's
 * header fields, updating the quantity summary for each page. Reading builds SQL either over the
 * receiver table alone or joined with the message table, chosen by a configuration switch, with
 * parameter lists whose order mirrors the placeholders. Deleting copies message and receiver rows
 * into history entities before removing them, and the archived receiver rows drive the
 * quantity-summary update. It also totals SMS usage across the tenant's accounts and turns a
 * stored message row back into a MessageInfo.
 */
package kd.bos.workflow.message.service.util;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.service.utils.FailMessageUtil;
import kd.bos.message.utils.MessageAttachmentUtils;
import kd.bos.message.utils.MessageUtils;
import kd.bos.message.utils.personalSetting.MessageBussinessInfo;
import kd.bos.message.utils.personalSetting.MessageBussinessPublishUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.WfMultiLangUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.MessageServiceUtil;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryServcie;
import kd.bos.workflow.engine.msg.quantitysum.MessageQuantitySummaryUtils;
import kd.bos.workflow.engine.msg.quantitysum.QuantitySummaryInfo;
import kd.bos.workflow.exception.WFErrorCode;
import kd.bos.workflow.message.api.SmsUsingQuantities;
import kd.bos.workflow.service.impl.ServiceFactory;
import kd.bos.workflow.service.impl.WorkflowServiceImpl;

import org.jsoup.Jsoup;

/**
 * 定义消息中心操作工具类
 *
 */
public class MessageOperateUtils {

	private static Log logger = LogFactory.getLog(MessageOperateUtils.class);
	
	private static final String MSGMESSAGEENTITY = "wf_msg_message"; // 消息表
	private static final String MSGRECEIVERENTITY = "wf_msg_receiver";//消息接收表
	
	private static final String ID = "id";
	private static final String TITLE = "title";// 消息标题 多语言展示
	private static final String CONTENT = "content"; //消息内容
	private static final String CONTENTSUMMARY = "content_summary"; //消息内容(接收表)
	private static final String CREATEDATE = "createdate"; //创建时间
	private static final String MODIFYDATE = "modifydate"; // 修改时间
	private static final String READTIME = "readtime";//接收表阅读时间
	private static final String READSTATE = "readstate";//接收表阅读状态
	
	private static final String TERMINALWAY = "terminalway";//终端方式
	private static final String MESSAGEID = "messageid"; //关联消息ID
	private static final String RECEIVERID = "receiverid";// 接收者ID
	private static final String DELETE = "delete"; //接收表阅读状态-delete
	private static final String TOALL = "toall";
	private static final String BIZDATAID = "bizdataid";//消息创建相关单据id
	private static final String SENDTIME = "sendtime";//实际发送时间
	private static final String ENTITYNUMBER = "entitynumber";//消息创建相关单据实体id值
	private static final String OPERATION = "operation";//消息创建相关单据操作号		
	private static final String CHANNELS = "channels";//消息通知方式
	private static final String SENDERNAME = "sendername"; //发送者昵称
	private static final String SENDER = "sender";	//发送者id
	private static final String MOBCONTENTURL = "mobcontenturl"; //手机端跳转页面
	private static final String CONTENTURL = "contenturl"; //PC端跳转页面
	
	private static final String SUCCESS = "success";
	private static final String MESSAGECENTERCOUNT = "MessageCenter.wf_message.count";
	private static final String MSGRECEIVER = "msgreceiver";
	private static final String COUNT = "count";
	private static final String UNREAD = "unread";

	private static final String MESSAGEMUTIL="message_l";
	private static final String MESSAGE="message";
	private static final String FTITLE="ftitle";
	private static final String NOTICE = "notice";
	private static final String SYSNOTICE = "sysnotice";
	private static final String ACTIVITY = "activity";

	private static final String POPUP = "popup"; //是否弹窗
	
	/**
	 * 保存消息
	 * @param message
	 */
	public static void saveMessage(MessageInfo message) {
		// Collects the explicit recipient ids first (null for a broadcast message) and passes them
		// with the message to saveMessageInfo, which does all the database work and throws
		// KDException on any failure.
		List<Long> needRefreshCacheUserIds = getNeedRefreshCacheUserIds(message);
		saveMessageInfo(message, needRefreshCacheUserIds);
	}

	/**
	 * Returns the message's own user-id list unchanged when it is addressed to specific users. For
	 * a broadcast (toall) message it returns null, because those recipients are only resolved
	 * later from the user table.
	 */
	private static List<Long> getNeedRefreshCacheUserIds(MessageInfo message) {
		if(!message.isToAll()) {
			return message.getUserIds();
		}
		return null;
	}
	
	/**
	 * Runs in its own new transaction: it builds and saves the message row, resolves the
	 * recipients, then writes receiver rows page by page. Any exception inside marks the
	 * transaction for rollback and is rethrown wrapped as a KDException carrying the
	 * message-service error code, so the rows written in this transaction are rolled back
	 * together.
	 */
	private static void saveMessageInfo(MessageInfo message, List<Long> needRefreshCacheUserIds) {
		// 一个消息事务
		try (TXHandle tx = TX.requiresNew("MessageCenterServiceImpl_savemessage")) {
			// The tempContent entry is taken out of params before they are serialized into the
			// config column, so it is never stored. Its values are written back onto the message
			// only after the save completes without error.
			Object tempContent = message.getParams().remove("tempContent");
			try {
				// 消息实体
				DynamicObject msgObj = BusinessDataServiceHelper.newDynamicObject(MSGMESSAGEENTITY);

				// The localized title wins. When it is empty, a single-value LocaleString is built
				// from the plain title, and the result is cut by WfUtils.subILocaleString with the
				// limit 500.
				ILocaleString messageTitle = message.getMessageTitle();
				if (WfUtils.isEmpty(messageTitle)) {
					messageTitle = new LocaleString(message.getTitle());
				}
				ILocaleString messageTitleRepair = WfUtils.subILocaleString(messageTitle, 500);
				msgObj.set(TITLE, messageTitleRepair);
				ILocaleString messageContent = message.getMessageContent();
				if (WfUtils.isNotEmpty(messageContent)) {
					// 支持多语言消息
					// copy lang
					ILocaleString ret = new LocaleString();
					for (String key : messageContent.keySet()) {
						ret.put(key, messageContent.get(key));
					}

					msgObj.set(CONTENT, ret);
					if (WfUtils.isNotEmpty(ret)) {
						ILocaleString contentTag = new LocaleString();
						for (String key : ret.keySet()) {
							String value = ret.get(key);
							// Any language value longer than 1900 characters is cut to its first
							// 1899 for the summary column. For example, a 2500-character body
							// yields a 1899-character summary, while a 1900-character body is kept
							// whole.
							if (value.length() > (2000 - 100)) {
								value = value.substring(0, (2000 - 101));
							}
							contentTag.put(key, value);
						}
						msgObj.set(CONTENTSUMMARY, contentTag);
					}
				} else {
					// Without localized content the plain content string is stored, and its
					// summary follows the same rule of cutting anything over 1900 characters to
					// 1899.
					msgObj.set(CONTENT, message.getContent());
					if (WfUtils.isNotEmpty(message.getContent())) {
						String contentTag = message.getContent();
						if (contentTag.length() > (2000 - 100)) {
							contentTag = contentTag.substring(0, (2000 - 101));
						}
						msgObj.set(CONTENTSUMMARY, contentTag);
					}
				}

				// 支持多语言消息-处理tag字段
				ILocaleString messageTag = message.getMessageTag();
				if (WfUtils.isNotEmpty(messageTag)) {
					msgObj.set("tag", messageTag);
				} else {
					msgObj.set("tag", message.getTag());
				}

				// The id is taken from MessageInfo, and every receiver row later copies the value
				// held here as its messageid.
				msgObj.set(ID, message.getId());
				msgObj.set(CONTENTURL, message.getContentUrl());
				msgObj.set(MOBCONTENTURL, message.getMobContentUrl());
				// 发送者ID,系统消息发送者ID=0
				msgObj.set(SENDER, message.getSenderId() == null ? "0" : String.valueOf(message.getSenderId()));
				msgObj.set(SENDERNAME, FailMessageUtil.getSenderName(message));
				msgObj.set(SENDTIME, message.getSendTime());
				msgObj.set(OPERATION, message.getOperation());// 消息依赖单据操作号
				msgObj.set(CREATEDATE, WfUtils.now());
				msgObj.set(MODIFYDATE, WfUtils.now());
				msgObj.set("toall", message.isToAll());

				Map<String, Object> params = message.getParams();
				String config = SerializationUtils.toJsonString(params);
				// When the JSON of all params is over 2000 characters, entries are added back one
				// at a time in map iteration order. Any entry that pushes the JSON past 2000 is
				// removed again, so later, smaller entries can still fit. For example, with
				// entries of roughly 1200, 900 and 300 serialized characters, the 900 one is
				// dropped and the other two are kept.
				if (config.length() > 2000) {
					// 超长时只保存放得下的参数，存下的配置仍是完整的JSON
					Map<String, Object> fitParams = new HashMap<String, Object>(params.size());
					for (Entry<String, Object> param : params.entrySet()) {
						fitParams.put(param.getKey(), param.getValue());
						if (SerializationUtils.toJsonString(fitParams).length() > 2000) {
							fitParams.remove(param.getKey());
						}
					}
					config = SerializationUtils.toJsonString(fitParams);
				}
				// Final guard on the column length: a config still longer than 2000 characters is
				// stored as its first 1950.
				msgObj.set("config", config.length() > 2000 ? config.substring(0, 1950) : config);

				// The message type name is resolved through MessageUtils.getMessageTypeInfo, and
				// the row stores the id entry from that map rather than the name.
				Map<String, Object> typeCacheData = MessageUtils.getMessageTypeInfo(message.getType());
				msgObj.set("type", (Long) typeCacheData.get(ID));
				
				// 消息通知方式,优先取原始通知方式
				String notifyType = message.getNotifyType();
				// An originalNotifyType param overrides the message's notify type, so the stored
				// channels column and the popup decision below both use that value.
				if (params.get("originalNotifyType") != null) {
				    notifyType = (String) params.get("originalNotifyType");
				}
				msgObj.set(CHANNELS, notifyType);
				
				// 消息模板场景
				msgObj.set("tplscene", message.getTplScene());

				msgObj.set(ENTITYNUMBER, message.getEntityNumber());
				msgObj.set(BIZDATAID, message.getBizDataId());

				// 消息入口
				msgObj.set("source", message.getSource());
				
				// 依赖集合单据信息
				msgObj.set("nestentitynumber", message.getNestEntityNumber());
				msgObj.set("nestbillid", message.getNestBillId());
				msgObj.set("nestbillno",message.getNestBillno());
				msgObj.set("nestappid", message.getNestAppid());
				
				logger.info("MessageCenterServiceImpl--save message");
				// 消息入库
				SaveServiceHelper.save(new DynamicObject[] { msgObj });

				// A broadcast message gets every user whose enable flag is 1. Other messages use
				// their own user list, which may be null or empty, and in that case no receiver
				// row is written.
				List<Long> receiverIds = null;
				if (message.isToAll()) { // 若是全员消息，接收者则为所有存在的有效用户
					receiverIds = getAllEnableUsers();
				} else {
					// 若不是，则接收者为指定接收者列表
					receiverIds = message.getUserIds();
				}

				long ct1 = System.currentTimeMillis();
				int userSize = 0;
				if (receiverIds != null && receiverIds.size() > 0) { // 保存到消息接收表
					logger.info("MessageOperateUtils_saveMessageInfo start update receiver table");
					// 去除重复的用户
					Set<Long> receiverSetIds = new HashSet<Long>(receiverIds.size());
					receiverSetIds.addAll(receiverIds);
					List<Long> receiverIdsAfterFilters = new ArrayList<Long>(receiverSetIds.size());
					receiverIdsAfterFilters.addAll(receiverSetIds);
					if (!receiverIdsAfterFilters.isEmpty()) {
						// Receiver rows pop up only for notice or activity messages sent over the
						// sysnotice channel; both comparisons ignore case.
						boolean popup = false;
						if ((NOTICE.equalsIgnoreCase(message.getType()) || ACTIVITY.equalsIgnoreCase(message.getType()))
								&& SYSNOTICE.equalsIgnoreCase(notifyType)) {
							popup = true;
						}
						// 按照分页来保存消息接收表
						final int batchCount = 500;
						final int totalCount = receiverIdsAfterFilters.size();
						final int pageCount = totalCount % batchCount != 0 ? totalCount / batchCount + 1 : totalCount / batchCount;
						for (int i = 0; i < pageCount; i++) {
							final int startIndex = i * batchCount;
							final int endIndex = (i + 1) * batchCount > totalCount ? totalCount : (i + 1) * batchCount;
							final List<Long> pageUserIds = receiverIdsAfterFilters.subList(startIndex, endIndex);
							saveMsgReceiversData(msgObj, pageUserIds, popup);
							MessageQuantitySummaryUtils.updateMessageQuantitySummary(message, pageUserIds);
							userSize += pageUserIds.size();
						}
					}
				}
				// The elapsed time and user count are logged even when no receiver rows were
				// written; userSize is then 0.
				long ct2 = System.currentTimeMillis();
				logger.info(String.format(
						"MessageOperateUtils_saveMessageInfo complete update receiver table, costTime[%s] and userSize[%s]",
						ct2 - ct1, userSize));

			} catch (Exception e) {
				logger.info("MessageCenterServiceImpl--message data save db error" + WfUtils.getExceptionStacktrace(e));
				tx.markRollback();
				throw new KDException(e, WFErrorCode.messageServiceError(), new Object[] { e.getMessage() });
			}

			// Reached only when no exception was thrown. Content and title are restored from the
			// tempContent map: a missing or empty plain value becomes an empty string, and a
			// missing localized value becomes null.
			if (tempContent != null) {
				Map<String, Object> temp = (Map<String, Object>) tempContent;
				message.setContent(
						WfUtils.isNotEmptyString(temp.get(CONTENT)) ? (String) temp.get(CONTENT) : "");
				message.setTitle(
						WfUtils.isNotEmptyString(temp.get(TITLE)) ? (String) temp.get(TITLE) : "");
				message.setMessageContent(
						temp.get("messageContent") != null ? (ILocaleString) temp.get("messageContent") : null);
				message.setMessageTitle(
						temp.get("messageTitle") != null ? (ILocaleString) temp.get("messageTitle") : null);
			}
		}
	}

	/**
	 * Queries bos_user for the ids of rows whose enable field equals '1' and returns them in query
	 * order. An empty result gives an empty list.
	 */
	private static List<Long> getAllEnableUsers() {
		QFilter filter = new QFilter("enable", "=", '1');
		DynamicObjectCollection collection = 
		QueryServiceHelper.query("bos.wf.MessageOperateUtils.getAllEnableUsers", "bos_user", "id", new QFilter[] { filter }, null);
		List<Long> userIds = new ArrayList<Long>(collection.size());
		for (int i = 0; i < collection.size(); i++) {
			userIds.add(collection.get(i).getLong("id"));
		}
		return userIds;
	}
	
	/**
	 * Builds one wf_msg_receiver row per user in the page and saves the whole page in one call.
	 * Each row copies the header fields of the already saved message row, so the receiver-only
	 * list query can read title, tag and sender from it. Every row in the page starts unread and
	 * gets the same popup flag.
	 */
	private static void saveMsgReceiversData(final DynamicObject msgObj, final List<Long> pageUserIds, final boolean popup) throws Exception {
		final List<DynamicObject> receiverList = new ArrayList<DynamicObject>(pageUserIds.size());
		for (Long userId : pageUserIds) {
			DynamicObject receiverObj = BusinessDataServiceHelper.newDynamicObject(MSGRECEIVERENTITY);
			receiverObj.set(MESSAGEID, msgObj.get(ID));
			receiverObj.set(RECEIVERID, userId);
			receiverObj.set(READSTATE, UNREAD);
			receiverObj.set(CREATEDATE, WfUtils.now());
			receiverObj.set(MODIFYDATE, WfUtils.now());
			receiverObj.set(POPUP, popup);
			// 消息相关字段信息直接保持存入消息接收表
			receiverObj.set("type", msgObj.get("type"));
			receiverObj.set(SENDER, msgObj.get(SENDER));
			receiverObj.set(SENDERNAME, msgObj.get(SENDERNAME));
			receiverObj.set(OPERATION, msgObj.get(OPERATION));
			
			receiverObj.set(TOALL, msgObj.get(TOALL));
			receiverObj.set(TITLE, msgObj.get(TITLE));
			receiverObj.set("tag", msgObj.get("tag"));
			receiverObj.set("tplscene", msgObj.get("tplscene"));
			receiverObj.set(ENTITYNUMBER, msgObj.get(ENTITYNUMBER));
			receiverObj.set("source", msgObj.get("source"));
			receiverObj.set(BIZDATAID, msgObj.get(BIZDATAID));
			// 依赖单据信息
			receiverObj.set("nestentitynumber", msgObj.get("nestentitynumber"));
			receiverObj.set("nestbillid", msgObj.get("nestbillid"));
			receiverObj.set("nestbillno", msgObj.get("nestbillno"));
			receiverObj.set("nestappid", msgObj.get("nestappid"));
			//配置信息
			receiverObj.set("config", msgObj.get("config"));
			// The summary is the plain text Jsoup extracts from each language's HTML content. Text
			// of 255 characters or more keeps its first 251 characters plus three dots, so a
			// 300-character text becomes 254 characters. The values are put back into the
			// LocaleString obtained from msgObj, and that object is then set as the summary
			// column.
			ILocaleString content = msgObj.getLocaleString(CONTENT);
			if (WfUtils.isNotEmpty(content)) {
				Iterator<Entry<String, String>> iter = content.entrySet().iterator();
				while (iter.hasNext()) {
					Entry<String, String> entry = iter.next();
					//提取HTML中的纯文本
					String val = Jsoup.parse(entry.getValue()).text();
					if ((val != null) && val.length() >= 255) {
						val = val.substring(0, 251) + "...";
					}
					content.put(entry.getKey(), val);
				}
				receiverObj.set(CONTENTSUMMARY, content);
			}
			receiverObj.set(CONTENTURL, msgObj.get(CONTENTURL));
			receiverList.add(receiverObj);
		}
		// The array is sized to the page, which matches the list because one row is built per user
		// id.
		DynamicObject[] receiver = new DynamicObject[pageUserIds.size()];
		SaveServiceHelper.save(receiverList.toArray(receiver));
	}

	/**
	 * 保存消息的接收者
	 * @param messageId 消息ID
	 * @param pageUserIds 本批次的接收者ID
	 * @param userIds 收集已保存的接收者ID
	 * @param popup 是否弹窗
	 * @throws Exception
	 */
	private static void saveMsgReceivers(final Long messageId, final List<Long> pageUserIds, final List<Long> userIds, final boolean popup) throws Exception {
		final List<DynamicObject> receiverList = new ArrayList<DynamicObject>(pageUserIds.size());
		for (Long userId : pageUserIds) {
			DynamicObject receiverObj = BusinessDataServiceHelper.newDynamicObject(MSGRECEIVERENTITY);
			receiverObj.set(MESSAGEID, messageId);
			receiverObj.set(RECEIVERID, userId);
			receiverObj.set(READSTATE, UNREAD);
			receiverObj.set(CREATEDATE, WfUtils.now());
			receiverObj.set(MODIFYDATE, WfUtils.now());
			receiverObj.set(POPUP, popup);
			receiverList.add(receiverObj);
			userIds.add(userId);
		}
		DynamicObject[] receiver = new DynamicObject[pageUserIds.size()];
		SaveServiceHelper.save(receiverList.toArray(receiver));
	}

	/**
	 * 设置消息的阅读状态
	 * @param msgIds
	 * @param state
	 * @param userId
	 * @param terminalWay
	 */
	public static void setMessageReadState(List<Object> msgIds, String state, Object userId, String terminalWay) {
		// A null or empty id list does nothing. Ids may arrive as String or Long and are
		// normalized to Long; any other type fails the cast.
		if ((msgIds != null) && (!msgIds.isEmpty())) {
			List<Long> messageIds = new ArrayList<Long>(msgIds.size());
			for (Object id : msgIds) {
				if (id instanceof String) {
					messageIds.add(Long.valueOf((String) id));
				} else {
					messageIds.add((Long) id);
				}
			}
			
			// A null or blank user id leaves uuserId null. The per-page update then applies to
			// every receiver of the messages instead of just one user's rows.
			Long uuserId = null;
			if ((userId == null) || (!StringUtils.isNotBlank(userId))) {
			} else if (userId instanceof String) {
				uuserId = Long.valueOf((String) userId);
			} else {
				uuserId = (Long) userId;
			}

			// This shortcut applies only to fewer than 100 ids: if no receiver row references any
			// of them, the method returns without loading anything. Larger lists skip the check
			// and go straight to the paged update.
			if ((messageIds.size() < 100) && (!QueryServiceHelper.exists(MSGRECEIVERENTITY, new QFilter[] { new QFilter(MESSAGEID, "in", messageIds) }))) {
				return;
			}
			// Message ids are passed on in pages of 10000, which bounds the size of each IN
			// filter. For example, 25000 ids give three pages of 10000, 10000 and 5000.
			final int batchCount = 10000;
			final int totalCount = messageIds.size();
			final int pageCount = totalCount % batchCount != 0 ? totalCount / batchCount + 1 : totalCount / batchCount;
			for (int i = 0; i < pageCount; i++) {
				int startIndex = i * batchCount;
				int endIndex = (i + 1) * batchCount > totalCount ? totalCount : (i + 1) * batchCount;
				List<Long> pageMessageIds = messageIds.subList(startIndex, endIndex);
				setMessageReadState(pageMessageIds, uuserId, state, terminalWay);
			}
		}
	}
	
	/**
	 * Moves the receiver rows of one page of messages to the given state. Rows marked delete or
	 * with no read state are never loaded. Loaded rows whose state already equals the target,
	 * compared without case, are left untouched.
	 */
	private static void setMessageReadState(List<Long> messageIds, Long userId, String state, String terminalWay) {
		QFilter f1 = null;
		if ((userId == null) || (!StringUtils.isNotBlank(userId))) {
			f1 = new QFilter(MESSAGEID, "in", messageIds);
		} else {
			f1 = new QFilter(MESSAGEID, "in", messageIds).and(RECEIVERID, "=", userId);
		}
		
		QFilter f2 = new QFilter(READSTATE, "!=", DELETE).and(READSTATE, "is not null", null);
		String selectFields = "messageid, receiverid, readstate, readtime, modifydate, popup, terminalway, type";
		DynamicObject[] msgReceivers = BusinessDataServiceHelper.load(MSGRECEIVERENTITY, selectFields, new QFilter[] { f1, f2 });
		if ((msgReceivers == null) || (msgReceivers.length == 0)) {
			return;
		}
		// The quantity-summary changes are computed from the loaded rows before any row is
		// modified, so the helper sees each row's previous read state next to the target state.
		// Placing this after the loop would hand it rows that are already updated.
		List<QuantitySummaryInfo> quantitySummaryInfos = MessageQuantitySummaryUtils.updateMessageQuantitySummary(msgReceivers, state, "setReadState");

		List<DynamicObject> msgUpdateReceivers = new ArrayList<DynamicObject>(msgReceivers.length);
		for (DynamicObject msgReceiver : msgReceivers) {
			if (!msgReceiver.getString(READSTATE).equalsIgnoreCase(state)) {
				// Marking a row read stamps the read time; any other target state clears it.
				if (state.equals("read")) {
					msgReceiver.set(READTIME, WfUtils.now());
				} else {
					msgReceiver.set(READTIME, null);
				}
				// An empty terminal way defaults to mcenter. Because the parameter itself is
				// reassigned, the same value is reused for the remaining rows.
				terminalWay = WfUtils.isNotEmpty(terminalWay) ? terminalWay : "mcenter";
				msgReceiver.set(TERMINALWAY, terminalWay);

				// Reading a message also clears a set popup flag; other target states leave popup
				// as it was.
				if ((state.equals("read")) && (msgReceiver.getBoolean(POPUP))) {
					msgReceiver.set(POPUP, false);
				}

				msgReceiver.set(READSTATE, state);
				msgReceiver.set(MODIFYDATE, WfUtils.now());

				msgUpdateReceivers.add(msgReceiver);
			}
		}

		try {
			if (!msgUpdateReceivers.isEmpty()) {
				// Changed rows are saved 1000 per call. For example, 2300 changed rows are saved
				// as 1000, 1000 and 300.
				final int batchCount = 1000;
				final int totalCount = msgUpdateReceivers.size();
				final int pageCount = totalCount % batchCount != 0 ? totalCount / batchCount + 1 : totalCount / batchCount;
				for (int i = 0; i < pageCount; i++) {
					final int startIndex = i * batchCount;
					final int endIndex = (i + 1) * batchCount > totalCount ? totalCount : (i + 1) * batchCount;
					final List<DynamicObject> pageReceivers = msgUpdateReceivers.subList(startIndex, endIndex);
					SaveServiceHelper.save(pageReceivers.toArray(new DynamicObject[0]));
				}
			}
			// 进行依赖单据阅读數量统计信息更新
			if (quantitySummaryInfos != null && !quantitySummaryInfos.isEmpty()) {
				MessageQuantitySummaryServcie service = MessageServiceUtil.getMessageQuantitySummaryService();
				service.updateQuantitySummary(quantitySummaryInfos);
				service.gatherDiffData(quantitySummaryInfos);
			}

			// With the yunzhijiaup switch on, a read update fires the channelmsgreadevent
			// subscription. The msgIds payload is the page list's toString text, for example [101,
			// 102].
			if (WfConfigurationUtil.isEnabled("yunzhijiaup")) {
				if (state.equals("read") && !messageIds.isEmpty()) {
					WorkflowServiceImpl wfService = (WorkflowServiceImpl) ServiceFactory.getService("WorkflowService");
					JSONObject json = new JSONObject();
					json.put("msgIds", messageIds.toString());
					wfService.triggerEventSubscribe("channelmsgreadevent", json.toString());
				}
			}
		} catch (Exception e) {
			// Any failure while saving or notifying is logged with its stack trace and rethrown
			// unchanged.
			logger.info(WfUtils.getExceptionStacktrace(e));
			throw e;
		}
	}
	
	/**
	 * Handles ids whose message row no longer exists. Their receiver rows, for the given user or
	 * for everyone when userId is empty, are copied to history and then deleted, and the quantity
	 * summary is updated from the copied rows. If no receiver row is found, nothing is deleted.
	 */
	private static void deleteNoMessageData(List<Long> messageIds, Long userId) {
		DynamicObject[] msgReceivers = moveMessageReceiver(messageIds, userId, false);
		if (msgReceivers == null || msgReceivers.length <= 0) {
			return;
		}
		QFilter filter1 = new QFilter(MESSAGEID, "in", messageIds);
		if (WfUtils.isNotEmpty(userId)) {
			filter1.and(new QFilter(RECEIVERID, "=", userId));
		}
		DeleteServiceHelper.delete(MSGRECEIVERENTITY, new QFilter[] { filter1 });
		MessageQuantitySummaryUtils.updateMessageQuantitySummary(msgReceivers, null, "deleteMessge");
	}
	
	/**
	 * Deletes messages for one user, or outright when userId is empty. Repeated ids are collapsed,
	 * and the ids are split into those without a message row, those with one, and the
	 * non-broadcast subset of the latter. A null or empty id list returns the localized error
	 * result. Otherwise the result is success with the ids that had a message row, which may be an
	 * empty list.
	 */
	public static Map<String, Object> deleteMessageData(List<Long> messageIds, Long userId) {
		if (messageIds == null || messageIds.isEmpty()) {
			return MessageUtils.wrapResult(ResManager.loadKDString("消息ID集合不能为空", "MessageUtils_12", "bos-message-common"));
		}
		
		Set<Long> msgIds = new HashSet<Long>(messageIds);
		DynamicObject[] messageDynamicObjects = BusinessDataServiceHelper.load(MSGMESSAGEENTITY,"id,type,toall", 
				new QFilter[]{new QFilter("id", "in", msgIds)});
		// noMessageIds starts as every requested id and loses each one that is found, so it ends
		// up holding the ids that have no message row.
		List<Long> noMessageIds = new ArrayList<Long>(msgIds);
		List<Long> messageExistIds = new ArrayList<Long>(messageDynamicObjects.length);
		List<Long> messageExistNotToAllIds = new ArrayList<Long>(messageDynamicObjects.length);
		if (messageDynamicObjects != null && messageDynamicObjects.length > 0) {
			for(DynamicObject messageDynamicObject : messageDynamicObjects) {
				Long messageId = messageDynamicObject.getLong("id");
				if (!messageDynamicObject.getBoolean("toall")) {
					messageExistNotToAllIds.add(messageId);
				}
				messageExistIds.add(messageId);
				// messageId is a Long object, so List.remove(Object) removes that value rather
				// than an index.
				noMessageIds.remove(messageId);
			}
		}
		if (noMessageIds != null && !noMessageIds.isEmpty()) { // 删除无消息的消息接收表
			deleteNoMessageData(noMessageIds, userId);
		}
		if (messageExistIds != null && !messageExistIds.isEmpty()) {
			DynamicObject[] msgReceivers = null;
			// Archiving and deleting the existing messages share one new transaction, which is
			// closed in finally. A failure marks it for rollback and is rethrown. The
			// quantity-summary update runs only after the transaction is closed.
			TXHandle tx = TX.requiresNew(); // 保证事务
			try {
				// moveMessageToHistory removes broadcast ids from the list it is given. It
				// therefore receives a copy, and messageExistIds stays complete for the deletes
				// and the result.
				List<Long> moveMessageIds = new ArrayList<Long>();
				moveMessageIds.addAll(messageExistIds);
				msgReceivers = moveMessageToHistory(moveMessageIds, userId);
				// For a given user, only that user's receiver rows are deleted. A non-broadcast
				// message row is deleted only when no other user's receiver row remains for it,
				// and broadcast message rows are kept. For example, message 7 received by users 1
				// and 2 keeps its row after being deleted for user 1, because user 2 still has a
				// receiver row.
				if (WfUtils.isNotEmpty(userId)) {
					QFilter filter1 = new QFilter(MESSAGEID, "in", messageExistIds).and(new QFilter(RECEIVERID, "=", userId));
					DeleteServiceHelper.delete(MSGRECEIVERENTITY, new QFilter[] { filter1 });
					if (!messageExistNotToAllIds.isEmpty()) {
						List<Long> canDeleteMessageIds = new ArrayList<Long>();
						canDeleteMessageIds.addAll(messageExistNotToAllIds);
						for (Long messageNotToAllId : messageExistNotToAllIds) {
							QFilter filter2 = new QFilter(MESSAGEID, "=", messageNotToAllId).and(RECEIVERID, "!=", userId);
							boolean existOtherReceiver = QueryServiceHelper.exists(MSGRECEIVERENTITY, new QFilter[] { filter2 });
							if (existOtherReceiver) {
								canDeleteMessageIds.remove(messageNotToAllId);
							}
						}
						
						if (!canDeleteMessageIds.isEmpty()) {
							DeleteServiceHelper.delete(MSGMESSAGEENTITY, new QFilter[] {new QFilter(ID, "in", canDeleteMessageIds)});
						}
					}
				} else {
					// Without a user, the receiver rows of non-broadcast messages are deleted
					// here, and every existing message row is deleted. Receiver rows of broadcast
					// messages are left to the asynchronous move that moveMessageToHistory
					// publishes.
					if (!messageExistNotToAllIds.isEmpty()) {
						DeleteServiceHelper.delete(MSGRECEIVERENTITY, new QFilter[] { new QFilter(MESSAGEID, "in", 
								messageExistNotToAllIds)});
					}
					if (!messageExistIds.isEmpty()) {
						DeleteServiceHelper.delete(MSGMESSAGEENTITY, new QFilter[] { new QFilter(ID, "in", messageExistIds) });
					}
				}
			} catch (Exception e) {
				tx.markRollback();
				throw e;
			} finally {
				tx.close();
			}
			
			// msgReceivers is null when no user was given and every existing id was a broadcast
			// message, because then no receiver rows were archived.
			if (msgReceivers != null) {
				MessageQuantitySummaryUtils.updateMessageQuantitySummary(msgReceivers, null, "deleteMessge");
			}
			return MessageUtils.wrapResult(SUCCESS, messageExistIds);
		}
		return MessageUtils.wrapResult(SUCCESS, messageExistIds);
	}
	
	/**
	 * Copies the message rows for the given ids into wf_msg_himessage, skipping ids that already
	 * have a history row. It then archives their receiver rows through moveMessageReceiver without
	 * deleting them, and returns those receiver rows. The list argument is modified: when userId
	 * is empty, broadcast ids are removed from it.
	 */
	private static DynamicObject[] moveMessageToHistory(List<Long> messageIds, Long userId) {
		List<Long> toAllMessageIds = new ArrayList<Long>();
		QFilter filter1 = new QFilter(ID, "in", messageIds);
		DynamicObject[] historyMessageDynamicObjects = BusinessDataServiceHelper.load(
				"wf_msg_himessage",
				ID, new QFilter[] { filter1 });
		List<Long> canMoveMessageIds = new ArrayList<Long>();
		canMoveMessageIds.addAll(messageIds);
		// Ids already present in history are dropped from canMoveMessageIds, so no message is
		// archived twice.
		if (historyMessageDynamicObjects != null && historyMessageDynamicObjects.length > 0) {
			for(DynamicObject historyMessageDynamicObject : historyMessageDynamicObjects) {
				if (canMoveMessageIds.contains(historyMessageDynamicObject.getLong(ID))) {
					canMoveMessageIds.remove(historyMessageDynamicObject.getLong(ID));
				}
			}
		}
		QFilter filter2 = new QFilter(ID, "in", messageIds);
		String messageFields = ID + "," + "type" + "," + TITLE + "," + CONTENT +  "," + CONTENTURL +  "," + MOBCONTENTURL +  ","  + 
				SENDER +  ","  + SENDERNAME +  "," + CHANNELS +  "," + OPERATION +  "," + ENTITYNUMBER +  "," + SENDTIME +  "," + "tag" +  ","
				+ BIZDATAID +  "," + "source" +  "," + CREATEDATE +  "," + MODIFYDATE + "," + "deletedate" +  "," + TOALL + ","
				+ "nestentitynumber" +  "," + "nestbillid" +  "," + "nestbillno" +  "," + "nestappid";
		DynamicObject[] messageDynamicObjects = BusinessDataServiceHelper.load(MSGMESSAGEENTITY,
				messageFields, new QFilter[] { filter2 });
		if (messageDynamicObjects != null && messageDynamicObjects.length > 0) {
			List<DynamicObject> historyMessages = new ArrayList<DynamicObject>(canMoveMessageIds.size());
			for (DynamicObject messageDynamicObject : messageDynamicObjects) {
				Long id = messageDynamicObject.getLong(ID);
				// Broadcast ids are collected from every loaded message, including messages that
				// were already in history.
				if (messageDynamicObject.getBoolean(TOALL)) {
					toAllMessageIds.add(id);
				}
				if (canMoveMessageIds.contains(id)) {
					DynamicObject historyMessage = BusinessDataServiceHelper.newDynamicObject("wf_msg_himessage");
					historyMessage.set(ID, messageDynamicObject.get(ID));
					historyMessage.set("type", messageDynamicObject.get("type"));
					historyMessage.set(TITLE, messageDynamicObject.get(TITLE));
					historyMessage.set(CONTENT, messageDynamicObject.get(CONTENT));
					historyMessage.set(CONTENTURL, messageDynamicObject.get(CONTENTURL));
					historyMessage.set(MOBCONTENTURL, messageDynamicObject.get(MOBCONTENTURL));
					historyMessage.set(SENDER, messageDynamicObject.get(SENDER));
					historyMessage.set(SENDERNAME, messageDynamicObject.get(SENDERNAME));
					historyMessage.set(CHANNELS, messageDynamicObject.get(CHANNELS));
					historyMessage.set(OPERATION, messageDynamicObject.get(OPERATION));
					historyMessage.set(ENTITYNUMBER, messageDynamicObject.get(ENTITYNUMBER));
					historyMessage.set(SENDTIME, messageDynamicObject.get(SENDTIME));
					historyMessage.set("tag", messageDynamicObject.get("tag"));
					historyMessage.set(BIZDATAID, messageDynamicObject.get(BIZDATAID));
					historyMessage.set("source", messageDynamicObject.get("source"));
					historyMessage.set(CREATEDATE, messageDynamicObject.get(CREATEDATE));
					historyMessage.set(MODIFYDATE, messageDynamicObject.get(MODIFYDATE));
					// deletedate is the current epoch milliseconds and deletereason is a fixed
					// marker; moveMessageReceiver writes the same pair on receiver history rows.
					historyMessage.set("deletedate", System.currentTimeMillis());
					historyMessage.set("deletereason", "mc_delete or api");
					historyMessage.set(TOALL, messageDynamicObject.get(TOALL));
					// 依赖单据
					historyMessage.set("nestentitynumber", messageDynamicObject.get("nestentitynumber"));
					historyMessage.set("nestbillid", messageDynamicObject.get("nestbillid"));
					historyMessage.set("nestbillno", messageDynamicObject.get("nestbillno"));
					historyMessage.set("nestappid", messageDynamicObject.get("nestappid"));
					historyMessages.add(historyMessage);
				}
			}
			
			// The history save runs whenever message rows were loaded. If all of them were already
			// archived, it is given an empty array.
			SaveServiceHelper.save(historyMessages.toArray(new DynamicObject[0]));
		}
		
		// Without a user, broadcast messages are taken out before receivers are archived, so only
		// their message rows are copied here. With a user, broadcast ids stay in the list, and
		// that user's receiver rows are archived like any others.
		if (WfUtils.isEmpty(userId) && !toAllMessageIds.isEmpty()) {
			messageIds.removeAll(toAllMessageIds);
		}
		DynamicObject[] msgReceivers = null;
		// If every id was removed, no receiver query runs and null is returned.
		if (!messageIds.isEmpty()) {
			msgReceivers = moveMessageReceiver(messageIds, userId, Boolean.FALSE);
		}
		
		// The broadcast ids are published instead as an ASYNCMOVERECEIVERWHENDELETEMSG business
		// message. A publish failure is only logged, so the surrounding delete still goes ahead.
		if (WfUtils.isEmpty(userId) && !toAllMessageIds.isEmpty()) {
			try {
				logger.info(String.format("deleteMessageAndAsyncMoveReceiver, ready for publish, messageIds[%s]", toAllMessageIds));
				MessageBussinessInfo messageBussinessInfo = new MessageBussinessInfo();
				messageBussinessInfo.setType(MessageBussinessInfo.Type.ASYNCMOVERECEIVERWHENDELETEMSG
						.getNumber());
				messageBussinessInfo.setData(toAllMessageIds);
				MessageBussinessPublishUtil.publishBizMessage(messageBussinessInfo);
			} catch (Exception e) {
				logger.info(String.format("toall message publish mq error[%s]", WfUtils.getExceptionStacktrace(e)));
			}
		}
		return msgReceivers;
	}
	
	/**
	 * 将消息接收记录转存到历史接收表
	 * @param messageIds 消息id
	 * @param userId 指定接受消息用户，后台删除可以为空
	 * @param toAll 为true时删除消息接收表中对应消息的全部记录
	 */
	@SuppressWarnings("resource")
	public static DynamicObject[] moveMessageReceiver(List<Long> messageIds, Long userId, boolean toAll) {
		// Loads the receiver rows of the given messages, limited to one receiver when userId is
		// not empty. Each row is copied into wf_msg_hireceiver, keeping its id and adding a delete
		// date and reason, and all copies are saved in one call. Only when toAll is true are the
		// receiver rows then deleted, and that delete covers every receiver of the messages
		// regardless of userId. The loaded rows are returned so callers can pass them to the
		// quantity summary.
		QFilter filter = new QFilter(MESSAGEID, "in", messageIds);
		if (WfUtils.isNotEmpty(userId)) {
			filter.and(RECEIVERID, "=", userId);
		}
		String selectedFields = ID + "," + MESSAGEID + "," + RECEIVERID + "," + CREATEDATE + "," + MODIFYDATE + "," + READTIME + "," + READSTATE + ","
				+ POPUP + "," + TERMINALWAY + "," + "type" + "," + SENDER + "," + SENDERNAME + "," + ENTITYNUMBER + "," + OPERATION + "," + "source" + "," + 
				BIZDATAID + "," + TOALL + "," + TITLE + "," + "tag" + "," + "tplscene" + "," + "config" + "," + "nestentitynumber" + "," +"nestbillid" + "," + "nestbillno" + "," + "nestappid";
		
		DynamicObject[] receiverDynamicObjects = BusinessDataServiceHelper.load(MSGRECEIVERENTITY,
				selectedFields, new QFilter[] { filter });
		if (receiverDynamicObjects != null && receiverDynamicObjects.length > 0) {
			List<DynamicObject> historyReceiverList = new ArrayList<DynamicObject>(receiverDynamicObjects.length);
			for (DynamicObject receiverDynamicObject : receiverDynamicObjects) {
				DynamicObject hisReceiver = BusinessDataServiceHelper.newDynamicObject("wf_msg_hireceiver");
				hisReceiver.set(ID, receiverDynamicObject.get(ID));
				hisReceiver.set(MESSAGEID, receiverDynamicObject.get(MESSAGEID));
				hisReceiver.set(RECEIVERID, receiverDynamicObject.get(RECEIVERID));
				hisReceiver.set(CREATEDATE, receiverDynamicObject.get(CREATEDATE));
				hisReceiver.set(MODIFYDATE, receiverDynamicObject.get(MODIFYDATE));
				hisReceiver.set(READTIME, receiverDynamicObject.get(READTIME));
				hisReceiver.set(READSTATE, receiverDynamicObject.get(READSTATE));
				hisReceiver.set("deletedate", System.currentTimeMillis());
				hisReceiver.set(POPUP, receiverDynamicObject.get(POPUP));
				hisReceiver.set(TERMINALWAY, receiverDynamicObject.get(TERMINALWAY));
				hisReceiver.set("type", receiverDynamicObject.get("type"));
				hisReceiver.set(SENDER, receiverDynamicObject.get(SENDER));
				hisReceiver.set(SENDERNAME, receiverDynamicObject.get(SENDERNAME));
				hisReceiver.set(ENTITYNUMBER, receiverDynamicObject.get(ENTITYNUMBER));
				hisReceiver.set(OPERATION, receiverDynamicObject.get(OPERATION));
				hisReceiver.set("source", receiverDynamicObject.get("source"));
				hisReceiver.set(BIZDATAID, receiverDynamicObject.get(BIZDATAID));
				hisReceiver.set(TOALL, receiverDynamicObject.get(TOALL));
				hisReceiver.set(TITLE, receiverDynamicObject.get(TITLE));
				hisReceiver.set("tag", receiverDynamicObject.get("tag"));
				hisReceiver.set("tplscene", receiverDynamicObject.get("tplscene"));
				hisReceiver.set("config", receiverDynamicObject.get("config"));
				// 依赖单据
				hisReceiver.set("nestentitynumber", receiverDynamicObject.get("nestentitynumber"));
				hisReceiver.set("nestbillid", receiverDynamicObject.get("nestbillid"));
				hisReceiver.set("nestbillno", receiverDynamicObject.get("nestbillno"));
				hisReceiver.set("nestappid", receiverDynamicObject.get("nestappid"));
				hisReceiver.set("deletereason", "mc_delete or api");
				historyReceiverList.add(hisReceiver);
			}
			
			DynamicObject[] hisReceiver = new DynamicObject[historyReceiverList.size()];
			SaveServiceHelper.save(historyReceiverList.toArray(hisReceiver));
		}
		
		if (toAll) {
			DeleteServiceHelper.delete(MSGRECEIVERENTITY, new QFilter[] { new QFilter(MESSAGEID, "in", messageIds) });
		}
		
		return receiverDynamicObjects;
	}
	
	/**
	 * 获取消息列表
	 * @param start
	 * @param limit
	 * @param userId
	 * @param entityNumber
	 * @param typeId
	 * @param readstate
	 * @param filterSql
	 * @return
	 */
	public static DynamicObjectCollection getMessageData(int start, int limit, String userId,
			String entityNumber, Long typeId, String readstate, Map<String, Map<String, List<Object>>> filterSql, String orderby) {
		// When the receiver-repair switch reports complete, uses the query over the receiver table
		// alone; otherwise it uses the join over the message and receiver tables. The query runs
		// on the workflow route, and the DataSet is closed in finally whether or not conversion
		// succeeds.
		Map<String, Object> data = new HashMap<String, Object>();
		if (WfConfigurationUtil.isRepaireMsgReceiverComplete()) {
			data = getJoinQueryDataSqlNew(start, limit, userId, entityNumber, typeId, readstate, filterSql, orderby);
		} else {
			data = getJoinQueryDataSql(start, limit, userId, entityNumber, typeId, readstate, filterSql, orderby);
		}
		String sql = (String) data.get("sql");
		@SuppressWarnings("unchecked")
		List<Object> params = (List<Object>) data.get("params");

		DataSet ds = DB.queryDataSet("MessageCenter.wf_message.queryGridData", DBRoute.workflow, sql, params.toArray());
		DynamicObjectCollection messageObjectCollection = null;
		try {
			// A limit of 0 converts all rows. Otherwise the SQL already asks for the top
			// start+limit rows, and start and limit are passed on to the ORM conversion. For
			// example, start 20 and limit 10 select the top 30 rows for the conversion to page
			// through.
			if (limit == 0) {
				messageObjectCollection = ORM.create().toPlainDynamicObjectCollection(ds);
			} else {
				messageObjectCollection = ORM.create().toPlainDynamicObjectCollection(ds, start, limit);
			}
		} finally {
			ds.close();
		}
		// When the caller filtered on read or unread, every row is labeled with that state.
		// Otherwise a null state is shown as unread.
		for (DynamicObject messageObj : messageObjectCollection) {
			if (WfUtils.isNotEmpty(readstate) && ("unread".equals(readstate) || "read".equals(readstate))) {
				messageObj.set(READSTATE, readstate);
			} else if (messageObj.get(READSTATE) == null) {
				messageObj.set(READSTATE, "unread");
			}
		}
		return messageObjectCollection;
	}
	
	/**
	 * Chooses between the two count queries with the same switch that getMessageData uses, so a
	 * list and its count are built the same way. Returns 0 when the result has no row.
	 */
	public static long getMessageDataCount(String userId, String entityNumber, Long typeId, String readstate, 
			Map<String, Map<String, List<Object>>> filterSql) {
		Map<String, Object> data = new HashMap<String, Object>();
		if (WfConfigurationUtil.isRepaireMsgReceiverComplete()) {
			data = getJoinQueryCountSqlNew(userId, entityNumber, typeId, readstate, filterSql);
		} else {
			data = getJoinQueryCountSql(userId, entityNumber, typeId, readstate, filterSql);
		}
		String sql = (String) data.get("sql");
		@SuppressWarnings("unchecked")
		List<Object> params = (List<Object>) data.get("params");

		long count = 0;
		DataSet ds = DB.queryDataSet("MessageCenter.wf_message.count", DBRoute.workflow, sql, params.toArray());
		try {
			Iterator<Row> iter = ds.iterator();
			if (iter.hasNext()) {
				count = iter.next().getLong(COUNT);
			}
		} finally {
			ds.close();
		}
		return count;
	}
	
	/**
	 * (老消息中心)获取消息列表查询sql
	 * @param start
	 * @param limit
	 * @param userId
	 * @param entityNumber
	 * @param typeId
	 * @param readstate
	 * @param filterSql
	 * @return
	 */
	private static Map<String, Object> getJoinQueryDataSql(int start, int limit, String userId,
			String entityNumber, Long typeId, String readstate, Map<String, Map<String, List<Object>>> filterSql, String orderby) {
	      // Builds the joined list query: receiver alias c joined to message alias a, with
	      // localized columns taken from message_l alias b in the request language. The user,
	      // entity, type and read-state conditions appear both in the join condition and again in
	      // the where clause. Each condition appends its ? and its value together, so paramList
	      // order matches placeholder order. userId must parse as a long.
	      List<Object> paramList = new ArrayList<>();
	      String lang = RequestContext.get().getLang().toString();
	      String titleSQL = WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", FTITLE, TITLE, TITLE);
	      String tagSQL = WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", "ftag", "tag", "tag");
	      String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL(MSGMESSAGEENTITY, "a", "b", "fsendername", SENDERNAME, SENDERNAME);
	      // The content summary comes from the receiver entity's localization, while title, tag
	      // and sender name come from the message entity's.
	      String contentSummarySQL = WfMultiLangUtils.getGeneralLangSQL(MSGRECEIVERENTITY, "a", "b", "fcontent_summary", CONTENTSUMMARY, CONTENTSUMMARY);
	      
	      // A limit of 0 leaves out the top clause. Otherwise the top start+limit rows are
	      // requested so the caller can page from start.
	      StringBuilder sql = new StringBuilder().append("select ").append(limit == 0 ? "" : "top " + (start + limit));
	      sql.append(" a.fid id, a.ftype type, a.fcreatedate createdate, a.fsender sender, a.fcontenturl contenturl, a.fmobcontenturl mobcontenturl, a.fconfig config, a.fentitynumber entitynumber, a.fbizdataid bizdataid, c.freadstate readstate, b.fcontent content, ");
	      sql.append(titleSQL).append(", ").append(tagSQL).append(", ").append(senderNameSQL).append(", ").append(contentSummarySQL);
	      sql.append(" from t_wf_msgreceiver c inner join t_wf_message a on c.fmessageid = a.fid and c.freceiverid = ?");
	      paramList.add(Long.valueOf(userId));
	      if (StringUtils.isNotEmpty(entityNumber)) {
	          sql.append(" and a.fentitynumber = ? ");
	          paramList.add(entityNumber);
	      } 
	      if (WfUtils.isNotEmpty(typeId)) {
	          sql.append(" and a.ftype = ? ");
	          paramList.add(typeId);
	      } 
	      if (WfUtils.isNotEmpty(readstate)) {
	    	  sql.append(" and c.freadstate = ? ");
	    	  paramList.add(readstate);
	      } 
	      // The language is written into the SQL text as a literal taken from the request context,
	      // not bound as a parameter.
	      sql.append(" left join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ").append("'").append(lang).append("' ");
	      // The caller's filter fragment is appended after the b join and again after the where
	      // conditions. Each append adds the fragment's values once more, which keeps both
	      // placeholder sets aligned with paramList.
	      if (StringUtils.isNotBlank(filterSql.get("sqlFilters"))) {
	    	  sql.append(wrapSqlParams(filterSql.get("sqlFilters"), paramList));
	      } 
	      sql.append(" where c.freceiverid = ? ");
	      paramList.add(Long.valueOf(userId));
	      if (StringUtils.isNotEmpty(entityNumber)) {
	          sql.append(" and a.fentitynumber = ? ");
	          paramList.add(entityNumber);
	      } 
	      if (WfUtils.isNotEmpty(typeId)) {
	          sql.append(" and a.ftype = ? ");
	          paramList.add(typeId);
	      } 
	      if (WfUtils.isNotEmpty(readstate)) {
	    	  sql.append(" and c.freadstate = ? ");
	    	  paramList.add(readstate);
	      } 
	      if (StringUtils.isNotBlank(filterSql.get("sqlFilters"))) {
	    	  sql.append(wrapSqlParams(filterSql.get("sqlFilters"), paramList));
	      } 
	      // A caller-supplied order by is inserted as raw text. Without one, the newest creation
	      // date comes first.
	      if (WfUtils.isNotEmpty(orderby)) {
	          sql.append(" order by ").append(orderby).append(";");
	      } else {
	          sql.append(" order by a.fcreatedate desc;");
	      } 
	      Map<String, Object> m = new HashMap<>();
	      m.put("sql", sql.toString());
	      m.put("params", paramList);
	      return m;
	}
	
	/**
	 * (新消息中心)获取消息接收表列表查询sql
	 * @param start
	 * @param limit
	 * @param userId
	 * @param entityNumber
	 * @param typeId
	 * @param readstate
	 * @param filterSql
	 * @return
	 */
	private static Map<String, Object> getJoinQueryDataSqlNew(int start, int limit, String userId,
			String entityNumber, Long typeId, String readstate, Map<String, Map<String, List<Object>>> filterSql, String orderby){
		  // Builds the list query over the receiver table alone (alias a), with its localized
		  // table as b, since receiver rows carry their own copies of title, tag, sender name and
		  // summary. There is one set of conditions, all in the where clause, and the ? values are
		  // added to paramList in the same order.
		  List<Object> paramList = new ArrayList<>();
		  String lang = RequestContext.get().getLang().toString();
		  String titleSQL = WfMultiLangUtils.getGeneralLangSQL(MSGRECEIVERENTITY, "a", "b", FTITLE, TITLE, TITLE);
		  String contentSummarySQL = WfMultiLangUtils.getGeneralLangSQL(MSGRECEIVERENTITY, "a", "b", "fcontent_summary", CONTENTSUMMARY, CONTENTSUMMARY);
		  String tagSQL = WfMultiLangUtils.getGeneralLangSQL(MSGRECEIVERENTITY, "a", "b", "ftag", "tag", "tag");
		  String senderNameSQL = WfMultiLangUtils.getGeneralLangSQL(MSGRECEIVERENTITY, "a", "b", "fsendername", SENDERNAME, SENDERNAME);
	      StringBuilder sql = new StringBuilder().append("select ").append(limit == 0 ? "" : "top " + (start + limit));
	      sql.append(" a.fmessageid id, a.ftype type, a.fcreatedate createdate, a.fsender sender, a.fentitynumber entitynumber, a.fbizdataid bizdataid, a.freadstate readstate, a.fconfig config,a.fcontenturl contenturl, ");
	      sql.append(titleSQL).append(", ").append(contentSummarySQL).append(", ").append(tagSQL).append(", ").append(senderNameSQL);
	      sql.append(" from t_wf_msgreceiver a ");
	      sql.append(" left join t_wf_msgreceiver_l b on b.fid = a.fid and b.flocaleid = ").append("'").append(lang).append("' ");
	      sql.append(" where a.freceiverid = ? ");
	      paramList.add(Long.valueOf(userId));
	      if (StringUtils.isNotEmpty(entityNumber)) {
	          sql.append(" and a.fentitynumber = ? ");
	          paramList.add(entityNumber);
	      } 
	      if (WfUtils.isNotEmpty(typeId)) {
	          sql.append(" and a.ftype = ? ");
	          paramList.add(typeId);
	      } 
	      if (WfUtils.isNotEmpty(readstate)) {
	    	  sql.append(" and a.freadstate = ? ");
	    	  paramList.add(readstate);
	      } 
	      if (StringUtils.isNotBlank(filterSql.get("sqlFilters"))) {
	    	  // Filter fragments use c as the receiver alias, so each c. is replaced with a.
	    	  // wrapNewSqlParams also maps a.fid to a.fmessageid, because here a is the receiver
	    	  // table, whose message-id column is fmessageid.
	    	  String str = wrapNewSqlParams(filterSql.get("sqlFilters"), paramList);
	    	  // 将老消息中心的表别名替换为接收表别名
	    	  str = str.replace("c.", "a.");
	    	  sql.append(str);
	      }
	      if (WfUtils.isNotEmpty(orderby)) {
	    	  // The ordering text gets the same c. to a. rewrite.
	    	  if (orderby.contains("c.")) {
	    		  orderby = orderby.replace("c.", "a.");
	    	  }
	          sql.append(" order by ").append(orderby).append(";");
	      } else {
	          sql.append(" order by a.fcreatedate desc;");
	      } 
	      Map<String, Object> m = new HashMap<>();
	      m.put("sql", sql.toString());
	      m.put("params", paramList);
	      return m;
	}
	
	/**
	 * (老消息中心)- 获取消息数量查询sql
	 * @param userId
	 * @param entityNumber
	 * @param typeId
	 * @param readstate
	 * @param filterSql
	 * @return
	 */
	private static Map<String, Object> getJoinQueryCountSql(String userId,
			String entityNumber, Long typeId, String readstate, Map<String, Map<String, List<Object>>> filterSql) {
		// Builds the joined count query with the same paired conditions as the list query. The
		// localized join to message_l is added only when a filter fragment exists, since none of
		// the count's own conditions use alias b. The filter is appended after that join and again
		// after the where clause, and each time its values are added to paramList.
		List<Object> paramList = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("select count(1) count from t_wf_msgreceiver c ");
		sql.append("inner join t_wf_message a on c.fmessageid = a.fid and c.freceiverid = ? ");
		paramList.add(Long.valueOf(userId));
		if (WfUtils.isNotEmpty(entityNumber)) {
			sql.append(" and a.fentitynumber = ? ");
			paramList.add(entityNumber);
		}
		if (WfUtils.isNotEmpty(typeId)) {
			sql.append(" and a.ftype = ? ");
			paramList.add(typeId);
		}
		if (WfUtils.isNotEmpty(readstate)) {
			sql.append(" and c.freadstate = ? ");
			paramList.add(readstate);
		}
		if (filterSql != null && StringUtils.isNotBlank(filterSql.get("sqlFilters"))) {
			sql.append(" left join t_wf_message_l b on a.fid = b.fid and b.flocaleid = ");
			sql.append("'").append(RequestContext.get().getLang().toString()).append("' ");
			sql.append(wrapSqlParams(filterSql.get("sqlFilters"), paramList));
		}
		sql.append(" where c.freceiverid = ? ");
		paramList.add(Long.valueOf(userId));
		if (WfUtils.isNotEmpty(entityNumber)) {
			sql.append(" and a.fentitynumber = ? ");
			paramList.add(entityNumber);
		}
		if (WfUtils.isNotEmpty(typeId)) {
			sql.append(" and a.ftype = ? ");
			paramList.add(typeId);
		}
		if (WfUtils.isNotEmpty(readstate)) {
			sql.append(" and c.freadstate = ? ");
			paramList.add(readstate);
		}
		if (filterSql != null && StringUtils.isNotBlank(filterSql.get("sqlFilters"))) {
			sql.append(wrapSqlParams(filterSql.get("sqlFilters"), paramList));
		}
		sql.append(";");
		Map<String, Object> m = new HashMap<>();
		m.put("sql", sql.toString());
		m.put("params", paramList);
		return m;
	}
	
	/**
	 * (新消息中心)- 获取消息接收表数量查询sql
	 * @param userId
	 * @param entityNumber
	 * @param typeId
	 * @param readstate
	 * @param filterSql
	 * @return
	 */
	private static Map<String, Object> getJoinQueryCountSqlNew(String userId,
			String entityNumber, Long typeId, String readstate, Map<String, Map<String, List<Object>>> filterSql) {
		// Counts one user's receiver rows from the receiver table alone. As in the joined count,
		// the receiver_l join and a first copy of the filter are added only when a filter exists.
		// The filter is rewritten through wrapNewSqlParams and the c. to a. replacement, and its
		// values are added to paramList at each of its two appends.
		List<Object> paramList = new ArrayList<>();
		StringBuilder sql = new StringBuilder();
		sql.append("select count(1) count from t_wf_msgreceiver a ");
		if (filterSql != null && StringUtils.isNotBlank(filterSql.get("sqlFilters"))) {
			sql.append(" left join t_wf_msgreceiver_l b on a.fid = b.fid and b.flocaleid = ");
			sql.append("'").append(RequestContext.get().getLang().toString()).append("' ");
			String str = wrapNewSqlParams(filterSql.get("sqlFilters"), paramList);
			str = str.replace("c.", "a.");
			sql.append(str);
		}
		sql.append(" where a.freceiverid = ? ");
		paramList.add(Long.valueOf(userId));
		if (WfUtils.isNotEmpty(entityNumber)) {
			sql.append(" and a.fentitynumber = ? ");
			paramList.add(entityNumber);
		}
		if (WfUtils.isNotEmpty(typeId)) {
			sql.append(" and a.ftype = ? ");
			paramList.add(typeId);
		}
		if (WfUtils.isNotEmpty(readstate)) {
			sql.append(" and a.freadstate = ? ");
			paramList.add(readstate);
		}
		if (filterSql != null && StringUtils.isNotBlank(filterSql.get("sqlFilters"))) {
			String str = wrapNewSqlParams(filterSql.get("sqlFilters"), paramList);
			str = str.replace("c.", "a.");
			sql.append(str);
		}
		sql.append(";");
		Map<String, Object> m = new HashMap<>();
		m.put("sql", sql.toString());
		m.put("params", paramList);
		return m;
	}
	
	/**
	 * Treats each map key as an SQL fragment and its list as that fragment's ? values. Every key's
	 * values are appended to paramList, and the last key iterated is returned as the fragment, so
	 * a single-key map returns that key. An empty map returns an empty string and adds nothing.
	 */
	private static String wrapSqlParams(Map<String, List<Object>> filterSql, List<Object> paramList) {
		Set<String> keys = filterSql.keySet();
		String sql = "";
		for (String s : keys) {
			sql = s;
			paramList.addAll(filterSql.get(sql));
		}
		return sql;
	}
	
	// 将过滤条件中的a.fid替换为接收表的a.fmessageid
	private static String wrapNewSqlParams(Map<String, List<Object>> filterSql, List<Object> paramList) {
		// Works like wrapSqlParams, but a key containing a.fid is also rewritten to a.fmessageid,
		// and the entry is replaced in the caller's map. A later call on the same map therefore
		// sees the rewritten key. replaceAll treats the pattern as a regular expression, so its
		// dot matches any character.
		Set<String> keys = filterSql.keySet();
		String sql = "";
		for (String s : keys) {
			sql = s;
			paramList.addAll(filterSql.get(sql));
			if (s.contains("a.fid")) {
				sql = s.replaceAll("a.fid", "a.fmessageid");
				List<Object> v = filterSql.remove(s);
				filterSql.put(sql, v);
			}
		}
		return sql;
	}
	
	/**
	 * 获取短信使用数量
	 * @return SmsUsingQuantities
	 */
	public static SmsUsingQuantities getSmsUsingQuantitySummary() {
		// Sums SMS usage across all accounts of the current tenant by switching the request
		// context to each account in turn. The caller's context is saved first and set back in
		// finally. The summed total is then set as both the total and the success count.
		Long totalSum = 0L;
		Long failSum = 0L;
		SmsUsingQuantities smsUsingQuantities = new SmsUsingQuantities(totalSum, failSum, totalSum - failSum);
		
		RequestContext contextCopy = RequestContext.get();
		try {
		    String tenantId = RequestContext.get().getTenantId();
		    List<Account> accounts = AccountUtils.getAllAccounts(tenantId);
		    for (Account account : accounts) {
			    // A fresh context is created for each account and given that account's account id
			    // and tenant id, so the queries below run under that context.
			    RequestContext context = RequestContext.create();
			    context.setAccountId(account.getAccountId());
			    context.setTenantId(account.getTenantId());
			    
			    try {
				    QFilter q1 = new QFilter("number", "=", "hiSmsNumberCalculate");
					// Accounts without a hiSmsNumberCalculate repair task are skipped.
					DynamicObjectCollection repairtaskCl = QueryServiceHelper.query("wf_repairtask", "id,state", new QFilter[] {q1});
					if (WfUtils.isEmptyForCollection(repairtaskCl)) {
						continue;
					}
					
					Object msgObj = MessageServiceUtil.getConfigCenterProperty("message", "msg.sms.msgcreatedate");
					Object hiMsgObj = MessageServiceUtil.getConfigCenterProperty("message", "msg.sms.himsgcreatedate");
					Object failMsgObj = MessageServiceUtil.getConfigCenterProperty("message", "msg.sms.failmsgcreatedate");
					// The stored count is added only when the repair task state is FINISHED and
					// none of the three msg.sms create-date properties is set in the config
					// center. The value comes from the newest wf_smsusingquantity row by
					// permitEndDate.
					if ("FINISHED".equals(repairtaskCl.get(0).getString("state")) && msgObj == null && hiMsgObj == null
							&& failMsgObj == null) {
						DynamicObjectCollection cl = 
								QueryServiceHelper.query("wf_smsusingquantity", "id, smsNumber, permitEndDate", null, "permitEndDate desc", 1);
						if (WfUtils.isNotEmptyForCollection(cl)) {
							String smsNumber = cl.get(0).getString("smsNumber");
							try {
								// A value carrying the fixed marker prefix is passed to
								// Encrypters.decode before parsing. An empty value adds 0, and a
								// decode or parse failure is logged and adds nothing.
								smsNumber = smsNumber.startsWith("d@f*g:") ? Encrypters.decode(smsNumber) : smsNumber;
								totalSum += WfUtils.isNotEmpty(smsNumber) ? Long.parseLong(smsNumber) : 0;
							} catch(Exception e) {
								logger.error("getSmsUsingQuantitySummary is error, errorinfo is : 短信使用数量被破坏，解密失败，默认给0");
							}
						}
					}
			    } catch (Exception e) {
			    	// Any other failure for one account is logged, and the loop continues with the
			    	// next account.
			    	logger.error("smsUsingQuantitySummary-" + WfUtils.getExceptionStacktrace(e));
			    }
		    }
		} finally {
		    // The saved context object is set back after a create call, so later
		    // RequestContext.get calls on this path return the caller's context again.
		    RequestContext.create();
		    RequestContext.set(contextCopy);
		}
		
		smsUsingQuantities.setTotalSum(totalSum);
		smsUsingQuantities.setSuccessSum(totalSum);
		return smsUsingQuantities;
	}
	
	/**
	 * Rebuilds a MessageInfo from a loaded message row. Localized title, content, sender name and
	 * tag are copied as LocaleStrings, the user list starts empty, and the send time comes from
	 * createdate rather than sendtime. Params are parsed from config only when it is neither empty
	 * nor {}, and attachment data is downloaded only if those params hold attachmentUrls. type is
	 * copied as the stored string.
	 */
	public static MessageInfo db2MessageInfoConverter(DynamicObject message) {
		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setId(message.getLong("id"));
		messageInfo.setMessageTitle(message.getLocaleString("title"));
		messageInfo.setMessageContent(message.getLocaleString("content"));
		messageInfo.setUserIds(new ArrayList<Long>());
		messageInfo.setSenderId(message.getLong("sender"));
		messageInfo.setMessageSenderName(message.getLocaleString("sendername"));
		messageInfo.setNotifyType(message.getString("channels"));
		String config = message.getString("config");
		if (WfUtils.isNotEmpty(config) && !"{}".equals(config)) {
			Map<String, Object> param = SerializationUtils.fromJsonString(config, Map.class);
			messageInfo.setParams(param);
			if (param.containsKey("attachmentUrls")) {
				MessageAttachmentUtils.downloadAttachmentData(messageInfo);
			}
		}
		messageInfo.setSendTime(message.getDate("createdate"));
		messageInfo.setType(message.getString("type")); //设置类型名称
		messageInfo.setContentUrl(message.getString("contenturl"));
		messageInfo.setMobContentUrl(message.getString("mobcontenturl"));
		messageInfo.setEntityNumber(message.getString("entitynumber"));
		messageInfo.setOperation(message.getString("operation")); // 消息依赖单据操作号
		messageInfo.setBizDataId(message.getLong("bizdataid"));
		messageInfo.setMessageTag(message.getLocaleString("tag"));
		messageInfo.setSource(message.getString("source"));
		messageInfo.setTplScene(message.getString("tplscene"));
		messageInfo.setToAll(message.getBoolean("toall"));
		return messageInfo;
	}
	
}
