<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>访问日志</title></head>
<body>
<h:location/>
<form name="form1" method="post" action="/basic.PaxLogAH.list">
<input type="hidden" id="orderBy" name="orderBy" value=""/>
<input type="hidden" name="dateColumn" value="usertime"/>
用户 <input name="erplog$username" value="<c:out value="${param['erplog$username']}"/>"/>
IP <input name="erplog$clientip" value="<c:out value="${param['erplog$clientip']}"/>"/>
类 <input name="erplog$useclass" value="<c:out value="${param['erplog$useclass']}"/>"/>
方法 <input name="erplog$usemethod" value="<c:out value="${param['erplog$usemethod']}"/>"/>
时间 <input name="startdate" value="<c:out value="${param.startdate}"/>"/> 至 <input name="enddate" value="<c:out value="${param.enddate}"/>"/> (yyyy-MM-dd)
<input type="submit" value="查询"/>
<table>
<tr><th>时间</th><th>用户</th><th>IP</th><th>类</th><th>方法</th><th>耗时(ms)</th><th>信息</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.usertime}"/></td><td><c:out value="${o.username}"/></td>
<td><c:out value="${o.clientip}"/></td><td><c:out value="${o.useclass}"/></td><td><c:out value="${o.usemethod}"/></td>
<td><c:out value="${o.usetime}"/></td><td><c:out value="${o.message}"/></td>
<td><a href="/basic.PaxLogAH.viewErpLog?objId=${o['_id']}">查看</a></td></tr>
</c:forEach>
</table>
<h:page value="erplog"/>
</form>
<a href="/basic.PaxLogAH.statErpLog">使用统计</a>
</body>
</html>
