<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>流程</title></head>
<body>
<h:location/>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="workflow.FlowActionHandler.addOrUpdate"/>
<input type="hidden" name="flow_fl$id" value="<c:out value="${obj.id}"/>"/>
<p>流程名称 <input name="flow_fl$name" value="<c:out value="${obj.name}"/>"/></p>
<p>单据类型 <h:select name="flow_fl$type" type="flow_bill_type" value="${obj.type}"/></p>
<input type="submit" value="保存"/>
</form>
<c:if test="${not empty obj.id}">
<p>状态 <c:out value="${empty obj.enable_text ? '编辑中' : obj.enable_text}"/>
<a href="/GeneralHandleSvt?reqType=workflow.PointActionHandler.listPoint&flowId=${obj.id}">节点</a>
<a href="/GeneralHandleSvt?reqType=workflow.FlowLinkActionHandler.listFlowLink&flowId=${obj.id}">连接</a>
<a href="/GeneralHandleSvt?reqType=workflow.FlowNotifyActionHandler.show&flowId=${obj.id}">通知</a>
<a href="/GeneralHandleSvt?reqType=workflow.FlowActionHandler.finish&flowId=${obj.id}">发布</a></p>
</c:if>
<a href="/GeneralHandleSvt?reqType=workflow.FlowActionHandler.list">返回列表</a>
</body>
</html>
