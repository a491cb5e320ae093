<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<html>
<head><title>流程连接</title>
<script>
function ajax(q){var x=new XMLHttpRequest();x.open('POST','/GeneralHandleSvt',false);x.setRequestHeader('Content-Type','application/x-www-form-urlencoded');x.send('reqType=workflow.FlowLinkActionHandler.'+q);return x.responseText;}
function opts(f){var d=encodeURIComponent(f.datatype.value),m=encodeURIComponent(f.main2.value);
f.minor.innerHTML=ajax('getMinorCondition&main2='+m);f.mx.innerHTML=ajax('getDetailCondition&datatype='+d+'&main2='+m);}
function mains(f){f.main2.innerHTML=ajax('getMainCondition&datatype='+encodeURIComponent(f.datatype.value));opts(f);}
function view(f){f.param[2].innerHTML=ajax('getView&optiontype='+encodeURIComponent(f.optiontype.value));}
function addCondition(f){var q='add_conditions',e=f.elements;for(var i=0;i<e.length;i++){var n=e[i].name;if(!n)continue;
if(e[i].tagName=='SELECT'){for(var j=0;j<e[i].options.length;j++)if(e[i].options[j].selected)q+='&'+n+'='+encodeURIComponent(e[i].options[j].value);}
else q+='&'+n+'='+encodeURIComponent(e[i].value);}
var r=ajax(q);if(r=='ok')location.reload();else alert(r=='no'?'条件值不正确':r);return false;}
</script>
</head>
<body>
<h:location/>
<table>
<tr><th>上一节点</th><th>下一节点</th><th>条件</th><th></th></tr>
<c:forEach var="o" items="${objList}">
<tr><td><h:out type="point_fl.name" value="${o.pre_point_id}"/></td><td><h:out type="point_fl.name" value="${o.next_point_id}"/></td>
<td><c:forEach var="k" items="${o.conditions}">
<div><c:out value="${k.name}"/> <c:out value="${k.table_name}"/>.<c:out value="${k.param}"/> (<h:out type="condition_data_type" value="${k.data_type}"/>)
<c:out value="${k.conditions_text}"/> <c:out value="${k.s_condition_text}"/>:
<c:forEach var="d" items="${k.details}"><c:out value="${d.d_condition_text}"/> <c:out value="${d.condition_value}"/>
<a href="/GeneralHandleSvt?reqType=workflow.FlowLinkActionHandler.deleteConditions&detailId=${d.id}&flowId2=${flowId}">删除</a>; </c:forEach></div>
</c:forEach>
<c:if test="${not empty ptablesList}">
<form onsubmit="return addCondition(this)">
<input type="hidden" name="flow_link_id" value="<c:out value="${o.id}"/>"/>
<input type="hidden" name="flowId2" value="<c:out value="${flowId}"/>"/>
名称 <input name="name" size="8"/>
表 <select name="table_name"><c:forEach var="t" items="${ptablesList}"><option value="<c:out value="${t.tname}"/>"><c:out value="${t.tname}"/> <c:out value="${t.remark}"/></option></c:forEach></select>
字段 <select name="field"><c:forEach var="fd" items="${fieldsList}"><option value="<c:out value="${fd.field}"/>"><c:out value="${fd.table_name}"/>.<c:out value="${fd.name}"/></option></c:forEach></select>
类型 <h:select name="datatype" type="condition_data_type" onchange="mains(this.form)" defaultText="..."/>
规则 <select name="main2" onchange="opts(this.form)"></select>
逻辑 <select name="minor"></select>
运算 <select name="mx"></select>
值 <input name="param" size="8"/> <input name="param" size="8"/>
或取自字典 <input name="optiontype" size="8" onchange="view(this.form)"/> <select name="param" multiple="multiple"></select>
<input type="submit" value="添加条件"/>
</form>
</c:if></td>
<td><a href="/GeneralHandleSvt?reqType=workflow.FlowLinkActionHandler.delete&objId=${o.id}&flowId=${flowId}">删除</a></td></tr>
</c:forEach>
</table>
<c:if test="${empty ptablesList}"><p>该流程的单据类型没有表树类型，不能设置条件。<a href="/GeneralHandleSvt?reqType=workflow.PtableActionHandler.list">表树类型</a></p></c:if>
<a href="/GeneralHandleSvt?reqType=workflow.PointActionHandler.listPoint&flowId=${flowId}">节点(新增连接)</a>
<a href="/GeneralHandleSvt?reqType=workflow.FlowActionHandler.show&objId=${flowId}">返回流程</a>
</body>
</html>
