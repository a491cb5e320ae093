<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>多语言</title></head>
<body>
<h:location/>
<form name="form1" method="post" action="/basic.BundleAH.list">
<input type="hidden" id="orderBy" name="orderBy" value=""/>
语言 <h:select name="locale" type="language" value="${locale}" required="true"/>
键 <input name="bundle$item" value="<c:out value="${param['bundle$item']}"/>"/>
值 <input name="bundle$value" value="<c:out value="${param['bundle$value']}"/>"/>
<input type="submit" value="查询"/>
<table>
<tr><th>序号</th><th>键</th><th>值</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.rownum}"/></td><td><c:out value="${o.item}"/></td><td><c:out value="${o.value}"/></td>
<td><a href="/basic.BundleAH.show?objId=${o.id}&amp;rownum=${o.rownum}&amp;locale=${locale}">编辑</a>
<h:cando functionid="i18n.edit"><a href="/basic.BundleAH.del?objId=${o.id}&amp;locale=${locale}">删除</a></h:cando></td></tr>
</c:forEach>
</table>
<h:page value="bundle"/>
</form>
<a href="/basic.BundleAH.showNew?locale=${locale}">新建</a>
<h:cando functionid="i18n.imp"><a href="/basic.BundleAH.showImp?locale=${locale}">导入</a> <a href="/basic.BundleAH.exp">导出到资源文件</a></h:cando>
</body>
</html>
