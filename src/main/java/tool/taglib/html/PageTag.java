/*
 * Writes a pager from the PageVariable stored under "pageVariable", with page links, a page-size
 * box, a jump-to-page box and a hidden page field. Every link calls the emitted pages(p) script.
 * That script stores the zero-based page number in the hidden field and submits document.form1,
 * optionally after setting the form's action. The page therefore needs a form named form1, and the
 * emitted orderby script also needs an element with id orderBy.
 */
package tool.taglib.html;

import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

import pax.actionhandler.basic.Bundle;
import pax.util.Strings;

import tool.dao.BizObject;
import tool.dao.JDO;
import tool.dao.PageVariable;
import tool.dao.QueryFactory;

public class PageTag extends BasicHTMLTag {
	static Logger          logger = Logger.getLogger(PageTag.class);
	int                    size        = 15;
	private String         defaultText = "";
	BizObject              bizobj;
	private String         cacheable = "true";
	String                 id ;
	private String         functionid ;
	private      String type; //simple显示首页 上一页 下一页
	private      String nestTable ;
	private      String _action ;//同一页 跳转，如果不同一页要输入完整路径  

	/**
	 * Splits an "Object.property" spec, lower-cases the property and asks QueryFactory.getDescById
	 * for the description of value; any other spec gives "".
	 */
	private String getContentForTable(String tableName,String value) {
		String table = tableName;
		String content = "";
		StringTokenizer token = new StringTokenizer(table,".");
		if(token.countTokens()==2){
			String objName = token.nextToken();
			String objProperty = token.nextToken().toLowerCase();
			//静态查询
			content=QueryFactory.getDescById(objName,objProperty,value);
			
		}
		
		return content;
	}

