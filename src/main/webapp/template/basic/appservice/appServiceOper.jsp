<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<html>
<head><title>应用服务</title></head>
<body>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="open.AppServiceAH.save"/>
<input type="hidden" name="APP_SERVICE$id" value="<c:out value="${obj.id}"/>"/>
<p>应用ID <input name="APP_SERVICE$appid" value="<c:out value="${obj.appid}"/>"/></p>
<p>服务(reqType) <input name="APP_SERVICE$service" value="<c:out value="${obj.service}"/>"/></p>
<p>服务名称 <input name="APP_SERVICE$servicename" value="<c:out value="${obj.servicename}"/>"/></p>
<input type="submit" value="保存"/>
</form>
<a href="/open.AppServiceAH.list">返回</a>
</body>
</html>
