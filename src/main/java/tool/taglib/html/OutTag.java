/*
 * Renders one display value after an optional permission check. It resolves the value attribute,
 * which may be an object.property path, and translates it through a dictionary, a business table
 * or a list. It can translate the result a second time, then falls back to defaultText, escapes,
 * truncates and colours it. When value is absent it can print an i18n bundle string instead. All
 * work happens in doStartTag, and any exception is logged without stopping the page.
 */
package tool.taglib.html;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

import pax.actionhandler.basic.Bundle;

import sand.actionhandler.system.ActionHandler;
import sand.depot.business.system.Employee;
import sand.depot.tool.system.SystemKit;

import tool.dao.BizObject;
import tool.dao.JDO;
import tool.dao.QueryFactory;

public class OutTag extends BasicHTMLTag{
	static Logger logger = Logger.getLogger(OutTag.class);
	String                table;
	private String         defaultText = null;
	BizObject              bizobj;
	/**
	 * Only the exact string "false" bypasses the SystemKit cache; any other value reads through
	 * the cache.
	 */
	private String         cacheable = "true";
	String                 id ;
	private String         functionid ;
	private      String type; //默认支持字典表，也可支持业务表如：Users.username
	private      String nestTable ; //嵌套,如果Option.name 是另一字典表的键值，请配置此值
	private      String nestType ; //可以是字典编号，也可以是另一字典表字段,如 userDic.name
	/**
	 * Parsed with Integer.parseInt, so a non-numeric value throws inside doStartTag and nothing is
	 * written.
	 */
	private      String maxSize ;//输出最大长字符长度
	private      String i18nKey ;
	private      String listValue ;
	/**
	 * When "true", a raw value of 1, 0, 2 or -1 selects green, red, blue or grey.
	 */
	private      String color ;

	public String getI18nKey() {
		return i18nKey;
	}

