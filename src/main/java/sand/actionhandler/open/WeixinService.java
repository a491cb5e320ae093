/*
 * Connects a WeChat official account to employee logins. The constructor passes the base class the
 * app id, secret and token from configuration, plus the front URL, and the overridden hooks build
 * the menu, bind an openid to an employee and answer text and event messages. When an employee
 * whose identifier equals the openid and whose status is "0" is found, autoLogin writes that
 * employee into the session, and index, which requires login, then reads _curuser. Replies are
 * built by reply from the _openid and _serviceid fields held by the base class.
 */
package sand.actionhandler.open;

import java.sql.SQLException;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import sand.annotation.NeedLogin;
import sand.basic.Global;
import sand.basic.GlobalConfig;

import tool.dao.BizObject;

/**
 * 微信公众号:appid、secret、token取配置 wechat_appid、wechat_secret、wechat_token,网页地址取 front_url。
 * 员工以 employee.identifier 绑定 openid。
 */
public class WeixinService extends WebChatService {
	static Logger logger = Logger.getLogger(WeixinService.class);

	public WeixinService(HttpServletRequest req, HttpServletResponse res) {
		super(req, res, GlobalConfig.readProperty("wechat_appid", ""), GlobalConfig.readProperty("wechat_secret", ""),
				GlobalConfig.readProperty("wechat_token", ""), Global.front_url);
		// The OAuth code request is sent to the authorize path under WebChatKit.api().
		setGetCodeUrl(WebChatKit.api() + "/connect/oauth2/authorize");
	}

	@Override
	protected String getMenuJson() {
		BizObject home = new BizObject();
		home.set("type", "view");
		home.set("name", "我的");
		home.set("url", createUrl("/open.WeixinService.index"));
		BizObject menu = new BizObject();
		// The button list has a single entry, the home view that opens index.
		menu.set("button", Arrays.asList(home));
		return menu.toString();
	}

	@Override
	protected BizObject autoLogin(String openid) {
		BizObject user = new BizObject("employee");
		user.set("identifier", openid);
		user.set("status", "0");
		try {
			// getOne gives null when no employee matches; a SQL failure also returns null, so
			// callers see both cases the same way.
			user = user.getQF().getOne(user);
		} catch (SQLException e) {
			logger.error("", e);
			return null;
		}
		if (user != null) {
			logger.info("openid " + openid + " 登录为 " + user.getString("loginname"));
			Global.writeSession(_request, user);
		}
		return user;
	}

	@Override
	protected BizObject textProcess(BizObject biz) {
		return reply("已收到:" + biz.getString("content"));
	}

	@Override
	protected BizObject eventProcess(BizObject biz) {
		// Only subscribe events get a reply; any other event returns null.
		if (biz.getString("event").equals("subscribe")) {
			return reply("欢迎关注");
		}
		return null;
	}

	/**
	 * 公众号网页首页:需已绑定员工
	 */
	@NeedLogin
	public void index() {
		dispatchMessage("欢迎," + _curuser.getString("showname"), "");
	}

	private BizObject reply(String content) {
		BizObject msg = new BizObject();
		msg.set("ToUserName", _openid);
		msg.set("FromUserName", _serviceid);
		// CreateTime is in whole seconds, so milliseconds are divided by 1000; for example 5123 ms
		// becomes 5.
		msg.set("CreateTime", System.currentTimeMillis() / 1000);
		msg.set("MsgType", "text");
		msg.set("Content", content);
		return msg;
	}
}
