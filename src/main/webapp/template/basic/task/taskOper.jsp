<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>定时任务</title></head>
<body>
<c:set var="ah" value="${empty requestScope['javax.servlet.include.servlet_path'] ? 'task.TaskAH' : 'task.TaskActionHandler'}"/>
<h:location/>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="${ah}.addOrUpdateTask"/>
<h:token/>
<input type="hidden" name="TASK$id" value="<c:out value="${obj.id}"/>"/>
<p>任务名称 <input name="TASK$taskname" value="<c:out value="${obj.taskname}"/>"/></p>
<p>任务类 <input name="TASK$taskclass" value="<c:out value="${obj.taskclass}"/>"/></p>
<p>服务器 <input name="TASK$servername" value="<c:out value="${obj.servername}"/>"/></p>
<p>周期 <h:select name="TASK$taskcycle" type="task_cycle" value="${obj.taskcycle}"/></p>
<p>执行时间 <input name="TASK$tasktime" value="<c:out value="${obj.tasktime}"/>"/> (时:分:秒)</p>
<p>每月日期 <input name="TASK$taskdate" value="<c:out value="${obj.taskdate}"/>"/> 每周星期 <input name="TASK$taskweek" value="<c:out value="${obj.taskweek}"/>"/> (1=周日 … 7=周六)</p>
<p>激活 <h:radio name="TASK$active" type="task_active" value="${obj.active}"/></p>
<p>参数 <input name="TASK$param" value="<c:out value="${obj.param}"/>"/></p>
<input type="submit" value="保存"/>
</form>
</body>
</html>
