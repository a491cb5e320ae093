<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>流程节点</title>
<script>
function dropBlank(f){var s=f.getElementsByTagName('select');for(var i=0;i<s.length;i++)if(!s[i].value)s[i].disabled=true;return true;}
</script>
</head>
<body>
<h:location/>
<table>
<tr><th>节点</th><th>类型</th><th>会签</th><th>审批规则</th><th>驳回节点</th><th>主管审批</th><th>用户与角色</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td colspan="6"><form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="workflow.PointActionHandler.save"/>
<input type="hidden" name="point_fl$id" value="<c:out value="${o.id}"/>"/>
<input type="hidden" name="point_fl$flow_id" value="<c:out value="${flowId}"/>"/>
<input name="point_fl$name" value="<c:out value="${o.name}"/>"/>
<h:select name="point_fl$symbol" type="point_symbol" value="${o.symbol}" defaultText="中间节点"/>
<h:select name="point_fl$point_jointly" type="point_jointly" value="${o.point_jointly}"/>
<h:select name="point_fl$signal_rule" type="point_signal_rule" value="${o.signal_rule}"/>
<select name="point_fl$go_status"><option value="">(无)</option>
<c:forEach var="p" items="${objList}"><option value="<c:out value="${p.id}"/>" <c:if test="${p.id == o.go_status}">selected</c:if>><c:out value="${p.name}"/></option></c:forEach></select>
主管审批<select name="point_fl$manger_status"><option value="0">否</option><option value="1" <c:if test="${o.manger_status == '1'}">selected</c:if>>是</option></select>
<input type="submit" value="保存"/></form></td>
<td><form method="post" action="/GeneralHandleSvt" onsubmit="return dropBlank(this)">
<input type="hidden" name="reqType" value="workflow.PointActionHandler.editRoleUsers"/>
<input type="hidden" name="pointId" value="<c:out value="${o.id}"/>"/>
<input type="hidden" name="flowId" value="<c:out value="${flowId}"/>"/>
角色(<c:out value="${o.role_amt}"/>):
<c:forEach var="r" items="${o.roles}"><label><input type="checkbox" name="r${r.id}$b_role$id" value="<c:out value="${r.id}"/>" <c:if test="${not empty r.checkeds}">checked</c:if>/><c:out value="${r.name}"/></label> </c:forEach>
<br/>用户:
<c:forEach var="u" items="${o.users}"><h:select name="u${u.userid}$point_user_pl$user_id" type="employee.username" value="${u.userid}" defaultText="(移除)"/> </c:forEach>
<h:select name="n$point_user_pl$user_id" type="employee.username" defaultText="(添加用户)"/>
<input type="submit" value="保存"/></form></td>
<td><a href="/GeneralHandleSvt?reqType=workflow.PointActionHandler.delete&detailId=${o.id}&flowId=${flowId}">删除</a></td></tr>
</c:forEach>
</table>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="workflow.PointActionHandler.save"/>
<input type="hidden" name="point_fl$flow_id" value="<c:out value="${flowId}"/>"/>
新节点 <input name="point_fl$name"/>
<h:select name="point_fl$symbol" type="point_symbol" defaultText="中间节点"/>
<h:select name="point_fl$point_jointly" type="point_jointly"/>
<h:select name="point_fl$signal_rule" type="point_signal_rule"/>
主管审批<select name="point_fl$manger_status"><option value="0">否</option><option value="1">是</option></select>
<input type="submit" value="新增"/>
</form>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="workflow.FlowLinkActionHandler.save"/>
<input type="hidden" name="flowId" value="<c:out value="${flowId}"/>"/>
新连接 <select name="preid"><c:forEach var="p" items="${objList}"><option value="<c:out value="${p.id}"/>"><c:out value="${p.name}"/></option></c:forEach></select>
→ <select name="nextid"><c:forEach var="p" items="${objList}"><option value="<c:out value="${p.id}"/>"><c:out value="${p.name}"/></option></c:forEach></select>
<input type="submit" value="新增连接"/>
</form>
<a href="/GeneralHandleSvt?reqType=workflow.FlowLinkActionHandler.listFlowLink&flowId=${flowId}">连接与条件</a>
<a href="/GeneralHandleSvt?reqType=workflow.FlowActionHandler.show&objId=${flowId}">返回流程</a>
</body>
</html>
