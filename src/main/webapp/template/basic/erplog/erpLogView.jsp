<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>访问日志</title></head>
<body>
<h:location/>
<table>
<c:forEach var="e" items="${obj}">
<tr><th><c:out value="${e.key}"/></th><td><c:out value="${e.value}"/></td></tr>
</c:forEach>
</table>
<h3>登录记录</h3>
<table>
<tr><th>登录时间</th><th>登录名</th><th>IP</th><th>所在地</th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.login_time}"/></td><td><c:out value="${o.loginname}"/></td>
<td><c:out value="${o.login_ip}"/></td><td><c:out value="${o.login_address}"/></td></tr>
</c:forEach>
</table>
<a href="/basic.PaxLogAH.list">返回</a>
</body>
</html>
