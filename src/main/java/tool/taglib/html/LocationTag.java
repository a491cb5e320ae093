/*
 * Writes a breadcrumb of links when the tag starts. It begins with a home link built from the
 * system_core homepage_url parameter. It then adds one link for each entry in the current
 * ActionHandler's location stack, in stack order. Each entry is {label, URL, target}, as the class
 * comment describes.
 */
package tool.taglib.html;

import java.io.IOException;
import java.util.List;

import javax.servlet.jsp.JspException;

import org.apache.log4j.Logger;

import pax.actionhandler.basic.Bundle;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.SystemKit;

/**
 * @Description 记录当前行为控制器(ActionHandler)的标志位置(locationStack)，<br/>
 *              并将位置链显示到前台界面。此标签会取出行为控制器的标志位置。<br/>
 *              将行为控制器的标志位置信息加入<code>List<String[]></code>(locationStack)集<br/>
 *              <code>String []</code>元素含义
 *               <li>element[0]:标志位置</li>
 *               <li>element[1]:访问实体(URL)</li>
 *               <li>element[2]:访问目标(target)</li>
 */
public class LocationTag extends BasicHTMLTag {
	static Logger logger = Logger.getLogger(LocationTag.class);

	public int doStartTag() throws JspException {
		String locationstr = "<span class='location'>"
				+ Bundle.getString("your_location")
				+ "：" + "<a target='main' href='"
				+ SystemKit.getParamById("system_core", "homepage_url") + "'>"
				+ Bundle.getString("homepage")+"</a>";

		List<String[]> stack = null;
		logger.info(ActionHandler.currentActionHandler());
		// 得到行为控制器的标志位置(locationStack)集
		if (ActionHandler.currentActionHandler() != null) {
			stack = ActionHandler.currentActionHandler().getLocationStack();
		}
		// With no current handler or no stack, only the home link is written.
		if (stack != null) {
			// 遍历行为控制器的标志位置(locationStack)集，生成位置链接
			int i = 0;
			for (String loc[] : stack) {
				i++;
				// A null target opens the link in frame main. An empty target leaves the attribute
				// out, and any other value is used as the target.
				if (loc[2] == null) {
					locationstr += " > <a  target='main' href='" + loc[1]
							+ "'>" + loc[0] + "</a>";
				} else if (!loc[2].equals("")) {
					locationstr += " > <a  target='" + loc[2] + "' href='"
							+ loc[1] + "'>" + loc[0] + "</a>";
				} else {
					locationstr += " > <a  href='" + loc[1] + "'>" + loc[0]
							+ "</a>";
				}
			}
		}
		locationstr += "</span>";
		try {
			this.pageContext.getOut().write(locationstr);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// EVAL_BODY_INCLUDE lets the tag's body render after the breadcrumb.
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}
}
