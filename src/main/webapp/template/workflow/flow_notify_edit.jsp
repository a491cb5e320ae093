<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>流程通知</title>
<script>
function go(f,m){f.reqType.value='workflow.FlowNotifyActionHandler.'+m;
if(!f['n$flow_notify_fl$notify_user_id'].value){var e=f.elements;for(var i=0;i<e.length;i++)if(e[i].name.indexOf('n$')==0)e[i].disabled=true;}
f.submit();}
</script>
</head>
<body>
<h:location/>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="workflow.FlowNotifyActionHandler.addOrUpdates"/>
<input type="hidden" name="flowId" value="<c:out value="${flowId}"/>"/>
<table>
<tr><th></th><th>通知人</th><th>通知类型</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><input type="checkbox" name="r${o.id}$flow_notify_fl$checkbox" value="1"/>
<input type="hidden" name="r${o.id}$flow_notify_fl$id" value="<c:out value="${o.id}"/>"/>
<input type="hidden" name="r${o.id}$flow_notify_fl$flow_id" value="<c:out value="${flowId}"/>"/></td>
<td><h:select name="r${o.id}$flow_notify_fl$notify_user_id" type="employee.username" value="${o.notify_user_id}"/></td>
<td><h:select name="r${o.id}$flow_notify_fl$notify_type" type="flow_notify_type" value="${o.notify_type}"/></td>
<td><a href="/GeneralHandleSvt?reqType=workflow.FlowNotifyActionHandler.delete&detailId=${o.id}&flowId=${flowId}">删除</a></td></tr>
</c:forEach>
<tr><td><input type="hidden" name="n$flow_notify_fl$flow_id" value="<c:out value="${flowId}"/>"/></td>
<td><h:select name="n$flow_notify_fl$notify_user_id" type="employee.username" defaultText="(添加通知人)"/></td>
<td><h:select name="n$flow_notify_fl$notify_type" type="flow_notify_type"/></td><td></td></tr>
</table>
勾选行的通知类型 <h:select name="notify_type" type="flow_notify_type"/>
<input type="button" value="保存" onclick="go(this.form,'addOrUpdates')"/>
<input type="button" value="删除勾选" onclick="go(this.form,'deletes')"/>
</form>
<a href="/GeneralHandleSvt?reqType=workflow.FlowActionHandler.show&objId=${flowId}">返回流程</a>
</body>
</html>
