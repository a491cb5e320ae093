<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<html>
<head><title>LDAP用户</title></head>
<body>
<form method="get" action="/basic.LdapAH.listUser">
<input type="hidden" name="serverid" value="<c:out value="${serverid}"/>"/>
用户名 <input name="username" value="<c:out value="${param.username}"/>"/> <input type="submit" value="查询"/>
</form>
<table>
<tr><th>uid</th><th>cn</th><th>sn</th><th>mail</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.uid}"/></td><td><c:out value="${o.cn}"/></td><td><c:out value="${o.sn}"/></td><td><c:out value="${o.mail}"/></td>
<td><a href="/basic.LdapAH.showUser?serverid=${serverid}&userid=<c:out value="${o.uid}"/>">编辑</a>
<a href="/basic.LdapAH.delUser?serverid=${serverid}&userid=<c:out value="${o.uid}"/>">删除</a></td></tr>
</c:forEach>
</table>
<a href="/basic.LdapAH.showUser?serverid=${serverid}">新建用户</a> <a href="/basic.LdapAH.listServer">服务器列表</a>
</body>
</html>
