<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>导入资源文件</title></head>
<body>
<h:location/>
<form method="post" action="/GeneralHandleSvt" enctype="multipart/form-data">
<input type="hidden" name="reqType" value="basic.BundleAH.imp"/>
语言 <h:select name="locale" type="language" value="${locale}" required="true"/>
properties文件 <input type="file" name="file"/> <input type="submit" value="导入"/>
</form>
<a href="/basic.BundleAH.list?locale=${locale}">返回</a>
</body>
</html>
