/*
 * Serves single sign-on calls around Global.SSoCenter, a shared map from a random token to a value
 * of the form "userid.loginMillis". authorize decrypts and validates credentials, then obtains a
 * token through getTokenqjdble and createToken. getUserByToken reads the map back, expires entries
 * older than 100 minutes and loads the employee row; autoLogin, ssoLogin, exit and both card
 * listings call it. initial runs checkSign, which requires an MD5 signature over every parameter
 * except "sign", keyed by the system_key parameter.
 */
package sand.actionhandler.basic;

import java.io.IOException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import sand.actionhandler.open.OpenServiceException;
import sand.actionhandler.open.OpenServiceKit;
import sand.actionhandler.open.WzOpenServiceException;
import sand.actionhandler.system.ActionHandler;
import sand.annotation.AccessControl;
import sand.annotation.Ajax;
import sand.basic.Global;
import sand.depot.business.system.Employee;
import sand.depot.tool.system.SystemKit;
import sand.utils.JsonTool;

import tool.dao.BizObject;
import tool.dao.QueryFactory;
import tool.dao.UidGenerator;
import tool.encrypt.DES;
import tool.md5.MD5sign;

@AccessControl("no")
public class SSoAH extends ActionHandler {

    static Logger logger = Logger.getLogger(SSoAH.class);

    public SSoAH(HttpServletRequest req, HttpServletResponse res) {
        super(req, res);
    }

    /**
     * Returns null when the token is absent or its stored value does not split into exactly two
     * dot-separated parts. Otherwise the first part is the user id and the second is the login
     * time in milliseconds.
     */
    private BizObject getUserByToken(String token) throws SQLException {
        Map<String, String> ssoCenter = Global.SSoCenter;
        String userid = ssoCenter.get(token);
        if (userid == null) {
            logger.info("can not find user in sso center " + token);
            return null;
        }
        logger.info("userid is " + userid);
        // The dot is regex-escaped, so a user id that itself contains a dot gives more than two
        // parts and yields null.
        String[] uids = userid.split("\\.");
        logger.info("uids len " + uids.length);
        if (uids.length != 2) return null;

        userid = uids[0];
        logger.info("uesrid is " + userid);
        // A non-numeric suffix makes Long.parseLong throw NumberFormatException.
        long time = Long.parseLong(uids[1]);
        //判断登陆时间是否超时:8003
        long min = (System.currentTimeMillis() - time) / (60 * 1000);
        logger.info("ssologin  log  expirytime is  " + min);
        if (min > 100) {
            logger.info("exit");
            // Global.exit receives the user id and token before the 8003 error is thrown.
            Global.exit(userid, token);
            throw new OpenServiceException("8003");
        }

        // Builds an employee object for the stored id and refreshes it from storage before
        // returning it.
        BizObject user = new BizObject("employee");
        user.setID(userid);
        user.refresh();
        return user;
    }

    @Ajax
    public String autoLogin() {
        log(Global.SSoCenter + "");
        BizObject emp = new BizObject();
        emp.set("message", URLEncoder.encode("未通过认证"));
        emp.set("code", "01");
        try {
            BizObject user = getUserByToken(getParameter("token"));
            logger.info("user is " + user);
            if (user == null) {
                return emp.toString();
            }
            emp.set("loginname", user.getString("loginname"));
            String username = Employee.getShowName(user);
            emp.set("username", username);
            emp.set("iscert", user.getString("isreal"));
            emp.set("mobile", user.getString("telno"));
            emp.set("certtype", user.getString("CERTIFICATIONTYPE"));
            emp.set("certno", user.getString("CERTIFICATION"));
            emp.set("userid", user.getId());

            emp.set("message", URLEncoder.encode("成功"));
            emp.set("code", "00");
            // The reply is parsed back into an object only so that it can be logged.
            BizObject b = JsonTool.toBizObj(emp.toString());
            logger.info(b);
            return emp.toString();
        } catch (SQLException e) {
            e.printStackTrace();
            logger.info("", e);
            emp.set("message", e.getMessage());
            emp.set("code", "02");
        }

        return emp.toString();
    }

