<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<html>
<head><title>应用</title></head>
<body>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="open.AppAdminAH.save"/>
<input type="hidden" name="APPINFO$id" value="<c:out value="${obj.id}"/>"/>
<p>应用ID <input name="APPINFO$appid" value="<c:out value="${obj.appid}"/>"/></p>
<p>应用名称 <input name="APPINFO$appname" value="<c:out value="${obj.appname}"/>"/></p>
<p>版本 <input name="APPINFO$version" value="<c:out value="${obj.version}"/>"/></p>
<p>更新说明 <textarea name="APPINFO$whatsnew"><c:out value="${obj.whatsnew}"/></textarea></p>
<p>下载地址 <input name="APPINFO$clienturl" value="<c:out value="${obj.clienturl}"/>"/></p>
<p>公钥 <textarea name="APPINFO$public_key" readonly><c:out value="${obj.public_key}"/></textarea></p>
<input type="hidden" name="APPINFO$private_key" value="<c:out value="${obj.private_key}"/>"/>
<c:if test="${not empty obj.id}">
<table>
<tr><th>渠道号</th><th>渠道版本</th><th>渠道下载地址</th><th></th></tr>
<c:forEach var="ch" items="${channels}">
<tr><td><c:out value="${ch.channel_no}"/></td><td><c:out value="${ch.version}"/></td><td><c:out value="${ch.apk_url}"/></td>
<td><a href="/open.AppAdminAH.delChannel?objId=${ch.id}">删除</a></td></tr>
</c:forEach>
</table>
<input type="hidden" name="APP_CHANNEL$appid" value="<c:out value="${obj.id}"/>"/>
<p>新渠道 渠道号 <input name="APP_CHANNEL$channel_no"/> 渠道版本 <input name="APP_CHANNEL$version"/> 渠道下载地址 <input name="APP_CHANNEL$apk_url"/></p>
</c:if>
<input type="submit" value="保存"/>
</form>
<a href="/open.AppAdminAH.list">返回</a>
</body>
</html>
