<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>角色权限设置</title></head>
<body>
<h:location/>
<h3>角色：<c:out value="${obj.name}"/></h3>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="basic.bill.BillRoleFunActionHandler.save"/>
<input type="hidden" name="b_role_id" value="<c:out value="${obj.id}"/>"/>
<input type="hidden" name="type" value="<c:out value="${type}"/>"/>
<input type="hidden" name="objId" value="<c:out value="${id}"/>"/>
<c:forEach var="m" items="${funcview}">
<fieldset><legend><h:out type="module.modulename" value="${m.key}" defaultText="${m.key}"/></legend>
<c:forEach var="f" items="${m.value}">
<label><input type="checkbox" name="f${f.functionid}$function$functionid" value="<c:out value="${f.functionid}"/>"<c:if test="${not empty f.checkedValue}"> checked</c:if>/>
<c:out value="${f.functionname}"/></label>
</c:forEach>
</fieldset>
</c:forEach>
<input type="submit" value="保存"/>
</form>
</body>
</html>
