<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>待办事项</title></head>
<body>
<p><a href="/workflow.JobActionHandler.listMyToDo?sort=0">普通待办</a> <a href="/workflow.JobActionHandler.listMyToDo?sort=1">重要待办</a>
<a href="/workflow.JobActionHandler.listMyToDo?sort=3">通知</a> <a href="/workflow.JobActionHandler.load">全部审批</a>
<a href="/workflow.JobActionHandler.listMyDo">已办</a></p>
<form name="form1" method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="workflow.JobActionHandler.listMyToDo"/><input type="hidden" name="sort" value="<c:out value="${empty sort ? param.sort : sort}"/>"/><input type="hidden" name="bill_type" value="<c:out value="${param.bill_type}"/>"/>
<table>
<tr><th>待办</th><th>单据类型</th><th>类型</th><th>发起人</th><th>开始时间</th><th>状态</th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><a href="/${o.action}.showJob?job_id=${o.id}"><c:out value="${o.job_name}"/></a></td>
<td><h:out type="flow_bill_type" value="${o.bill_type}"/></td><td><c:out value="${o.job_type_text}"/></td>
<td><c:out value="${o.start_user_name}"/></td><td><c:out value="${o.start_date}"/></td><td><c:out value="${o.job_status_text}"/></td></tr>
</c:forEach>
</table>
<h:page value="job_fl"/>
</form>
</body>
</html>
