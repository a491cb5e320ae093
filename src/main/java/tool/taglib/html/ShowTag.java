/*
 * At the end tag, writes the buffered body to the page only when it contains no opening
 * parenthesis; otherwise the body is silently dropped.
 */
package tool.taglib.html;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

public class ShowTag extends BodyTagSupport {
  public int doEndTag() throws JspException {
    String tag_body = bodyContent.getString();

    if (tag_body.indexOf("(") == -1) {
      try {
        pageContext.getOut().write(tag_body);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return Tag.EVAL_PAGE;
  }
}
