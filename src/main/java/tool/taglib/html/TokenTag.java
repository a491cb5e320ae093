/*
 * Issues a token for the current employee and writes it to the page. doStartTag first calls
 * saveToken, which hashes the user id, the current time and random bytes into a hex MD5 string and
 * stores it on the employee in the session. renderToken then writes that token as a hidden input
 * named token, or as bare text when type is "get". Each rendering replaces the previous token, and
 * without an employee nothing is stored or written.
 */
package tool.taglib.html;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

import org.apache.log4j.Logger;

import sand.actionhandler.system.ActionHandler;
import sand.depot.business.system.Employee;

import tool.dao.BizObject;
import tool.dao.JDO;

public class TokenTag extends BasicHTMLTag {
  static Logger logger = Logger.getLogger(TokenTag.class);
  private static final SecureRandom RANDOM = new SecureRandom();
  String table;
  BizObject bizobj;
  String id;
  private String type;

  /**
   * The MD5 digest is 16 bytes, so the result is 32 hex characters. Null is returned when MD5 is
   * unavailable or an IllegalStateException is raised.
   */
  public static String generateToken(String userid) {
    try {

      byte[] id = userid.getBytes();
      byte[] now = new Long(System.currentTimeMillis()).toString()
          .getBytes();
      // unpredictable part so the token cannot be guessed from user and time
      byte[] salt = new byte[16];
      RANDOM.nextBytes(salt);
      MessageDigest md = MessageDigest.getInstance("MD5");


      md.update(id);
      md.update(now);
      md.update(salt);

      return byte2HEX(md.digest());


    } catch (IllegalStateException e) {
      e.printStackTrace();

      return null;
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();

      return null;
    }
  }

  public static String byte2HEX(byte[] b) {
    String ret = "";

    for (int i = 0; i < b.length;
        i++) {
      // Masking with 0xFF avoids sign extension: byte -1 gives "ff" rather than "ffffffff", and 10
      // gives "a", which is padded below to "0a".
      String str = Integer.toHexString(b[i] & 0xFF);

      if (str.length() == 1) {
        str = "0" + str;
      }

      ret += str;
    }

    return ret;
  }

  /**
   * Prefers the employee bound by ActionHandler and falls back to the session attribute
   * "employee".
   */
  private Employee getEmployee() {
    Employee employee = ActionHandler.currentEmployee();

    if (employee == null) {
      HttpSession session = pageContext.getSession();
      Object userObj = session.getAttribute("employee");

      if (userObj != null) {
        employee = (Employee) userObj;
      }
    }

    return employee;
  }

  public synchronized void saveToken() {
    Employee employee = getEmployee();

    if (employee == null) {
      return;
    }

    String token = TokenTag.generateToken(employee.getEmployee()
        .getId());

    if (token != null) {
      employee.setToken_key(token);

      // The session is read before it is cleared on the employee, so the object stored as the
      // session attribute no longer refers to its session.
      HttpSession session = employee.getSession();

      employee.setSession(null);

      if (session != null) {
        session.setAttribute("employee", employee);
      }
    }
  }

  protected String renderToken() {
    StringBuffer results = new StringBuffer();
    Employee employee = getEmployee();

    logger.info("employee is " + employee);

    if (employee != null) {
      String token = employee.getToken_key();

      if (token != null) {
        // Any other type, including none, yields the hidden input.
        if ("get".equals(this.type)) {
          results.append(token);
        } else {
          results
              .append("<input type=\"hidden\" name=\"");
          results.append("token");
          results.append("\" value=\"");
          results.append(token);
          results.append("\" />");
        }
      }
    }

    return results.toString();
  }

  public int doStartTag() throws JspException {
    this.saveToken();

    try {
      pageContext.getOut().write(renderToken());
    } catch (Exception e) {
      logger.error(JDO.getStackTrace(e));
      e.printStackTrace();
    }

    return Tag.EVAL_BODY_INCLUDE;
  }

  public int doEndTag() throws JspException {
    return Tag.EVAL_PAGE;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }
}
