<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>定时任务</title></head>
<body>
<c:set var="ah" value="${empty requestScope['javax.servlet.include.servlet_path'] ? 'task.TaskAH' : 'task.TaskActionHandler'}"/>
<h:location/>
<c:set var="can"><h:cando functionid="task_edit">1</h:cando></c:set>
<form name="form1" method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="${ah}.listTask"/>
<table>
<tr><th>任务名称</th><th>任务类</th><th>服务器</th><th>周期</th><th>执行时间</th><th>激活</th><th>运行时间</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.taskname}"/></td><td><c:out value="${o.taskclass}"/></td><td><c:out value="${o.servername}"/></td>
<td><h:out type="task_cycle" value="${o.taskcycle}"/></td><td><c:out value="${o.tasktime}"/></td>
<td><h:out type="task_active" value="${o.active}"/></td><td><c:out value="${o.rundate}"/></td>
<td><c:if test="${can == '1' or ah != 'task.TaskAH'}"><a href="/${ah}.showTask?objId=${o.id}">编辑</a>
<a href="/${ah}.deleteTask?objId=${o.id}">删除</a></c:if>
<a href="/${ah}.listTaskLog?taskid=${o.id}">日志</a></td></tr>
</c:forEach>
</table>
<h:page value="task"/>
</form>
<c:if test="${can == '1' or ah != 'task.TaskAH'}"><a href="/${ah}.showTask">新建任务</a></c:if>
</body>
</html>
