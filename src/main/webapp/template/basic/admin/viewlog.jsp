<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<c:set var="file" value="${empty param.filename ? 'businesslog' : param.filename}"/>
<html>
<head><title>系统日志</title></head>
<body>
<h:location/>
<form method="post" action="/basic.LookAH.viewlog">
日志文件 <input name="filename" value="<c:out value="${file}"/>"/> <input type="submit" value="查看"/>
<a href="/basic.LookAH.look?filename=<c:out value="${file}"/>">下载</a>
</form>
<pre id="log"></pre>
<script>
function next() {
	var x = new XMLHttpRequest();
	x.open('GET', '/basic.LookAH.chat');
	x.onload = function() { if (x.responseText) document.getElementById('log').innerHTML += x.responseText + '\n'; next(); };
	x.send();
}
next();
</script>
</body>
</html>
