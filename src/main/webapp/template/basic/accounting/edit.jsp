<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>记账类别设置</title></head>
<body>
<h:location/>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="basic.accounting.AcctSubjectActionHandler.save"/>
<input type="hidden" name="acct_subject$id" value="<c:out value="${obj.id}"/>"/>
<p>名称 <input name="acct_subject$name" value="<c:out value="${obj.name}"/>"/></p>
<p>有效 <select name="acct_subject$isvalid"><option value="1">是</option><option value="0"<c:if test="${obj.isvalid == '0'}"> selected</c:if>>否</option></select></p>
<p>备注 <input name="acct_subject$remark" value="<c:out value="${obj.remark}"/>"/></p>
<input type="submit" value="保存"/>
</form>
<a href="/GeneralHandleSvt?reqType=basic.accounting.AcctSubjectActionHandler.list">返回列表</a>
</body>
</html>
