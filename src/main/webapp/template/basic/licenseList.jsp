<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>License</title></head>
<body>
<form name="form1" method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="basic.LicenseAH.listLicense"/>
<table>
<tr><th>编号</th><th>名称</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.licenseid}"/></td><td><c:out value="${o.licensename}"/></td>
<td><a href="/basic.LicenseAH.showLicense?objId=${o.licenseid}">编辑</a> <a href="/basic.LicenseAH.delLicense?objId=${o.licenseid}">删除</a></td></tr>
</c:forEach>
</table>
<h:page value="license"/>
</form>
<a href="/basic.LicenseAH.showLicense">创建新角色</a>
</body>
</html>
