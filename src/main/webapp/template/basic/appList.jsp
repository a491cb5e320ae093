<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>应用</title></head>
<body>
<form name="form1" method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="open.AppAdminAH.list"/>
<table>
<tr><th>应用ID</th><th>应用名称</th><th>版本</th><th>下载地址</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.appid}"/></td><td><c:out value="${o.appname}"/></td><td><c:out value="${o.version}"/></td><td><c:out value="${o.clienturl}"/></td>
<td><a href="/open.AppAdminAH.show?objId=${o.id}">编辑</a> <a href="/open.AppAdminAH.delete?objId=${o.id}">删除</a></td></tr>
</c:forEach>
</table>
<h:page value="appinfo"/>
</form>
<a href="/open.AppAdminAH.show">新建应用</a>
</body>
</html>
