<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>表单角色设置</title></head>
<body>
<h:location/>
<c:forEach var="o" items="${objList}">
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="basic.bill.BillRoleActionHandler.saveBillRole"/>
<input type="hidden" name="id" value="<c:out value="${o.id}"/>"/>
单据类型 <input name="bill_type" value="<c:out value="${o.bill_type}"/>"/>
角色 <h:select name="b_role_id" type="b_role.name" value="${o.b_role_id}" required="true"/>
<input type="submit" value="保存"/>
<a href="/GeneralHandleSvt?reqType=basic.bill.BillRoleFunActionHandler.show&type=0&b_role_id=${o.b_role_id}">权限</a>
<a href="/GeneralHandleSvt?reqType=basic.bill.BillRoleActionHandler.deleteReBillRole&objId=${o.id}">删除</a>
</form>
</c:forEach>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="basic.bill.BillRoleActionHandler.saveBillRole"/>
单据类型 <input name="bill_type"/>
角色 <h:select name="b_role_id" type="b_role.name" required="true"/>
<input type="submit" value="新增"/>
</form>
<a href="/GeneralHandleSvt?reqType=basic.bill.BillRoleActionHandler.listRole&type=0">角色与人员</a>
</body>
</html>
