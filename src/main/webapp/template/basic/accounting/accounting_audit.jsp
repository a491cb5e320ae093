<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="h" uri="/WEB-INF/tld/html.tld"%>
<c:choose>
<c:when test="${type == '0'}"><html><body><p>单据未审结,不可以查看。</p></body></html></c:when>
<c:otherwise>
<jsp:include page="/template/basic/accounting/accounting_view.jsp"/>
<c:if test="${type == '2'}">
<form method="post" action="/GeneralHandleSvt">
<input type="hidden" name="job_id" value="<c:out value="${job_id}"/>"/>
<input type="hidden" name="accounting$id" value="<c:out value="${obj.id}"/>"/>
<input type="hidden" name="accounting$no" value="<c:out value="${obj.no}"/>"/>
<p>意见 <input name="job_fl$idea"/></p>
<button name="reqType" value="basic.accounting.AccountingActionHandler.dispose">同意</button>
<button name="reqType" value="basic.accounting.AccountingActionHandler.back">退回</button>
<p>退回发起人时:摘要 <input name="accounting$name" value="<c:out value="${obj.name}"/>"/>
重要 <h:select name="accounting$importance" type="importance" value="${obj.importance}"/>
<button name="reqType" value="basic.accounting.AccountingActionHandler.backSave">保存</button>
<button name="reqType" value="basic.accounting.AccountingActionHandler.redo">重新提交</button>
<button name="reqType" value="basic.accounting.AccountingActionHandler.cancel">关闭</button></p>
</form>
</c:if>
</c:otherwise>
</c:choose>
