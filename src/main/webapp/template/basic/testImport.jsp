<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>Excel导入</title></head>
<body>
<h:location/>
<form method="post" action="/GeneralHandleSvt" enctype="multipart/form-data">
<input type="hidden" name="reqType" value="basic.PoiAH.test2"/>
<input type="file" name="file"/> <input type="submit" value="导入"/>
<a href="/basic.PoiAH.test">导出用户</a>
</form>
<table>
<c:forEach var="o" items="${objList}">
<tr><c:forEach var="e" items="${o}"><td><c:out value="${e.key}"/>: <c:out value="${e.value}"/></td></c:forEach></tr>
</c:forEach>
</table>
</body>
</html>
