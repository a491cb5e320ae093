<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>记账列表</title></head>
<body>
<h:location/>
<form name="form1" method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="basic.accounting.AccountingActionHandler.list"/>
单号 <input name="accounting$no" value="<c:out value="${param['accounting$no']}"/>"/>
状态 <h:select name="accounting$status" type="accounting_status" value="${param['accounting$status']}"/>
<input type="submit" value="查询"/>
<table>
<tr><th>单号</th><th>状态</th><th>项目</th><th>科目</th><th>金额</th><th>已报销</th><th>审核</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><a href="/basic.accounting.AccountingActionHandler.show?objId=${o.accounting_id}"><h:out type="accounting.no" value="${o.accounting_id}"/></a></td>
<td><h:out type="accounting.status" nestType="accounting_status" value="${o.accounting_id}"/></td>
<td><h:out type="project_pj.name" value="${o.project_id}"/></td><td><c:out value="${o.subject}"/></td><td><c:out value="${o.amount}"/></td>
<td><h:out type="yes_no" value="${o.is_rm}"/></td><td><c:out value="${o.audit_status}"/></td>
<td><a href="/basic.accounting.AccountingActionHandler.view?objId=${o.accounting_id}">查看</a> <a href="/basic.accounting.AccountingActionHandler.view?detailId=${o.id}">项目预算</a>
<a href="/basic.accounting.AccountingActionHandler.showRm?detailId=${o.id}">报销</a> <a href="/basic.accounting.AccountingActionHandler.deleteDetail?detailId=${o.id}&objId=${o.accounting_id}">删除</a></td></tr>
</c:forEach>
</table>
<h:page value="re_project_budget_pj"/>
</form>
<a href="/basic.accounting.AccountingActionHandler.show">新建记账单</a>
</body>
</html>