    @Ajax
    public static String getTokenqjdble(String userid) {
        Map<String, String> ssoCenter = Global.SSoCenter;
        if (ssoCenter.containsKey(userid)) {
            return ssoCenter.get(userid).toString();
        } else {
            return createToken(userid);
        }
    }

    @Ajax
    public String getSignqjdble() throws SQLException {
        return calSign(_request);
    }

    /**
     * A blank url defaults to "/". The request is dispatched to the url whether or not the token
     * resolves to a user.
     */
    public void ssoLogin() throws SQLException, ServletException, IOException {
        String token = getParameter("token");
        String url = getParameter("url");
        if (StringUtils.isBlank(url)) {
            url = "/";
        }

        BizObject user = getUserByToken(token);
        if (user == null) {
            dispatch(url);
            return;
        }

        // A session is written unless there is a current user and Global reports this user as
        // online.
        if (_curuser != null && Global.isUserOnline(user.getId())) {
            logger.info("user is online already");
            dispatch(url);
        } else {
            logger.info("user is not online, write session ");
            Global.writeSession(_request, user);
            dispatch(url);
        }
    }

    @Ajax
    public String authorize() {
        String loginname = getParameter("username");
        String passwd = getParameter("password");
        String ip = getRemoteIP();
        try {
            String deskey = SystemKit.getParamById("system_core", "system_key");
            if (StringUtils.isBlank(deskey)) {
                throw new WzOpenServiceException("8006");
            }
            try {
                passwd = DES.decrypt(passwd, deskey);
            } catch (Exception e) {
                e.printStackTrace();
                throw new WzOpenServiceException("8005"); //密码裸文验证出错
            }

            // The user id returned by validation is the key passed to the token lookup or
            // creation.
            String userid = OpenServiceKit.validateUser(loginname, passwd, ip, "2");
            String token = getTokenqjdble(userid);
            BizObject data = new BizObject();
            data.set("message", "成功");
            data.set("code", "0000");
            data.set("token", token);
            return data.toString();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new WzOpenServiceException("2001");
        }

    }

    @Ajax
    public String exit() throws SQLException {

        String token = getParameter("token");
        BizObject user = getUserByToken(token);
        if (user != null) {
            Global.exit(user.getId(), token);
        }
        BizObject data = new BizObject();
        data.set("message", "成功");
        data.set("code", "0000");
        return data.toString();
    }

    /**
     * The key is a fresh UUID and the value is the user id, a dot and the current milliseconds,
     * the format getUserByToken parses. For example, "u7" at 60000 ms is stored as "u7.60000".
     */
    public static String createToken(String userid) {
        String sign = UidGenerator.getUUId();
        Global.SSoCenter.put(sign, userid + "." + System.currentTimeMillis());
        logger.info("ssoCenter size :" + Global.SSoCenter.size());
        return sign;
    }

    /**
     * Never returns false: a mismatch, including a missing sign parameter (equals(null) is false),
     * throws 8001.
     */
    public boolean checkSign() {
        preparePageVar().getNpage();
        String mysign = calSign(_request);
        String sign = getParameter("sign");
        logger.info("接收的签名：" + sign);
        log("mysign " + mysign + "  vs  " + " sign " + sign);
        if (mysign.equals(sign)) {
            return true;
        } else {
            throw new WzOpenServiceException("8001");
        }
    }

    /**
     * Delegates to the two-argument form with a null user id.
     */
    public static String calSign(Map reqMap) {
        logger.info("cal sign --------");
        return calSign(reqMap, null);
    }

    /**
     * Reads system_key on every call and throws 8006 when it is blank. The digest is built by
     * MD5sign from the map and the key using UTF-8.
     */
    public static String calSign(Map reqMap, String userid) {
        String signInfo = "";
        logger.info("cal sign 2..............");
        String key = SystemKit.getParamById("system_core", "system_key");
        if (StringUtils.isBlank(key)) {
            throw new WzOpenServiceException("8006");
        }
        logger.info("apikey loaded");
        signInfo = MD5sign.BuildMysign(reqMap, key, "UTF-8");
        logger.info("md5str is " + signInfo);
        return signInfo;
    }

