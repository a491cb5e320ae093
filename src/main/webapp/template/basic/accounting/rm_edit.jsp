<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>报销</title></head>
<body>
<h:location/>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="basic.accounting.AccountingActionHandler.rm"/>
<input type="hidden" name="re_project_budget_pj$id" value="<c:out value="${budget.id}"/>"/>
<p>项目 <h:out type="project_pj.name" value="${budget.project_id}"/> 科目 <c:out value="${budget.subject}"/> 金额 <c:out value="${budget.amount}"/></p>
<p>说明 <input name="re_project_budget_pj$remark" value="<c:out value="${budget.remark}"/>"/></p>
<input type="submit" value="报销"/>
</form>
</body>
</html>
