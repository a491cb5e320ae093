<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>任务日志</title></head>
<body>
<c:set var="ah" value="${empty requestScope['javax.servlet.include.servlet_path'] ? 'task.TaskAH' : 'task.TaskActionHandler'}"/>
<h:location/>
<form name="form1" method="get" action="/${ah}.listTaskLog">
<input type="hidden" name="taskid" value="<c:out value="${taskid}"/>"/>
运行日期 <input name="rundate" value="<c:out value="${param.rundate}"/>"/> <input type="submit" value="查询"/>
<table>
<tr><th>运行时间</th><th>耗时</th><th>执行结果</th><th>备注</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.rundate}"/></td><td><c:out value="${o.usetime}"/></td>
<td>${o.result == '1' ? '成功' : '失败'}</td><td><c:out value="${o.remark}"/></td>
<td><a href="/task.TaskActionHandler.viewTaskLog?objId=${o.id}">查看</a></td></tr>
</c:forEach>
</table>
<h:page value="tasklog"/>
</form>
</body>
</html>
