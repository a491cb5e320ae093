<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>多语言</title></head>
<body>
<h:location/>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="locale" value="<c:out value="${locale}"/>"/>
<input type="hidden" name="bundle$id" value="<c:out value="${obj.id}"/>"/>
<input type="hidden" name="bundle$rownum" value="<c:out value="${obj.rownum}"/>"/>
<input type="hidden" name="bb$item" value="<c:out value="${qryObj.item}"/>"/>
<input type="hidden" name="bb$value" value="<c:out value="${qryObj.value}"/>"/>
<p>语言 <h:select name="bundle$lang" type="language" value="${empty obj.lang ? locale : obj.lang}" required="true"/></p>
<p>键 <input name="bundle$item" value="<c:out value="${obj.item}"/>"/></p>
<p>值 <input name="bundle$value" size="60" value="<c:out value="${obj.value}"/>"/></p>
<p>资源文件中的值: <c:out value="${obj.default_value}"/></p>
<button name="reqType" value="basic.BundleAH.save">保存</button>
<button name="reqType" value="basic.BundleAH.showP">保存并上一条</button>
<button name="reqType" value="basic.BundleAH.showN">保存并下一条</button>
<button name="reqType" value="basic.BundleAH.showit">按语言和键查找</button>
</form>
<a href="/basic.BundleAH.list?locale=${locale}">返回</a>
</body>
</html>
