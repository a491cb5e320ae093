<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>项目预算</title></head>
<body>
<h:location/>
<p>项目 <c:out value="${obj.no}"/> <c:out value="${obj.name}"/> 负责人 <c:out value="${obj.principal}"/></p>
<p>记账单 <h:out type="accounting.no" value="${budget.accounting_id}"/> 科目 <c:out value="${budget.subject}"/> 金额 <c:out value="${budget.amount}"/>
说明 <c:out value="${budget.remark}"/> 已报销 <h:out type="yes_no" value="${budget.is_rm}"/> <c:out value="${budget.rm_date}"/></p>
</body>
</html>
