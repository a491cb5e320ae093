<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>记账明细</title></head>
<body>
<form id="f" method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="basic.accounting.AccountingActionHandler.add"/>
<input type="hidden" name="accounting$id" value="<c:out value="${empty budget.accounting_id ? param.objId : budget.accounting_id}"/>"/>
<input type="hidden" name="re_project_budget_pj$id" value="<c:out value="${budget.id}"/>"/>
<input type="hidden" name="re_project_budget_pj$budget_class" value="<c:out value="${budget.budget_class}"/>"/>
<p>项目 <h:select name="re_project_budget_pj$project_id" type="project_pj.name" value="${budget.project_id}"/></p>
<p>科目 <input name="re_project_budget_pj$subject" value="<c:out value="${budget.subject}"/>"/></p>
<p>金额 <input name="re_project_budget_pj$amount" value="<c:out value="${budget.amount}"/>"/></p>
<p>说明 <input name="re_project_budget_pj$remark" value="<c:out value="${budget.remark}"/>"/></p>
<input type="submit" value="保存"/>
</form>
<script>
document.getElementById('f').onsubmit = function() {
	fetch('/GeneralHandleSvt', {method: 'POST', body: new URLSearchParams(new FormData(this))})
		.then(function(r) { return r.text(); })
		.then(function(id) { location.href = '/basic.accounting.AccountingActionHandler.show?objId=' + encodeURIComponent(id.trim()); });
	return false;
};
</script>
</body>
</html>
