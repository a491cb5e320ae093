<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>使用统计</title></head>
<body>
<h:location/>
<form name="form1" method="post" action="/basic.PaxLogAH.statErpLog">
<input type="hidden" id="orderBy" name="orderBy" value=""/>
方法 <input name="usemethod" value="<c:out value="${param.usemethod}"/>"/> <input type="submit" value="统计"/>
<table>
<tr><th>方法</th><th>类</th><th>次数</th><th>平均耗时(ms)</th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.method}"/></td><td><c:out value="${o['class']}"/></td><td><c:out value="${o.totalnum}"/></td><td><c:out value="${o.avgtime}"/></td></tr>
</c:forEach>
</table>
<h:page value="erplog"/>
</form>
</body>
</html>
