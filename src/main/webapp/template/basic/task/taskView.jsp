<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>定时任务</title></head>
<body>
<c:set var="ah" value="${empty requestScope['javax.servlet.include.servlet_path'] ? 'task.TaskAH' : 'task.TaskActionHandler'}"/>
<h:location/>
<table>
<tr><th>任务名称</th><td><c:out value="${obj.taskname}"/></td></tr>
<tr><th>任务类</th><td><c:out value="${obj.taskclass}"/></td></tr>
<tr><th>服务器</th><td><c:out value="${obj.servername}"/></td></tr>
<tr><th>周期</th><td><h:out type="task_cycle" value="${obj.taskcycle}"/></td></tr>
<tr><th>执行时间</th><td><c:out value="${obj.tasktime}"/></td></tr>
<tr><th>激活</th><td><h:out type="task_active" value="${obj.active}"/></td></tr>
<tr><th>运行状态</th><td>${obj.runstatus == '1' ? '运行中' : '停止'}</td></tr>
<tr><th>执行结果</th><td>${obj.result == '1' ? '成功' : obj.result == '0' ? '失败' : ''}</td></tr>
<tr><th>运行时间</th><td><c:out value="${obj.rundate}"/></td></tr>
<tr><th>进度</th><td><c:out value="${obj.percent}"/></td></tr>
<tr><th>耗时</th><td><c:out value="${obj.consumtime}"/></td></tr>
<tr><th>参数</th><td><c:out value="${obj.param}"/></td></tr>
<tr><th>备注</th><td><c:out value="${obj.memo}"/></td></tr>
</table>
<a href="/${ah}.listTaskLog?taskid=${obj.id}">日志</a>
</body>
</html>
