<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>记账单</title></head>
<body>
<h:location/>
<p>单号 <c:out value="${obj.no}"/> 状态 <h:out type="accounting_status" value="${obj.status}"/> 流程 <h:out type="flow_fl.name" value="${obj.flow_id}"/></p>
<p>摘要 <c:out value="${obj.name}"/> 备注 <c:out value="${obj.remark}"/></p>
<table>
<tr><th>项目</th><th>科目</th><th>金额</th><th>说明</th><th>已报销</th><th>报销日期</th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><h:out type="project_pj.name" value="${o.project_id}"/></td><td><c:out value="${o.subject}"/></td><td><c:out value="${o.amount}"/></td>
<td><c:out value="${o.remark}"/></td><td><h:out type="yes_no" value="${o.is_rm}"/></td><td><c:out value="${o.rm_date}"/></td></tr>
</c:forEach>
</table>
<c:if test="${not empty ideaList}">
<table>
<tr><th>处理人</th><th>意见</th><th>同意</th><th>时间</th></tr>
<c:forEach var="j" items="${ideaList}">
<tr><td><h:out type="employee.username" value="j.user_id"/></td><td><c:out value="${j.idea}"/></td><td><h:out type="yes_no" value="${j.agree_status}"/></td><td><c:out value="${j.end_date}"/></td></tr>
</c:forEach>
</table>
</c:if>
</body>
</html>
