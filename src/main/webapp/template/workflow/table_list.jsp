<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>表树类型</title>
<script>
function ajax(q){var x=new XMLHttpRequest();x.open('POST','/GeneralHandleSvt',false);x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');x.send('reqType=workflow.PtableActionHandler.'+q);return x.responseText;}
function enc(f,names){var q='';for(var i=0;i<names.length;i++)q+='&'+names[i]+'='+encodeURIComponent(f[names[i]].value);return q;}
function act(q){var r=ajax(q);if(r=='no')alert('表名不能为空');else location.reload();return false;}
</script>
</head>
<body>
<h:location/>
<table>
<tr><th>主表(单据类型)</th><th>子表</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><form onsubmit="return act('addRe'+enc(this,['parent_id','pname','premark','stname','sremark']))">
<input type="hidden" name="parent_id" value="<c:out value="${o.id}"/>"/>
<input name="pname" value="<c:out value="${o.tname}"/>"/> <input name="premark" value="<c:out value="${o.remark}"/>"/><br/>
新子表 <input name="stname" size="12"/> <input name="sremark" size="12"/> <input type="submit" value="保存"/></form></td>
<td><c:forEach var="s" items="${o.list}">
<form onsubmit="return act('addRe'+enc(this,['parent_id','sid','stname','sremark']))">
<input type="hidden" name="parent_id" value="<c:out value="${o.id}"/>"/><input type="hidden" name="sid" value="<c:out value="${s.id}"/>"/>
<input name="stname" value="<c:out value="${s.tname}"/>"/> <input name="sremark" value="<c:out value="${s.remark}"/>"/>
<input type="submit" value="保存"/> <a href="#" onclick="return act('deleteStable&sid=${s.id}')">删除</a></form>
</c:forEach></td>
<td><a href="#" onclick="return act('delete&pid=${o.id}')">删除</a></td></tr>
</c:forEach>
</table>
<form onsubmit="return act('add&name='+encodeURIComponent(this.elements['name'].value)+'&premark='+encodeURIComponent(this.premark.value))">
新主表 <input name="name"/> 说明 <input name="premark"/> <input type="submit" value="新增"/>
</form>
<a href="/GeneralHandleSvt?reqType=workflow.FlowActionHandler.list">流程列表</a>
</body>
</html>
