<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<c:set var="t" value="${obj.bill_type == '1' ? '1' : '0'}"/><c:set var="kind" value="${t == '1' ? '项目' : '任务'}"/>
<html>
<head><title>${kind}模板编辑</title></head>
<body>
<h:location/>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="basic.project.TemplateActionHandler.save"/>
<input type="hidden" name="bill_type" value="${t}"/>
<input type="hidden" name="template$bill_type" value="${t}"/>
<input type="hidden" name="template$id" value="<c:out value="${obj.id}"/>"/>
<p>模板名称 <input name="template$name" value="<c:out value="${obj.name}"/>"/></p>
<c:forEach var="f" items="require_area:需求区,budget_area:预算区,audit:需要审核,manager_audit:经理审核,talking_area:讨论区">
<c:set var="col" value="${fn:substringBefore(f, ':')}"/>
<label><input type="checkbox" name="template$${col}" value="1"<c:if test="${obj[col] == '1'}"> checked</c:if>/>${fn:substringAfter(f, ':')}</label>
</c:forEach>
<p>说明 <textarea name="template$remark"><c:out value="${obj.remark}"/></textarea></p>
<input type="submit" value="保存"/>
</form>
</body>
</html>
