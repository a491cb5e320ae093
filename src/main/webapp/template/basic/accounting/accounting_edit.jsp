<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>记账单</title></head>
<body>
<h:location/>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="accounting$id" value="<c:out value="${obj.id}"/>"/>
<input type="hidden" name="accounting$no" value="<c:out value="${obj.no}"/>"/>
<p>单号 <c:out value="${obj.no}"/> 状态 <h:out type="accounting_status" value="${obj.status}"/></p>
<p>摘要 <input name="accounting$name" value="<c:out value="${obj.name}"/>"/></p>
<p>流程<c:if test="${is_audit == '1'}">(必填)</c:if> <h:select name="accounting$flow_id" type="flow_fl.name" value="${obj.flow_id}"/></p>
<p>重要 <h:select name="accounting$importance" type="importance" value="${obj.importance}"/></p>
<p>备注 <input name="accounting$remark" value="<c:out value="${obj.remark}"/>"/></p>
<button name="reqType" value="basic.accounting.AccountingActionHandler.save">保存</button>
<c:if test="${empty obj.status or obj.status == '0'}"><button name="reqType" value="basic.accounting.AccountingActionHandler.refer">提交审批</button></c:if>
</form>
<table>
<tr><th>项目</th><th>科目</th><th>金额</th><th>说明</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><h:out type="project_pj.name" value="${o.project_id}"/></td><td><c:out value="${o.subject}"/></td><td><c:out value="${o.amount}"/></td><td><c:out value="${o.remark}"/></td>
<td><a href="/basic.accounting.AccountingActionHandler.showAdd?detailId=${o.id}&objId=${obj.id}">编辑</a> <a href="/basic.accounting.AccountingActionHandler.deleteDetail?detailId=${o.id}&objId=${obj.id}">删除</a></td></tr>
</c:forEach>
</table>
<a href="/basic.accounting.AccountingActionHandler.showAdd?objId=${obj.id}">添加明细</a>
</body>
</html>
