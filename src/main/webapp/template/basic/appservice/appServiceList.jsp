<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>应用服务</title></head>
<body>
<form name="form1" method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="open.AppServiceAH.list"/>
<table>
<tr><th>应用ID</th><th>服务(reqType)</th><th>服务名称</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.appid}"/></td><td><c:out value="${o.service}"/></td><td><c:out value="${o.servicename}"/></td>
<td><a href="/open.AppServiceAH.show?objId=${o.id}">编辑</a> <a href="/open.AppServiceAH.delete?objId=${o.id}">删除</a></td></tr>
</c:forEach>
</table>
<h:page value="app_service"/>
</form>
<a href="/open.AppServiceAH.show">新建服务</a>
</body>
</html>
