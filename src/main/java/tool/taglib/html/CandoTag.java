/*
 * Writes the tag's buffered body only for a logged-in employee who holds at least one of the
 * comma-separated function ids in functionid. The check runs in doEndTag, after the body has been
 * captured, and the body is written at most once.
 */
package tool.taglib.html;

import java.io.IOException;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import sand.actionhandler.system.ActionHandler;
import sand.depot.business.system.Employee;

public class CandoTag extends BodyTagSupport {

	private String functionid ; 
 
	public String getFunctionid() {
		return functionid;
	}

	public void setFunctionid(String functionid) {
		this.functionid = functionid;
	}
	
	public int doEndTag() throws JspException {
		
		String tag_body = this.bodyContent.getString();
		String  functionid  = this.getFunctionid();
		// Returning EVAL_PAGE ends the tag and lets the rest of the page render; an empty or
		// missing functionid prints nothing.
		if(functionid==null||functionid.equals("")) return EVAL_PAGE;
		
		Employee employee = null;
		HttpSession session = pageContext.getSession();
		// Without an HTTP session the employee comes from ActionHandler.currentEmployee();
		// otherwise it is the session attribute "employee".
		if(session==null)
			employee = ActionHandler.currentEmployee();
		else
			employee = (Employee)session.getAttribute("employee");
		// With no employee found, the body text is never written.
		if(employee==null) return EVAL_BODY_INCLUDE;//请登录
		// For example, "a,b" writes the body if canDo is true for "a" or "b"; returning at the
		// first match keeps it from being written twice.
		String[] ids = functionid.split(",");
		for(String id:ids){
			if(employee.canDo(id)){
				try {
					pageContext.getOut().write(tag_body);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return EVAL_PAGE;
			}
		}
			
		return EVAL_PAGE;
	}
	
}
