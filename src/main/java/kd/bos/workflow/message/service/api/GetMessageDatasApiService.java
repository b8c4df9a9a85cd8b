/*
 * Answers an API call with one page of message-center messages for a single user, narrowed by
 * optional filters. doCustomService first checks the paging values, then picks the target user
 * from the request or the session. It lets the call go on only when that user is the caller or the
 * caller has message-query permission for them. It then gathers the filters into a map and hands
 * them, with start and limit, to MessageCenterServiceImpl.getMessageByFilter. Each stage answers
 * with ApiResult.fail and a localized message when it rejects the input.
 */
package kd.bos.workflow.message.service.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.engine.WfPermUtils;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

/**
 * <pre>
 * 消息中心 Open API
 * 按过滤条件分页查询指定用户的消息数据。
 * </pre>
 */
public class GetMessageDatasApiService implements IBillWebApiPlugin {
    private static Log logger = LogFactory.getLog(GetMessageDatasApiService.class);
    private static final String ENTITYNUMBER="entityNumber";
    private static final String TAGS="tags";
    private static final String TITLE="title";
    private static final String MSGTYPE="msgType";
    private static final String LINKMSGTYPE="linkMsgType";
    private static final String UNREAD="unread";
    private static final String START="start";
    private static final String LIMIT="limit";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
    	try{
    	    // start and limit must both be present and parse as int, with start at least 0 and
    	    // limit from 0 to 10000. For example, start "0" with limit "20000" fails here, and a
    	    // limit of "abc" throws and is caught just below.
    	    if(params.get(START)==null||Integer.parseInt(String.valueOf(params.get(START)))<0||params.get(LIMIT)==null||Integer.parseInt(String.valueOf(params.get(LIMIT)))<0||Integer.parseInt(String.valueOf(params.get(LIMIT)))>10000){
    	        return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetMessageDatasApiService_0", "bos-wf-message"));
    	    }
    	}catch (NumberFormatException e) {
    	    return ApiResult.fail(ResManager.loadKDString("参数错误，请检查。", "GetMessageDatasApiService_0", "bos-wf-message"));
    	}
        logger.info("GetMessageDatasApiService-otherSystemStartInvokeApi");
        String userId = "";
        int start = 0;
        int limit = 0;
    	Map<String,Object> filterParams=new HashMap<>();
    	try{
            // The camelCase key wins over the lowercase key. The user of the request context is
            // used only when neither key holds a non-empty value.
            if (WfUtils.isNotEmptyString(params.get("userId"))) {
            	userId = params.get("userId").toString();
            } else if (WfUtils.isNotEmptyString(params.get("userid"))) {
            	userId = params.get("userid").toString();
            } else {
            	userId = RequestContext.get().getUserId();
            }
            // A non-numeric userId makes Long.parseLong throw, which the catch at the end of this
            // block turns into a format error. Because of the short-circuit, the permission lookup
            // runs only when the target user is not the caller.
            if (RequestContext.get().getCurrUserId() == Long.parseLong(userId) || WfPermUtils.hasMessageQueryPerm("api_v1", Long.valueOf(userId))) {
                String entityNumber = "";
                String msgType = "";
                // linkMsgType defaults to "all" when neither key variant is supplied.
                String linkMsgType = "all";
                if (WfUtils.isNotEmptyString(params.get(ENTITYNUMBER))) {
                	entityNumber=params.get(ENTITYNUMBER).toString();
                }else if(WfUtils.isNotEmptyString(params.get("entitynumber"))){
                	entityNumber=params.get("entitynumber").toString();
                }
                if (WfUtils.isNotEmptyString(params.get(MSGTYPE))) {
                	msgType=params.get(MSGTYPE).toString();
                }else if(WfUtils.isNotEmptyString(params.get("msgtype"))) {
                	msgType=params.get("msgtype").toString();
                }
                // The type must exactly equal the number of one of the msg_type records, all of
                // which are loaded with no filter. An unknown type fails before any message query
                // runs.
                if (WfUtils.isNotEmpty(msgType)) {
                	//验证消息类型是否存在
            		boolean isMsgTypeExist = false;
                    DynamicObject msgTypes[] = BusinessDataServiceHelper.load("msg_type", "id, number", null);
                    if (msgTypes != null) {
                        for (DynamicObject msgtype : msgTypes)
                            if (msgtype.getString("number").equals(msgType)) {
                                isMsgTypeExist = true;
                                break;
                            }
                    }
                    if(!isMsgTypeExist){
                        return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetMessageDatasApiService_1", "bos-wf-message"));
                    }
                }
                if (WfUtils.isNotEmptyString(params.get(LINKMSGTYPE))) {
                	linkMsgType=params.get(LINKMSGTYPE).toString();
                }else if(WfUtils.isNotEmptyString(params.get("linkmsgtype"))) {
                	linkMsgType=params.get("linkmsgtype").toString();
                }
                
                String tags="";
                String title="";
                boolean unread=false;
                
                // The tag filter is read only from the key "tag", while title and unread accept
                // only their lowercase keys.
                if (WfUtils.isNotEmptyString(params.get("tag"))) {
                	tags=params.get("tag").toString();
                }
                if (WfUtils.isNotEmptyString(params.get("title"))) {
                	title=params.get("title").toString();
                }
                if (WfUtils.isNotEmptyString(params.get("unread"))) {
                	// Boolean.parseBoolean gives true only for "true" in any letter case, so a
                	// value such as "yes" means false.
                	unread=Boolean.parseBoolean(params.get("unread").toString());
                }
                // The map always uses the camelCase keys, whichever key variant the caller sent.
                filterParams.put(ENTITYNUMBER, entityNumber);
                filterParams.put(TAGS, tags);
                filterParams.put(MSGTYPE, msgType);
                filterParams.put(TITLE, title);
                filterParams.put(LINKMSGTYPE, linkMsgType);
                filterParams.put(UNREAD, unread);
                // These parses cannot fail here, since the same values passed the check at the
                // top.
                start = Integer.parseInt(params.get("start").toString());
                limit = Integer.parseInt(params.get("limit").toString());
            } else {
                return ApiResult.fail(ResManager.loadKDString("当前调用人不具备消息查询权限或不属于用户授权的组织，请检查。", "GetMessageDatasApiService_2", "bos-wf-message"));
            }
        }catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("参数格式错误，请检查。", "GetMessageDatasApiService_1", "bos-wf-message"));
        }

    	try{
    	    // Only a KDException from the query is turned into an ApiResult.ex answer. Other
    	    // runtime exceptions leave the method uncaught.
    	    MessageCenterServiceImpl messageService = new MessageCenterServiceImpl();
            List<Map<String, Object>> messageDatas = messageService.getMessageByFilter(userId,start,limit,filterParams);
            return ApiResult.success(messageDatas);
    	}catch (KDException e) {
            return ApiResult.ex(e);
        }
    }
}
