<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>已办事项</title></head>
<body>
<p><a href="/workflow.JobActionHandler.listMyDo">全部</a>
<c:forEach var="t" items="${type_list}"> <a href="/workflow.JobActionHandler.listMyDo?bill_type=${t.bill_type}"><h:out type="flow_bill_type" value="${t.bill_type}"/>(<c:out value="${t.cnt}"/>)</a></c:forEach></p>
<form name="form1" method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="workflow.JobActionHandler.listMyDo"/><input type="hidden" name="bill_type" value="<c:out value="${param.bill_type}"/>"/>
<table>
<tr><th>事项</th><th>类型</th><th>发起人</th><th>处理时间</th><th>意见</th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><a href="/${o.action}.showJob?job_id=${o.id}"><c:out value="${o.job_name}"/></a></td><td><c:out value="${o.job_type_text}"/></td>
<td><c:out value="${o.start_user_name}"/></td><td><c:out value="${o.end_date}"/></td><td><c:out value="${o.idea}"/></td></tr>
</c:forEach>
</table>
<h:page value="job_fl"/>
</form>
</body>
</html>