	public int doStartTag() throws JspException {
		try{
			
		// The value attribute only acts as a switch: without it, nothing is written and the body
		// is skipped.
		if(this.getValue()==null) return SKIP_BODY;
		String output = "" ;
		//find pageVariable
		PageVariable pv = (PageVariable)findObj("pageVariable");
		// Without a PageVariable only a hint is written; the second assignment replaces the first,
		// so the English text is shown.
		if(pv==null){
			output = "请在分页方法中传入 this.preparePageVariable() 参数,谢谢";
			output = "please type 'this.preparePageVariable()' in your method ,thank you";
			 
			pageContext.getOut().write(output);
			return EVAL_BODY_INCLUDE;
		}
		output+="<div class='pages ' style='padding-top: 8px;'>";
		
		String homepage = Bundle.getString("homepage");
		String prevpage = Bundle.getString("previous page");
		String nextpage = Bundle.getString("next page");
		String per_page = Bundle.getString("per_page");
		String page = Bundle.getString("page");
		String confirm = Bundle.getString("confirm");
		String lastpage = Bundle.getString("last_page");
		String total = Bundle.getString("total");
		String recorder = Bundle.getString("recorder");
		String show = Bundle.getString("show");
		String to = Bundle.getString("to");
		// The simple style shows home and previous only when pv.hasPreviousPage, and next only
		// when pv.hasNextPage.
		if(type!=null&&type.equals("simple")){
			output += "<span style='display: block;margin-bottom: .6em;'>";
			output +=  pv.hasPreviousPage?" <a href='javascript:pages("+0+")' title='"+homepage+"'>"+homepage+"</a> ":"";
			output +=  pv.hasPreviousPage?" <a href='javascript:pages("+(pv.npage-1)+")' title='"+prevpage+"'> "+prevpage+" </a> ":"";
			output +=  pv.hasNextPage?" <a href='javascript:pages("+(pv.npage+1)+")' title='"+nextpage+"'> "+nextpage+" </a> ":"";
			output += "</span>";
			// The ttpages box shows the one-based page. The confirm link subtracts 1 and falls
			// back to page 0 when the box is empty. Only pagesize has a name, so only it is
			// submitted with the form.
			output += per_page + " <input size='4' name='pagesize' id='pagesize' value='"+pv.getPagesize()+"' onkeyup='this.value=this.value.replace(/\\D/g,\"\")' onafterpaste='this.value=this.value.replace(/\\D/g,\"\")' type='text' />&nbsp; "+to+" <input size='4' id='ttpages' value='"+(pv.npage+1)+"' "
			+"onkeyup='this.value=this.value.replace(/\\D/g,\"\")' onafterpaste='this.value=this.value.replace(/\\D/g,\"\")' type='text' />"+page
			 +"&nbsp;<a href='javascript:if(document.getElementById(\"ttpages\").value==\"\"){pages(0);}"
			 +"else{pages(document.getElementById(\"ttpages\").value-1);}' >"+confirm+"</a>";
		}else{
			//判断产生多少个链接
			output +=  pv.npage != 0?" <a href='javascript:pages("+0+")' title='"+homepage+"'>"+homepage+"</a> ":"";
			output +=  pv.npage > 0 ?" <a href='javascript:pages("+(pv.npage-1)+")' title='"+prevpage+"'><<</a> ":"";
			// i runs from npage to npage+9 and shows page i-5, giving pages npage-5 to npage+4
			// clipped to 0..totalpage-1. For example, npage 7 and totalpage 9 show zero-based
			// pages 2..8, labelled 3..9, and the current page gets class select and no href.
			for(int i = pv.npage;i<pv.npage+10;i++)
				if(i-5>=0&&i-5<=pv.totalpage-1){
					output += "<a title='"+(i-4)+" "+page+"' ";
					output += pv.npage == i-5? " class='select' " : "href=' javascript:pages(" + (i - 5) + ")' ";
					output += ">" + (i-4) + "</a> ";
					
				}
			// Next (>>) appears before the last page. The last-page link is hidden on the last
			// page and when totalpage is 0.
			output +=  pv.npage <pv.totalpage-1?" <a href='javascript:pages("+(pv.npage+1)+")' title='"+nextpage+"'>>></a> ":"";
			output += pv.npage != pv.totalpage - 1 && pv.totalpage != 0 ? " <a href='javascript:pages(" + (pv.totalpage - 1) + ")' title='"+lastpage+"'>"+lastpage+"</a> " : "";
			output += "&nbsp; "+total +" "+pv.rowcount+" "+recorder+" / "+pv.totalpage+" "+page+" &nbsp; "+per_page+" "+show+" <input size='3' name='pagesize' id='pagesize' value='"+pv.getPagesize()+"' onkeyup='this.value=this.value.replace(/\\D/g,\"\")' onafterpaste='this.value=this.value.replace(/\\D/g,\"\")' type='text' /> "+recorder+" &nbsp; to <input size='3' id='ttpages' value='"+(pv.npage+1)+"' "
						+"onkeyup='this.value=this.value.replace(/\\D/g,\"\")' onafterpaste='this.value=this.value.replace(/\\D/g,\"\")' type='text' /> "+page
						 +" &nbsp; <a href='javascript:if(document.getElementById(\"ttpages\").value==\"\"){pages(0);}"
						 +"else{pages(document.getElementById(\"ttpages\").value-1);}' >"+confirm+"</a>";
			
		}
		// orderby toggles the orderBy field between "col" and "col desc", empties the page field,
		// and submits form1.
		String s = "function orderby(zd){var orderbyid=document.getElementById('orderBy');var sddf=zd+' desc';if(orderbyid.value==sddf){orderbyid.value=zd;}else{orderbyid.value=zd+' desc';}document.getElementById('page').value='';document.form1.submit();}";
		String action = "";
		// A non-blank action is put inside a single-quoted script string and set on form1 before
		// each page submit; a blank one keeps the form's own action.
		if(!Strings.isBlank(this.getAction())){
			action = "document.form1.action='"+this.getAction()+"';";
		}
		output+="<input type='hidden' id='page' name='page' value='"+pv.npage+"' /><script>function pages(p){ "+action + " document.getElementById('page').value=p;document.form1.submit();}"+s+"</script></div>";
		if(output.equals("")) output = defaultText;
		pageContext.getOut().write(output);
		}catch(Exception e){
			logger.error(JDO.getStackTrace(e));
			e.printStackTrace();
		}
		return EVAL_BODY_INCLUDE;
	}
	
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}

	
	
	
	/**
	 * @return the nestTable
	 */
	public String getNestTable() {
		return nestTable;
	}

	/**
	 * @param nestTable the nestTable to set
	 */
	public void setNestTable(String nestTable) {
		this.nestTable = nestTable;
	}
    
	public String getAction() {
		return _action;
	}
	public void setAction(String action) {
		this._action = action;
	}
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(int size) {
		this.size = size;
	}
	public void setDefaultText(String text){
		defaultText = text;
	}
	public String getDefaultText(){
		return defaultText;
	}
	/**
	 * @return the functionid
	 */
	public String getFunctionid() {
		return functionid;
	}

	/**
	 * @param functionid the functionid to set
	 */
	public void setFunctionid(String functionid) {
		this.functionid = functionid;
	}

	/**
	 * @return the cacheable
	 */
	public String getCacheable() {
		return cacheable;
	}

	/**
	 * @param cacheable the cacheable to set
	 */
	public void setCacheable(String cacheable) {
		this.cacheable = cacheable;
	}
	
}
