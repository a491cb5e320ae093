<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>部门问题</title></head>
<body>
<form name="form1" method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="task.TaskActionHandler.listDeptProblem"/>
<table>
<c:forEach var="o" items="${objList}">
<tr><c:forEach var="e" items="${o}"><td><c:out value="${e.key}"/>: <c:out value="${e.value}"/></td></c:forEach></tr>
</c:forEach>
</table>
<h:page value="deptproblem"/>
</form>
</body>
</html>
