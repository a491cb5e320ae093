<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>记账类别设置</title></head>
<body>
<h:location/>
<form name="form1" method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="basic.accounting.AcctSubjectActionHandler.list"/>
名称 <input name="acct_subject$name" value="<c:out value="${qryParam.name}"/>"/>
<label><input type="checkbox" name="isvalid" value="1"<c:if test="${param.isvalid == '1'}"> checked</c:if>/>只看有效</label>
<input type="submit" value="查询"/>
<table>
<tr><th>名称</th><th>有效</th><th>备注</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.name}"/></td><td>${o.isvalid == '0' ? '否' : '是'}</td><td><c:out value="${o.remark}"/></td>
<td><a href="/GeneralHandleSvt?reqType=basic.accounting.AcctSubjectActionHandler.show&objId=${o.id}">编辑</a>
<a href="/GeneralHandleSvt?reqType=basic.accounting.AcctSubjectActionHandler.delete&objId=${o.id}">删除</a></td></tr>
</c:forEach>
</table>
<h:page value="acct_subject"/>
</form>
<a href="/GeneralHandleSvt?reqType=basic.accounting.AcctSubjectActionHandler.show">新建类别</a>
</body>
</html>
