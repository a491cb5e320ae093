<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>工作流设置</title></head>
<body>
<h:location/>
<form name="form1" method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="workflow.FlowActionHandler.list"/>
名称 <input name="flow_fl$name" value="<c:out value="${qryParam.name}"/>"/>
单据类型 <h:select name="flow_fl$type" type="flow_bill_type" value="${qryParam.type}" defaultText="(全部)"/>
状态 <h:select name="flow_fl$enable2" type="flow_enable" value="${qryParam.enable2}" defaultText="(全部)"/>
<input type="submit" value="查询"/>
<table>
<tr><th>流程名称</th><th>单据类型</th><th>标志</th><th>状态</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.name}"/></td><td><c:out value="${o.type_text}"/></td><td><c:out value="${o.symbol_text}"/></td>
<td><c:out value="${empty o.enable_text ? '编辑中' : o.enable_text}"/></td>
<td><a href="/GeneralHandleSvt?reqType=workflow.FlowActionHandler.show&objId=${o.id}">编辑</a>
<a href="/GeneralHandleSvt?reqType=workflow.PointActionHandler.listPoint&flowId=${o.id}">节点</a>
<a href="/GeneralHandleSvt?reqType=workflow.FlowLinkActionHandler.listFlowLink&flowId=${o.id}">连接</a>
<a href="/GeneralHandleSvt?reqType=workflow.FlowNotifyActionHandler.show&flowId=${o.id}">通知</a>
<a href="/GeneralHandleSvt?reqType=workflow.FlowActionHandler.finish&flowId=${o.id}">发布</a>
<a href="/GeneralHandleSvt?reqType=workflow.FlowActionHandler.delete&objId=${o.id}">删除</a></td></tr>
</c:forEach>
</table>
<h:page value="flow_fl"/>
</form>
<a href="/GeneralHandleSvt?reqType=workflow.FlowActionHandler.show">新建流程</a>
<a href="/GeneralHandleSvt?reqType=workflow.PtableActionHandler.list">表树类型</a>
</body>
</html>
