<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<html>
<head><title>LDAP服务器</title></head>
<body>
<form method="post" action="/basic.LdapAH.saveServer">
<input type="hidden" name="LDAP_SERVER$id" value="<c:out value="${obj.id}"/>"/>
<p>地址 <input name="LDAP_SERVER$ip" value="<c:out value="${obj.ip}"/>"/></p>
<p>根DN <input name="LDAP_SERVER$root" value="<c:out value="${obj.root}"/>"/></p>
<input type="submit" value="保存"/>
</form>
<a href="/basic.LdapAH.listServer">返回列表</a>
</body>
</html>
