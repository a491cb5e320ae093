<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ page import="sand.depot.tool.system.SystemKit"%>
<c:set var="tip" value="${empty requestScope.tipInfo ? param.tipInfo : requestScope.tipInfo}"/>
<c:set var="next" value="${empty requestScope.nextUrl ? (SystemKit.isAppUrl(param.nextUrl) ? param.nextUrl : '') : requestScope.nextUrl}"/>
<html>
<head><title>提示</title>
<c:if test="${not empty next}"><meta http-equiv="refresh" content="3;url=<c:out value="${next}"/>"></c:if>
</head>
<body>
<div class="msg ${requestScope.msg_type}"><c:out value="${tip}" escapeXml="${empty requestScope.tipInfo}"/></div>${requestScope.buttons}
<c:if test="${not empty next}"><a href="<c:out value="${next}"/>">继续</a></c:if>
</body>
</html>