    /**
     * Skips "sign" so that the signature never covers its own value. For a parameter with several
     * values, getParameter contributes only the first.
     */
    public String calSign(HttpServletRequest req) {
        Enumeration paramNames = req.getParameterNames();
        Map map = new HashMap<String, String>();
        while (paramNames.hasMoreElements()) {
            String name = paramNames.nextElement().toString();
            if (name.equals("sign")) {
                continue;
            }
            String value = req.getParameter(name);
            map.put(name, value);
        }
        logger.info("验签参数列表：" + map.toString());
        String result = calSign(map);
        logger.info("验签结果：" + result);
        return result;
    }

    @Override
    public void initial() {
        checkSign();
    }

    @Ajax
    public String getBankCards() {
        BizObject data = new BizObject();
        try {
            BizObject user = getUserByToken(getParameter("token"));
            if (user == null) throw new WzOpenServiceException("8003");
            BizObject account = new BizObject("easypay_account");
            account.set("memberid", user.getId());
            account = account.getQF().getOne(account);

            List<BizObject> list = new ArrayList<BizObject>();
            // With no account the list stays empty and the reply is still code 00.
            if (account != null) {
                BizObject bankcards = new BizObject("easypay_Acc_Bankcard");
                bankcards.set("account_id", account.getId());
                list = bankcards.getQF().query(bankcards);
            }
            for (BizObject obj : list) {
                // Each card has its object type reset and its id and audit fields nulled before
                // serialisation.
                obj.resetObjType("");
                obj.set("creator", null);
                obj.set("createdate", null);
                obj.set("modifier", null);
                obj.set("modifydate", null);
                obj.set("id", null);
                obj.set("createdate", null);
            }

            data.set("message", URLEncoder.encode("成功"));
            data.set("code", "00");
            data.set("data", list);
        } catch (SQLException e) {
            e.printStackTrace();
            logger.info("", e);
            throw new WzOpenServiceException("2001");
        }

        return data.toString();
    }

    @Ajax
    public String getRYCards() {
        BizObject data = new BizObject();
        try {
            BizObject user = getUserByToken(getParameter("token"));
            if (user == null) throw new WzOpenServiceException("8003");
            QueryFactory qf = new QueryFactory("card");
            qf.setHardcoreFilter("memberid='" + user.getId() + "' and Remove='0'");
            List<BizObject> list = qf.query();

            for (BizObject obj : list) {
                obj.resetObjType("");
            }

            data.set("message", URLEncoder.encode("成功"));
            data.set("code", "00");
            data.set("data", list);
        } catch (SQLException e) {
            e.printStackTrace();
            logger.info("", e);
            throw new WzOpenServiceException("2001");
        }

        return data.toString();
    }


    @Ajax
    public String sendMessage() {
        String serialNo = getParameter("serialNo");
        logger.info("短信-" + serialNo + "调用接口");
        String cardNo = getParameter("cardNo");
        String dealDate = getParameter("dealDate");
        String dealType = getParameter("dealType");
        String issueOrg = getParameter("issueOrg");
        String memo = getParameter("memo");
        String status = getParameter("status");
        String sum = getParameter("sum");
        String targetAccount = getParameter("targetAccount");
        String balance = getParameter("balance");
        logger.info("交易短信接口参数：cardNo=" + cardNo + "&dealDate=" + dealDate + "&dealType=" + dealType
                + "&issueOrg=" + issueOrg + "&memo=" + memo + "&serialNo=" + serialNo
                + "&status=" + status + "&sum=" + sum + "&targetAccount=" + targetAccount);

        Global.executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    logger.info("交易短信接口进程开始");
                } catch (Exception e) {
                    logger.info("error", e);

                }
                return;
            }
        });


        // The reply is returned immediately without waiting for the queued task.
        return "{\"code\":\"0000\"}";
    }


}