	public void setI18nKey(String i18nKey) {
		this.i18nKey = i18nKey;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getListValue() {
		return listValue;
	}

	public void setListValue(String listValue) {
		this.listValue = listValue;
	}

	public String getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(String maxSize) {
		this.maxSize = maxSize;
	}
	/**
	 * Text wrapped as ${key} is replaced by Bundle.getString(key), so "${homepage}" becomes the
	 * bundle text for homepage; other text passes through unchanged.
	 */
	private String convertContent(String content) {
		if(content.startsWith("${") && content.endsWith("}")){
			String  key = content.substring(2,content.length()-1);
			content = Bundle.getString(key);
		}
		return content;
	}
	/**
	 * Splits an "Object.property" spec, lower-cases the property and asks QueryFactory.getDescById
	 * for the description of value. A spec without exactly two dot-separated parts yields "".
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
	private  String getContentForTable(String value) {
		table = getTable();
		return getContentForTable(table,value);
	}

	public int doStartTag() throws JspException {
		try{
		String functionid  = this.getFunctionid();
		
		// The check runs only when functionid is set. A missing employee prints a login prompt,
		// and if no listed id passes, defaultText or a no-permission message is printed; in both
		// cases the value is not shown.
		if(functionid!=null&&!functionid.equals("")){
		Employee employee = null;
		HttpSession session = pageContext.getSession();
		if(session==null)
			employee = ActionHandler.currentEmployee();
		else
			employee = (Employee)session.getAttribute("employee");
		if(employee==null) {
			pageContext.getOut().write("请登录");
			return EVAL_BODY_INCLUDE;//请登录
		}
		String[] ids = functionid.split(",");
		boolean can = false;
		for(String id:ids){
			if(employee.canDo(id))
				can = true;
		}
		if(!can) {
			if(defaultText!=null){
				this.pageContext.getOut().write(defaultText);
				return EVAL_BODY_INCLUDE;
			}
			this.pageContext.getOut().write("无权限");
			return EVAL_BODY_INCLUDE;//没有权限
		}
		}
		String content = "";
		if(this.getValue()==null) {
			// With neither value nor i18nKey set, nothing is written and the body is skipped.
			if(this.getI18nKey()==null)return SKIP_BODY;
			//是一个国际化属性
			Locale locale = Locale.getDefault() ;
			// Uses the JVM default locale, not the request's locale. A missing key throws
			// MissingResourceException, which the catch below logs.
			ResourceBundle rb =  ResourceBundle.getBundle("resources.pax.appstore",locale) ;
			content = rb.getString(getI18nKey());
			pageContext.getOut().write(content);
			return EVAL_BODY_INCLUDE;
		}
		String bizInfo = this.getValue().toString();
		//取值
		StringTokenizer token = new StringTokenizer(bizInfo,".");
		String value = "";
		// "user.name" reads property name from page object user; if user is not found, the whole
		// string is used untrimmed. Any other form is trimmed.
		if(token.countTokens()==2){
			String objName = token.nextToken();
			String objProperty = token.nextToken().toLowerCase();
			BizObject bizObj = (BizObject)this.findObj(objName);
			if(bizObj!=null) value = bizObj.getString(objProperty);
			else value = this.getValue().toString();
		}else{
			value = this.getValue().toString().trim();
			
		}
		
		//字典转化
		type      = this.getType();
		if(type==null) type = "";
		// An empty type shows the value as is. "list" takes the name of an entry whose id matches,
		// and the last match wins. A dotted type is a table lookup, and anything else is a
		// dictionary number.
		if(type.equals("")){
			content = value;
		}else if(type.equals("list")){
			List list = (List)findObj(listValue);
			if(list!=null)for(int i = 0 ;i<list.size();i++){
				BizObject dic = (BizObject)list.get(i);
				
				if(value.equals(dic.getString("id")))
					content =  dic.getString("name");
			}
			
		}else if(!type.equals("list")){
			StringTokenizer tok = new StringTokenizer(type,".");
			if(tok.countTokens()==2){//类型为字典表
				content = getContentForTable(type,value);
			}else{ //直接输入的是字典编号
				//请求字典表
				if(cacheable.equals("false"))content = SystemKit.getParamById(type,value);//request every time!
				else content = SystemKit.getCacheParamById(type,value);//use cache
			}
		}
		nestTable = getNestTable();
		nestType = getNestType();
		//以上一步得到的内容为键，再做一次嵌套转换
		if(nestType != null && !nestType.equals("")) {
			StringTokenizer tok = new StringTokenizer(nestType,".");
			if(tok.countTokens()==2){//是指向另一字典
				content = getContentForTable(nestType,content);
			}else{ //直接输入的是字典编号
				//请求字典表
				if(cacheable.equals("false"))content = SystemKit.getParamById(nestType,content);//request every time!
				else content = SystemKit.getCacheParamById(nestType,content);//use cache
				
			}
		}else if(nestTable != null && !nestTable.equals("")) {
			content = getContentForTable(nestTable ,content);
		}
		if(content==null) content = "";
		// useDefault is decided before the fallback, so defaultText, after ${key} conversion, is
		// written without escaping, while looked-up content is escaped.
		boolean useDefault = content.equals("");
		if(useDefault) content = defaultText;
		if(content==null) content = "";
		content = convertContent(content);
		String html = useDefault ? content : escapeHtml(content);
		// Length is measured on unescaped text. With maxSize 5, "abcdefgh" shows "abcde..." and
		// keeps the full text in the title tooltip.
		if(this.getMaxSize()!=null&&!this.getMaxSize().equals("")){
			int maxlen = Integer.parseInt(this.getMaxSize());
			if(content.length()>maxlen) {
				String head = content.substring(0,maxlen);
				html = "<span title='"+escapeHtml(content)+"'>"+(useDefault ? head : escapeHtml(head))+"...</span>";
			}
		}
		content = html;
		// Colour is chosen from the original value, not from the translated content.
		if("true".equals(this.getColor())){
			if("1".equals(value)) content = "<font color=green>"+content+"</font>";
			if("0".equals(value)) content = "<font color=red>"+content+"</font>";
			if("2".equals(value)) content = "<font color=blue>"+content+"</font>";
			if("-1".equals(value)) content = "<font color=grey>"+content+"</font>";
		}
		pageContext.getOut().write(content);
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
	 * Replaces &, <, >, " and ' with entities so text renders literally, including inside the
	 * single-quoted title attribute; null becomes "".
	 */
	private static String escapeHtml(String s) {
		if (s == null) return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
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

	/**
	 * @return the nestType
	 */
	public String getNestType() {
		return nestType;
	}

	/**
	 * @param nestType the nestType to set
	 */
	public void setNestType(String nestType) {
		this.nestType = nestType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the table
	 */
	public String getTable() {
		return table;
	}

	/**
	 * @param table the table to set
	 */
	public void setTable(String table) {
		this.table = table;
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
