<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>等级费率设置</title></head>
<body>
<h:location/>
<c:forEach var="o" items="${objList}">
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="basic.project.GradeRateActionHandler.save"/>
<input type="hidden" name="re_grade_rate$id" value="<c:out value="${o.id}"/>"/>
等级 <input name="re_grade_rate$grade" value="<c:out value="${o.grade}"/>"/>
费率 <input name="re_grade_rate$rate" value="<c:out value="${o.rate}"/>"/>
状态 <select name="re_grade_rate$status"><option value="1">有效</option><option value="0"<c:if test="${o.status == '0'}"> selected</c:if>>无效</option></select>
备注 <input name="re_grade_rate$remark" value="<c:out value="${o.remark}"/>"/>
<input type="submit" value="保存"/>
<a href="/GeneralHandleSvt?reqType=basic.project.GradeRateActionHandler.delete&objId=${o.id}">删除</a>
</form>
</c:forEach>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="basic.project.GradeRateActionHandler.save"/>
等级 <input name="re_grade_rate$grade"/>
费率 <input name="re_grade_rate$rate"/>
状态 <select name="re_grade_rate$status"><option value="1">有效</option><option value="0">无效</option></select>
备注 <input name="re_grade_rate$remark"/>
<input type="submit" value="新增"/>
</form>
</body>
</html>
