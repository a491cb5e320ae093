<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<html>
<head><title>任务日志</title></head>
<body>
<table>
<tr><th>任务</th><td><c:out value="${obj.taskid}"/></td></tr>
<tr><th>运行时间</th><td><c:out value="${obj.rundate}"/></td></tr>
<tr><th>耗时</th><td><c:out value="${obj.usetime}"/></td></tr>
<tr><th>执行结果</th><td>${obj.result == '1' ? '成功' : '失败'}</td></tr>
<tr><th>备注</th><td><pre><c:out value="${obj.remark}"/></pre></td></tr>
</table>
<a href="/task.TaskActionHandler.listTaskLog?taskid=${obj.taskid}">返回</a>
</body>
</html>
