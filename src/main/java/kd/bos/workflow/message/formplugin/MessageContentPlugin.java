/*
 * Shows the detail of a workflow message and opens the page the message links to. When the form
 * gets new data, it loads the message by the "pkId" custom parameter and checks that the current
 * user is one of its receivers. It then takes the localized body, or the summary if the body is
 * empty, checks the HTML against tag, attribute and link whitelists, and puts the result in the
 * Html control. The message's link URL gets app type and message id appended, is kept in the page
 * cache, and unhides the link button. A click parses that URL into list, bill, report or plain
 * form show parameters, and reuses an open tab through page ids recorded in the page caches.
 */
package kd.bos.workflow.message.formplugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.message.utils.MessageSystemParamterUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.workflow.engine.ArchiveService;
import kd.bos.workflow.engine.WfUtils;
import kd.bos.workflow.engine.msg.ArchiveRouteIndexCondition;
import kd.bos.workflow.message.service.util.MessageHtmlTagsWhiteList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * MessageContentPlugin
 * 工作流消息详情插件
 */
public class MessageContentPlugin extends AbstractFormPlugin implements ItemClickListener {
    private static Log logger = LogFactory.getLog(MessageContentPlugin.class);
    private static final String CONTENT = "content";
    private static final String CONTENTSUMMARY = "content_summary";
    private static final String CONTENTURL = "contenturl";
    private static final String MESSAGEENTITY = "wf_msg_message";
    private static final String DEADLETTERJOB = "wf_deadletterjob";
    private static final String TABKEY = "_submaintab_";
    private static final String FORMID = "formId";
    private static final String CAPTION = "caption";
    private static final String OPERATIONSTATUS = "operationStatus";
    private static final String VIEW = "view";
    private static final String EDIT = "edit";
    private static final String ADDNEW = "addnew";
    private static final String AUDIT = "audit";
    private static final String SUBMIT = "submit";
    private static final String OPENSTYLE = "openStyle";
    private static final String APPTYPE = "&apptype=";
    private static final String MCENTER = "mcenter";
    private static final String MSGID = "&msgId=";
    private static final String ID = "id";
    private static final String BILLFORMID = "billFormId";
    /**
     * One MiB in characters; only half of it, 524288 characters, is kept of an over-long message
     * body.
     */
    private static final int CONTENTSIZELIMIT = 1024 * 1024;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The button key matches the message field key, so click() receives this button's events
        // and can tell them apart by that key.
        Button btnUrl = this.getControl(CONTENTURL);
        btnUrl.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Hidden first, so every early return below leaves the link button hidden.
        this.getView().setVisible(Boolean.FALSE, new String[]{CONTENTURL});
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        DynamicObject messageObject = null;
        try {
            // A missing or non-numeric pkId throws; the catch only logs it, messageObject stays
            // null, and the method ends at the null check after the try.
            Long messageId = Long.valueOf((String) customParams.get("pkId"));
            messageObject = BusinessDataServiceHelper.loadSingle(messageId, MESSAGEENTITY);
            if (messageObject == null) {
                this.getView().showMessage(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。", "MessageContentPlugin_1", "bos-wf-message"));
                return;
            }
            //权限校验
            boolean isValidateReceiver = false;
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            QFilter f1 = new QFilter("messageid", "=", messageId);
            QFilter f2 = new QFilter("receiverid", "=", userId);
            // The message id and the current user id must both match a row of wf_msg_receiver; if
            // not, nothing is rendered and only a log line is written.
            isValidateReceiver = QueryServiceHelper.exists("wf_msg_receiver", new QFilter[]{f1, f2});
            if (!isValidateReceiver) {
                logger.info(String.format("MessageContentPlugin, messageId [%s] userId[%s] isValidateReceiver is false", messageId, userId));
                return;
            }

        } catch (Exception e2) {
            logger.info(String.format("MessageContentPlugin, messageId [%s] is error: %s", customParams.get("pkId"), WfUtils.getExceptionStacktrace(e2)));
        }
        if (messageObject == null) {
            logger.info("MessageContentPlugin, message is null");
            return;
        }
        Html html = (Html)this.getView().getControl(CONTENT);
        // 内容为空时使用内容摘要
        ILocaleString contentStr = messageObject.getLocaleString(CONTENT);
        // Empty string is the fallback, so the summary branch below runs when the body has neither
        // a locale value nor a string form.
        String messageContent = getMessageContent(contentStr, "");
        if (WfUtils.isEmpty(messageContent)) {
            ILocaleString contentSummary = messageObject.getLocaleString(CONTENTSUMMARY);
            if (WfUtils.isNotEmpty(contentSummary)) {
                messageContent = contentSummary.toString();
            }
        } else if (messageContent.length() > CONTENTSIZELIMIT / 2){//截断过长的内容
          messageContent = messageContent.substring(0, CONTENTSIZELIMIT / 2);
        }
        //系统通知附加查看详情链接
        if(1223746113903789056L == messageObject.getLong("type")){
            String config = messageObject.getString("config");
            Map<String,Object> c = SerializationUtils.fromJsonString(config,Map.class);
            if(!c.isEmpty() && StringUtils.isNotBlank(c.get("systemNotice"))){
                Map<String,Object> systemNotice = (Map<String,Object>)c.get("systemNotice");
                if(StringUtils.isNotBlank(systemNotice.get("url"))){
                    String url = (String)systemNotice.get("url");
                    // The link is appended before filtering, so it goes through the same whitelist
                    // checks; a url outside the link whitelist loses its href.
                    messageContent = new StringBuilder(messageContent).append("<a href='").append(url).append("' target='_blank'>").append(ResManager.loadKDString("查看详情", "MessageContentPlugin_2", "bos-wf-message")).append("</a>").toString();
                }
            }

        }
        String content = filterMessageContent(messageContent);
        // Newlines turn into <br/> only when the filtered text has no closing table tag, e.g.
        // "a\nb" becomes "a<br/>b"; these tags are added after filtering and are not checked.
        if (!content.contains("</table>")) {
            final Pattern pattern = Pattern.compile("(\r\n|\n)");
            final Matcher matcher = pattern.matcher(content);
            if (matcher.find()) {
                content = matcher.replaceAll("<br/>");
            }
        }
        html.setConent(content);
        String contentUrl = messageObject.getString(CONTENTURL);
        if (StringUtils.isNotEmpty(contentUrl)) {
            StringBuilder newContentUrl = new StringBuilder(contentUrl);
            // The parts start with "&", so "...?formId=f&pkId=5" becomes
            // "...?formId=f&pkId=5&apptype=mcenter&msgId=123" for message 123.
            contentUrl = newContentUrl.append(APPTYPE).append(MCENTER).append(MSGID).append(messageObject.getLong(ID)).toString();
            //判断死信作业是否已经被处理过，如果清除跳转信息，则不显示查看详情页
            Map<String, Object> paramMap = WfUtils.parseUrlParams(contentUrl);
            final String formId = (String) paramMap.get(FORMID);
            if (formId != null && DEADLETTERJOB.equalsIgnoreCase(formId)) {
                //判断死信作业是否存在
                Long deadletterJobId = Long.parseLong((String) paramMap.get("pkId"));
                boolean deadLetterJobIsExist = QueryServiceHelper.exists(DEADLETTERJOB, deadletterJobId);
                // The button appears only while the job record still exists; otherwise it stays
                // hidden and no URL is cached.
                if (deadLetterJobIsExist) {
                    getPageCache().put(CONTENTURL, contentUrl);
                    this.getView().setVisible(Boolean.TRUE, new String[]{CONTENTURL});
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{CONTENTURL});
                }
            } else {
                // The URL is cached before the button is shown, because click() reads it back from
                // the page cache.
                getPageCache().put(CONTENTURL, contentUrl);
                this.getView().setVisible(Boolean.TRUE, new String[]{CONTENTURL});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{CONTENTURL});
        }
    }
    /**
     * 	净化处理消息中心消息详情中的标签
     */
    private String filterMessageContent(String content) {
        // A null or blank result means the check rejected the markup, so all tags are dropped and
        // only Jsoup's plain text of the content is shown.
        String htmlContent = isNeedSanitizeHtml(content);
        if (StringUtils.isBlank(htmlContent)) {
            htmlContent = Jsoup.parse(content).text();
        }
        return htmlContent;
    }

    /**
     * 	判断当前消息内容标签是否在白名单中 如果解析异常也表示有问题需要返回空让消息内容中的所以标签都失效
     */
    private String isNeedSanitizeHtml(String content) {
        Map<String, String> htmlTagsWhiteList = MessageHtmlTagsWhiteList.getWhitelist();
        // The returned value is this copy, which may lose href attributes below, not the content
        // parameter.
        String htmlContent = content;
        try {
            // Text without both angle brackets is not parsed and comes back unchanged.
            if (content.contains("<") && content.contains(">")) {
                Document doc = Jsoup.parse(content);
                Elements elems = doc.getAllElements();
                for (int i = 0; i < elems.size(); i++) {
                    String tagName = elems.get(i).tagName();
                    // Jsoup wraps a fragment in a document with html, head and body elements, so
                    // those wrappers and the document root are skipped.
                    if ("#root".equals(tagName) || "html".equals(tagName) || "head".equals(tagName)
                            || "body".equals(tagName) || StringUtils.isBlank(tagName)) {
                        continue;
                    }
                    // 如果不在标签白名单中
                    if (!htmlTagsWhiteList.containsKey(tagName)) {
                        return null;
                    }
                    // The allowed attributes for a tag are one string, and an attribute name
                    // passes when it occurs anywhere inside it; style passes for every whitelisted
                    // tag.
                    String tagProperty = htmlTagsWhiteList.get(tagName);
                    // 如果有属性不在白名单中
                    Attributes attributes = elems.get(i).attributes();
                    List<Attribute> attributeList = attributes.asList();
                    for (int j = attributeList.size() - 1; j >= 0; j--) {
                        Attribute attribute = attributeList.get(j);
                        if (!(tagProperty.contains(attribute.getKey()) || StringUtils.equals(attribute.getKey(), "style"))) {
                            return null;
                        }
                        // url不在白名单也不支持
                        if ("href".equals(attribute.getKey()) && "a".equals(tagName)
                                && !isURLWhiteList(attribute.getValue())) {
                            logger.info("nodisable url is : " + attribute.getValue());
                            String value = attribute.getValue();
                            // Quoting makes characters such as "." and "?" in the URL match
                            // literally.
                            value = Pattern.quote(value);
                            final Pattern pattern = Pattern.compile("href=(\\s*)(\"|')?" + value + "(\\s*)(\"|')?",
                                    Pattern.CASE_INSENSITIVE);
                            final Matcher matcher = pattern.matcher(htmlContent);
                            htmlContent = matcher.replaceAll("");

                        }
                        // 如果有事件
                        if (attribute.getKey().startsWith("on")) {
                            return null;
                        }
                    }
                }
                // 原文中的链接写法与解析后的不同（如含字符实体）时未能去掉，仍有不在白名单的链接则不按html显示
                for (Element link : Jsoup.parse(htmlContent).select("a[href]")) {
                    if (!isURLWhiteList(link.attr("href"))) {
                        return null;
                    }
                }

            }
        } catch (Exception e) {
            // A parse failure counts as rejection, so filterMessageContent falls back to plain
            // text.
            htmlContent = null;
            logger.info("MessageContestPlugin -- isNeedSanitizeHtml : parse messagecontent is fail :" + e.getMessage());
        }
        return htmlContent;
    }

    /**通过网址白名单批量匹配
     */
    private boolean isURLWhiteList(String url) {
        // A blank URL never matches.
        if (StringUtils.isNotBlank(url)) {
            String linkWhiteList = MessageSystemParamterUtils.getLinkWhiteList();
            logger.info("whiteList is :" + linkWhiteList + "url is" + url);
            // Entries are split on commas and not trimmed, so a space after a comma becomes part
            // of that prefix.
            String[] linkArr = linkWhiteList.split(",");
            for (int i = 0; i < linkArr.length; i++) {
                // 空的白名单项不匹配任何网址，白名单项之后须是路径、参数或锚点的开始
                if (StringUtils.isNotBlank(linkArr[i]) && url.startsWith(linkArr[i]) && (url.length() == linkArr[i].length()
                        || linkArr[i].endsWith("/") || "/?#".indexOf(url.charAt(linkArr[i].length())) >= 0)) {
                    return true;
                }
            }
        }
        return false;
    }


    public void beforeClosed(BeforeClosedEvent e) {
        IPageCache pageCache = this.getPageCache();
        // Drops the cached link URL so it does not outlive this form.
        pageCache.remove(CONTENTURL);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if (StringUtils.equals(source.getKey(), CONTENTURL)) {
            Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
            Long messageId = Long.parseLong((String) map.get("pkId"));
            // The message is checked again at click time, since it may have been deleted after the
            // form opened.
            boolean exists = QueryServiceHelper.exists(MESSAGEENTITY, messageId);
            if (!exists) {
                this.getView().showMessage(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。", "MessageContentPlugin_1", "bos-wf-message"));
                return;
            }
            // Type 1 is passed, so the target page opens in the view two levels up.
            showContentPage(messageId, this.getPageCache().get(CONTENTURL));
        }

    }

    /**
     * 显示消息内容链接界面
     */
    private void showContentPage(long messageId, String url) {
        // Type 1 makes showContent and the page-id helpers use both this view and its parent.
        showContent(this.getView(), messageId, url, 1);
    }

    /**显示消息详情页面
     */
    public void showContent(IFormView view, long messageId, String url, int type) {
        // 检验当前页签中是否已经存在相应页签，如果存在则定位至相应页签
        if (hasCurrentPageTab(view, messageId, type)) {
            return;
        }
        //标准的通用参数
        FormShowParameter viewParameter = null;

        // Every query parameter of the URL becomes a custom parameter of the opened page.
        Map<String, Object> paramMap = WfUtils.parseUrlParams(url);
        paramMap.put("isIgnoreLicense", Boolean.TRUE.booleanValue());
        String formId = (String) paramMap.get(FORMID);
        // Without formId nothing can be opened, so the same message as for a deleted record is
        // shown.
        if (WfUtils.isEmpty(formId)) {
            view.showMessage(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。", "MessageContentPlugin_1", "bos-wf-message"));
            return;
        }
        // A new tab is the default; only openStyle "modal", in any case, gives a modal window.
        ShowType openStyle = ShowType.NewTabPage;
        if (paramMap.get(OPENSTYLE) != null) {
            String os = (String) paramMap.get(OPENSTYLE);
            if (os.equalsIgnoreCase("modal")) {// 模态窗口
                openStyle = ShowType.Modal;
            } else {
                openStyle = ShowType.NewTabPage;
            }
        }

        String billFormId = "";
        String entityId = null;
        //处理单据视图
        if ("bos_list".equals(formId)
                && StringUtils.isNotBlank(paramMap.get(BILLFORMID))) {
            billFormId = (String) paramMap.get(BILLFORMID);
            entityId = FormMetadataCache.getFormConfig(billFormId).getEntityTypeId();
        } else {
            entityId = FormMetadataCache.getFormConfig(formId).getEntityTypeId();
        }
        MainEntityType entityType = null;
        if (WfUtils.isNotEmpty(entityId)) {
            entityType = EntityMetadataCache.getDataEntityType(entityId);
        }
        // Bill entities open as a list or a bill; a non-bill entity with type=report opens as a
        // report; anything else opens as a plain form.
        if (entityType instanceof BillEntityType) {
            if (paramMap.containsKey("type") && "list".equals(paramMap.get("type"))) {
                //显示单据列表
                ListShowParameter parameter = new ListShowParameter();
                // getPageId also records the new page id so a later click finds this tab.
                parameter.setPageId(getPageId(view, messageId, type));
                parameter.getOpenStyle().setTargetKey(TABKEY);
                parameter.getOpenStyle().setShowType(openStyle);
                parameter.setCustomParams(paramMap);
                if (StringUtils.isNotBlank(paramMap.get(CAPTION))) {
                    parameter.setCaption((String) paramMap.get(CAPTION));
                }
                // Falls back to formId when the URL was not a bos_list URL.
                billFormId = StringUtils.isNotBlank(billFormId) ? billFormId
                        : (String) paramMap.get(FORMID);
                parameter.setBillFormId(billFormId);
                // The list form defaults to bos_list unless list_formId is given.
                String listFormId = StringUtils.isBlank(paramMap.get("list_formId")) ? "bos_list" : (String) paramMap.get("list_formId");
                parameter.setFormId(listFormId);

                parameter.setHasRight(Boolean.TRUE);
                viewParameter = parameter;
            } else {
                //显示单据详情
                // 添加相应页签及标识
                BillShowParameter parameter = new BillShowParameter();
                parameter.setPageId(getPageId(view, messageId, type));
                parameter.getOpenStyle().setTargetKey(TABKEY);
                parameter.getOpenStyle().setShowType(openStyle);
                parameter.setCustomParams(paramMap);
                if (StringUtils.isNotBlank(paramMap.get(CAPTION))) {
                    parameter.setCaption((String) paramMap.get(CAPTION));
                }
                parameter.setFormId(formId);
                parameter.setPkId((String) paramMap.get("pkId"));

                // 赋予权限
                parameter.setHasRight(Boolean.TRUE);
                // 设置状态
                Object operationStatus = paramMap.get(OPERATIONSTATUS);
                if (VIEW.equals(operationStatus)) {
                    parameter.setBillStatus(BillOperationStatus.VIEW);
                } else if (EDIT.equals(operationStatus)) {
                    parameter.setBillStatus(BillOperationStatus.EDIT);
                } else if (ADDNEW.equals(operationStatus)) {
                    // For a new bill, the pkId set above is cleared so no existing record is
                    // loaded.
                    parameter.setPkId(null);
                    parameter.setBillStatus(BillOperationStatus.ADDNEW);
                } else if (AUDIT.equals(operationStatus)) {
                    parameter.setBillStatus(BillOperationStatus.AUDIT);
                } else if (SUBMIT.equals(operationStatus)) {
                    parameter.setBillStatus(BillOperationStatus.SUBMIT);
                }
                viewParameter = parameter;
            }
        } else if (paramMap.containsKey("type") && "report".equals(paramMap.get("type"))) {
            //显示报表
            ReportShowParameter parameter = new ReportShowParameter();
            parameter.setPageId(getPageId(view, messageId, type));
            parameter.getOpenStyle().setTargetKey(TABKEY);

            parameter.getOpenStyle().setShowType(openStyle);
            parameter.setCustomParams(paramMap);
            if (StringUtils.isNotBlank(paramMap.get(CAPTION))) {
                parameter.setCaption((String) paramMap.get(CAPTION));
            }
            parameter.setFormId(formId);

            parameter.setHasRight(Boolean.TRUE);
            viewParameter = parameter;
        } else {
            // 添加相应页签及标识
            FormShowParameter parameter = new FormShowParameter();
            parameter.setPageId(getPageId(view, messageId, type));
            parameter.getOpenStyle().setTargetKey(TABKEY);
            parameter.getOpenStyle().setShowType(openStyle);
            parameter.setCustomParams(paramMap);
            if (StringUtils.isNotBlank(paramMap.get(CAPTION))) {
                parameter.setCaption((String) paramMap.get(CAPTION));
            }

            // Conversion-operation links open the approval page in view-only mode instead of their
            // own form.
            if ("botp_convertop".equals(formId)) {
                parameter.setFormId("wf_approvalpage_bac");
                parameter.setCustomParam("onlyView", Boolean.TRUE);
            } else {
                parameter.setFormId(formId);
            }
            // Called after the form id is set, so a redirected botp_convertop link is also checked
            // for an archive route.
            setArchiveRoute4WF(parameter);
            // 设置状态
            Object operationStatus = paramMap.get(OPERATIONSTATUS);
            if (VIEW.equals(operationStatus)) {
                parameter.setStatus(OperationStatus.VIEW);
            } else if (EDIT.equals(operationStatus)) {
                parameter.setStatus(OperationStatus.EDIT);
            } else if (ADDNEW.equals(operationStatus)) {
                parameter.setStatus(OperationStatus.ADDNEW);
            }

            parameter.setHasRight(Boolean.TRUE);
            viewParameter = parameter;
        }
        // Type 1 opens from the grandparent view, type 2 from the parent; any other type falls
        // through to a non-modal page shown from this view.
        IFormView parentView = null;
        if (type == 1) {
            parentView = view.getParentView().getParentView();
        } else if (type == 2) {
            parentView = view.getParentView();
        }
        // 显示页面
        if (null != parentView) {
            parentView.showForm(viewParameter);
            // The parent's pending action is sent through this view, so the new page appears in
            // the parent.
            view.sendFormAction(parentView);
        } else {
            viewParameter.getOpenStyle().setShowType(ShowType.NonModal);
            view.showForm(viewParameter);
        }
    }

    private void setArchiveRoute4WF(FormShowParameter parameter) {
        String formId = parameter.getFormId();
        // Only the six approval forms get an archive route, and only when pkId is set.
        if (parameter.getCustomParam("pkId") != null && ("wf_approvalpage_bac".equals(formId) || "wf_approvalpageview_bac".equals(formId)
                || "wf_approvalbill".equals(formId) || "wf_approvalbill_view".equals(formId)
                || "wf_approvalpageud_flofull".equals(formId) || "wf_approvalpageud_tifull".equals(formId))) {
            String businessKey = (String) parameter.getCustomParam("pkId");
            ArchiveService archiveService = ArchiveService.create();
            ArchiveRouteIndexCondition condition = new ArchiveRouteIndexCondition("businessKey", businessKey);
            String archiveRouteKey = archiveService.injectArchiveRouteInfo("wf_hiprocinst", condition);
            // Route keys are added only when the process instance lives under a route other than
            // both the workflow and WFS routes, i.e. in an archive store.
            if (WfUtils.isNotEmpty(archiveRouteKey) && !DBRoute.workflow.getRouteKey().equalsIgnoreCase(archiveRouteKey) && !WfUtils.WFS.getRouteKey().equalsIgnoreCase(archiveRouteKey)) {
                parameter.setCustomParam("routeKey", WfUtils.WFS.getRouteKey());
                parameter.setCustomParam("archiveRouteKey", archiveRouteKey);
            }
        }
    }

    /**
     * The second argument is the value returned when contentStr is empty; the locale value comes
     * first, then toString().
     */
    private String getMessageContent(ILocaleString contentStr, String messageContent) {
        if (WfUtils.isNotEmpty(contentStr)) {
            messageContent = contentStr.getLocaleValue();
            if (WfUtils.isEmpty(messageContent)) {
                messageContent = contentStr.toString();
            }
        }
        return messageContent;
    }

    /**
     * 检验当前页签中是否已经存在相应页签，如果存在则定位至相应页签
     */
    public static boolean hasCurrentPageTab(IFormView view, long messageId, int type) {
        String pageId = "";
        IPageCache parentPageCache;
        // For type 1, the parent's cache is checked first and this view's own cache second,
        // matching the two entries getPageId writes for that type.
        if (type == 1) {
            parentPageCache = (IPageCache) view.getParentView().getService(IPageCache.class);
            pageId = parentPageCache.get(getPageKey(view.getParentView(), messageId));
            if (WfUtils.isEmpty(pageId)) {
                parentPageCache = (IPageCache) view.getService(IPageCache.class);
                pageId = parentPageCache.get(getPageKey(view, messageId));
            }
        } else if (type == 2) {
            parentPageCache = (IPageCache) view.getService(IPageCache.class);
            pageId = parentPageCache.get(getPageKey(view, messageId));
        }
        if (WfUtils.isNotEmpty(pageId)) {
            // A closed page yields no view, so false is returned and the caller opens a new page.
            IFormView formView = view.getViewNoPlugin(pageId);
            if (formView != null) {
                formView.activate();
                view.sendFormAction(formView);
                return true;
            }
        }
        return false;
    }

    /**
     * 生成新页面标识并记录到页面缓存
     */
    public static String getPageId(IFormView view, long messageId, int type) {
        // A fresh UUID per call; it is stored under this view's key, and for type 1 also under the
        // parent's key.
        String pageId = UUID.randomUUID().toString();
        IPageCache parentPageCache = (IPageCache) view.getService(IPageCache.class);
        parentPageCache.put(getPageKey(view, messageId), pageId);
        if (type == 1) {
            parentPageCache = (IPageCache) view.getParentView().getService(IPageCache.class);
            parentPageCache.put(getPageKey(view.getParentView(), messageId), pageId);
        }
        return pageId;
    }

    private static String getPageKey(IFormView view, long messageId) {
        // The user id is a string, so this concatenates: message 12, user "34" and root page "p1"
        // give "1234p1".
        String pageKey = messageId + RequestContext.get().getUserId() + view.getFormShowParameter().getRootPageId();
        return pageKey;
    }

}
