<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<html>
<head><title>LDAP服务器</title></head>
<body>
<table>
<tr><th>地址</th><th>根DN</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.ip}"/></td><td><c:out value="${o.root}"/></td>
<td><a href="/basic.LdapAH.listUser?serverid=${o.id}">用户</a> <a href="/basic.LdapAH.showServer?serverid=${o.id}">编辑</a>
<a href="/basic.LdapAH.delServer?serverid=${o.id}">删除</a></td></tr>
</c:forEach>
</table>
<a href="/basic.LdapAH.showServer">新建服务器</a>
</body>
</html>
