/*
 * Prints a cached lookup value named by the key attribute. A key with no dot is read from the
 * system_core map, a key like "dic.item" reads item from the map for dic, and any other shape
 * prints nothing.
 */
package tool.taglib.html;

import java.io.IOException;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;

import org.apache.log4j.Logger;

import sand.depot.tool.system.SystemKit;

public class GlobalTag extends BodyTagSupport {
	private Logger logger = Logger.getLogger(GlobalTag.class) ;
	
	private String key  ;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
	public int doEndTag() throws JspException {
		try{
			String tag_body = this.getKey();
			String []bodys = tag_body.trim().split("\\.");
			if(bodys.length==1){
				this.pageContext.getOut().write(getGlobalParam("system_core",bodys[0]));
			}else if(bodys.length==2){
				logger.info(""+bodys.length+" " +bodys[0]+"  "+bodys[1]);
				
				logger.info("param "+getGlobalParam(bodys[0],bodys[1]));
				this.pageContext.getOut().write(getGlobalParam(bodys[0],bodys[1]));
			}
		}catch(IOException e){
			e.printStackTrace();
			logger.error("",e);
		}
		return EVAL_PAGE;
	}
	/**
	 * An absent item gives an empty string, so the page never shows "null".
	 */
	public String getGlobalParam(String dicid,String itemid){
			Map map  = SystemKit.getCachePickMap(dicid)  ;
			if(map.get(itemid) == null) return "";
			return (String)map.get(itemid);
	}
}
