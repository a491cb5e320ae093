<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>角色与人员</title>
<script>
function ajax(q){var x=new XMLHttpRequest();x.open('GET','/GeneralHandleSvt?reqType=basic.bill.BillRoleActionHandler.'+q,false);x.send();return x.responseText;}
function addRole(f){if(ajax('add&bill_role_type='+encodeURIComponent(f.bill_role_type.value)+'&name='+encodeURIComponent(f.name.value))=='no')alert('新增角色失败');else location.reload();return false;}
function delRole(id){var r=ajax('delete&objId='+encodeURIComponent(id));if(r!='ok')alert(r);else location.reload();}
</script>
</head>
<body>
<h:location/>
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="reqType" value="basic.bill.BillRoleActionHandler.save"/>
<input type="hidden" name="type" value="<c:out value="${type}"/>"/>
<table>
<tr><th>角色</th><th>人员</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><input type="hidden" name="r${o.id}$b_role$id" value="<c:out value="${o.id}"/>"/>
<input name="r${o.id}$b_role$name" value="<c:out value="${o.name}"/>"/></td>
<td><c:forEach var="u" items="${o.users}">
<input type="hidden" name="u${u.id}$re_b_role$id" value="<c:out value="${u.id}"/>"/>
<input type="hidden" name="u${u.id}$re_b_role$role_id" value="<c:out value="${o.id}"/>"/>
<h:select name="u${u.id}$re_b_role$user_id" type="employee.username" value="${u.user_id}" defaultText="(移除)"/>
</c:forEach>
<input type="hidden" name="n${o.id}$re_b_role$role_id" value="<c:out value="${o.id}"/>"/>
<h:select name="n${o.id}$re_b_role$user_id" type="employee.username" defaultText="(添加人员)"/></td>
<td><a href="/GeneralHandleSvt?reqType=basic.bill.BillRoleFunActionHandler.show&type=0&b_role_id=${o.id}">权限</a>
<a href="javascript:delRole('${o.id}')">删除</a></td></tr>
</c:forEach>
</table>
<input type="submit" value="保存"/>
</form>
<form onsubmit="return addRole(this)">
<input type="hidden" name="bill_role_type" value="<c:out value="${type}"/>"/>
新角色 <input name="name"/> <input type="submit" value="新增"/>
</form>
</body>
</html>
