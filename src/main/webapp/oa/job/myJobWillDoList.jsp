<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>我的待办</title></head>
<body>
<p><a href="/workflow.JobActionHandler.getMyJobWillDoList">普通待办</a> <a href="/workflow.JobActionHandler.getEmphasisMyJobWillDoList">重要待办</a></p>
<table>
<tr><th>任务</th><th>单据类型</th><th>开始时间</th><th>意见</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.job_name}"/></td><td><h:out type="flow_bill_type" value="${o.bill_type}"/></td><td><c:out value="${o.start_date}"/></td>
<td><form method="post" action="/GeneralHandleSvt"><input type="hidden" name="objId" value="${o.id}"/><input name="JOB$Remark"/>
<c:if test="${o.job_type != '3' and o.job_type != '4'}"><button name="reqType" value="workflow.JobActionHandler.finish">审结</button> <button name="reqType" value="workflow.JobActionHandler.untreadSender">退回</button>
<button name="reqType" value="workflow.JobActionHandler.endFlow">结束</button></c:if></form></td></tr>
</c:forEach>
</table>
<form name="form1" method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="workflow.JobActionHandler.${pageContext.request.servletPath == '/oa/job/myJobEmpWillDoList.jsp' ? 'getEmphasisMyJobWillDoList' : 'getMyJobWillDoList'}"/><input type="hidden" name="objId" value="<c:out value="${param.objId}"/>"/>
<h:page value="job_fl"/>
</form>
</body>
</html>
