<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<c:set var="t" value="${param.bill_type == '1' ? '1' : '0'}"/><c:set var="kind" value="${t == '1' ? '项目' : '任务'}"/>
<html>
<head><title>${kind}模板设置</title></head>
<body>
<h:location/>
<form name="form1" method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="basic.project.TemplateActionHandler.list"/>
<input type="hidden" name="bill_type" value="${t}"/>
名称 <input name="template$name" value="<c:out value="${qryParam.name}"/>"/> <input type="submit" value="查询"/>
<table>
<tr><th>模板名称</th><th>说明</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><c:out value="${o.name}"/></td><td><c:out value="${o.remark}"/></td>
<td><a href="/GeneralHandleSvt?reqType=basic.project.TemplateActionHandler.view&objId=${o.id}">查看</a>
<a href="/GeneralHandleSvt?reqType=basic.project.TemplateActionHandler.show&objId=${o.id}">编辑</a>
<a href="/GeneralHandleSvt?reqType=basic.project.TemplateActionHandler.delete&objId=${o.id}&bill_type=${t}">删除</a></td></tr>
</c:forEach>
</table>
<h:page value="template"/>
</form>
<a href="/GeneralHandleSvt?reqType=basic.project.TemplateActionHandler.show&bill_type=${t}">新建${kind}模板</a>
</body>
</html>
