<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<html>
<head><title>LDAP用户</title></head>
<body>
<form method="post" action="/basic.LdapAH.saveUser">
<input type="hidden" name="serverid" value="<c:out value="${serverid}"/>"/>
<p>objectClass <c:forEach var="oc" items="${obj.objectClass}"><input name="LDAP_USER$objectClass" value="<c:out value="${oc}"/>"/> </c:forEach></p>
<c:forEach var="a" items="uid,cn,sn,userPassword,mail,uidNumber,gidNumber,homeDirectory,loginShell,gecos,dialupAccess,description">
<p><c:out value="${a}"/> <input name="LDAP_USER$${a}" value="<c:out value="${obj[a]}"/>"/></p>
</c:forEach>
<input type="submit" value="保存"/>
</form>
<a href="/basic.LdapAH.listUser?serverid=${serverid}">返回列表</a>
</body>
</html>
