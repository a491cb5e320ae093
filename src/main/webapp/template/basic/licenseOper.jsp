<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>License</title></head>
<body>
<h:location/>
<form method="post" action="/basic.LicenseAH.save">
<input type="hidden" name="objId" value="<c:out value="${obj.licenseid}"/>"/>
<input type="hidden" name="License$LicenseID" value="<c:out value="${obj.licenseid}"/>"/>
<p>名称 <input name="License$licensename" value="<c:out value="${obj.licensename}"/>"/></p>
<p>公钥 <textarea name="License$pub_key"><c:out value="${obj.pub_key}"/></textarea></p>
<p>首页插件
<c:forEach var="p" items="${plugins}"><label><input type="checkbox" name="home_plugins" value="${p.id}" ${p.checked}/><c:out value="${p.name}"/></label> </c:forEach></p>
<c:forEach var="m" items="${funcview}">
<p><c:out value="${m.key}"/>:
<c:forEach var="f" items="${m.value}"><label><input type="checkbox" name="f_${f.functionid}$function$functionid" value="${f.functionid}" ${empty f.creator ? '' : 'checked'}/><c:out value="${f.functionname}"/></label> </c:forEach></p>
</c:forEach>
<input type="submit" value="保存"/>
</form>
<a href="/basic.LicenseAH.listLicense">返回角色列表</a>
</body>
</html>
