<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<html>
<head><title>ERP</title></head>
<body>
<c:choose>
<c:when test="${not empty sessionScope.curuser}">
<p>欢迎, <c:out value="${sessionScope.curuser.showname}"/></p>
</c:when>
<c:otherwise><p>请通过单点登录进入系统</p></c:otherwise>
</c:choose>
</body>
</html>
