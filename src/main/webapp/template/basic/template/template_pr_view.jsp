<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<c:set var="t" value="${obj.bill_type == '1' ? '1' : '0'}"/><c:set var="kind" value="${t == '1' ? '项目' : '任务'}"/>
<html>
<head><title>${kind}模板查看</title></head>
<body>
<h:location/>
<p>模板名称 <c:out value="${obj.name}"/></p>
<c:forEach var="f" items="require_area:需求区,budget_area:预算区,audit:需要审核,manager_audit:经理审核,talking_area:讨论区">
<p>${fn:substringAfter(f, ':')} ${obj[fn:substringBefore(f, ':')] == '1' ? '是' : '否'}</p>
</c:forEach>
<p>说明 <c:out value="${obj.remark}"/></p>
<a href="/GeneralHandleSvt?reqType=basic.project.TemplateActionHandler.show&objId=${obj.id}">编辑</a>
<a href="/GeneralHandleSvt?reqType=basic.project.TemplateActionHandler.list&bill_type=${t}">返回列表</a>
</body>
</html>
