/*
 * Base JSP tag that holds common HTML attributes and renders them as attribute fragments for
 * subclasses to put into their output. The container fills the fields through the setters, and
 * each prepare method joins two fragments that each start with a space. release restores every
 * field to its default so the tag instance can be reused.
 */
package tool.taglib.html;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * HTML标签基类:表单字段名、值,以及样式、事件、输入属性的输出
 */
public class BasicHTMLTag extends TagSupport {

	/** 属性值的引号 */
	protected String ch = "\"";

	/** 原样附加的其他属性 */
	protected String otherhtml = "";

	private String name;

	private Object value;

	private String style;

	private String styleClass;

	private String onclick;

	private String onchange;

	private String disabled;

	private String readonly;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setOtherhtml(String otherhtml) {
		// A null argument is stored as "", so subclasses can append otherhtml without a check.
		this.otherhtml = otherhtml == null ? "" : otherhtml;
	}

	public void setStyle(String style) {
		this.style = style;
	}

	public void setStyleClass(String styleClass) {
		this.styleClass = styleClass;
	}

	public void setOnclick(String onclick) {
		this.onclick = onclick;
	}

	public void setOnchange(String onchange) {
		this.onchange = onchange;
	}

	public void setDisabled(String disabled) {
		this.disabled = disabled;
	}

	public void setReadonly(String readonly) {
		this.readonly = readonly;
	}

	/** 在page、request、session、application中查找对象 */
	protected Object findObj(String name) throws JspException {
		// Returns null before calling pageContext when there is no name or no page context yet.
		if (name == null || pageContext == null) {
			return null;
		}
		return pageContext.findAttribute(name);
	}

	protected String prepareInputField() {
		return attr("disabled", disabled) + attr("readonly", readonly);
	}

	protected String prepareStyles() {
		return attr("style", style) + attr("class", styleClass);
	}

	protected String prepareEventHandlers() {
		return attr("onclick", onclick) + attr("onchange", onchange);
	}

	/**
	 * A null value drops the attribute entirely, while an empty string still renders as attr="".
	 */
	private String attr(String attr, String v) {
		if (v == null) {
			return "";
		}
		// The quote character inside the value is escaped, so style a"b renders as
		// style="a&quot;b"; with ch set to a single quote, single quotes become &#39;.
		return " " + attr + "=" + ch + v.replace(ch, ch.equals("'") ? "&#39;" : "&quot;") + ch;
	}

	public void release() {
		super.release();
		ch = "\"";
		otherhtml = "";
		name = null;
		value = null;
		style = null;
		styleClass = null;
		onclick = null;
		onchange = null;
		disabled = null;
		readonly = null;
	}
}
