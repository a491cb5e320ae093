/*
 * Serves a WeChat official account for both the platform's servers and its users, using the app
 * credentials given to the constructor for every WebChatKit call. access() answers the server-URL
 * check by signature, or hands a pushed XML message to responseMsg(), which passes it to the
 * subclass hooks and renders any reply. The menu, media, article and group-send actions wrap
 * single WebChatKit calls; sendArticles chains three of them. The initial() override restores
 * openid and user from the session, gets an openid through an OAuth code redirect when needed,
 * auto-logs in through the subclass, and enforces NeedLogin. Subclasses supply the menu JSON, the
 * login and the message handling.
 */
package sand.actionhandler.open;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;

import pax.util.Strings;

import sand.actionhandler.system.ActionHandler;
import sand.annotation.AccessControl;
import sand.annotation.Ajax;
import sand.annotation.NeedLogin;
import sand.depot.tool.system.ExpiredException;

import tool.dao.BizObject;

@AccessControl("no")
public abstract class WebChatService extends ActionHandler{
	/**
	 * Holds the user's openid, read from session key "token" in initial() or from FromUserName in
	 * responseMsg(), so subclass hooks can use it.
	 */
	protected String _openid = "";
	/**
	 * Set from the incoming message's ToUserName.
	 */
	protected String _serviceid = "";
	private String _appid = "";
	private String _app_secret = "";
	private String _token = "";
	private String _wechat_url = "";
	/**
	 * Blank means getCode() falls back to a built-in authorize endpoint.
	 */
	private String _getcode_url = "";
	static Logger logger = Logger.getLogger(WebChatService.class);
	public void setGetCodeUrl(String getCodeUrl) {
		this._getcode_url = getCodeUrl;
	}

	public WebChatService(HttpServletRequest req, HttpServletResponse res,
			String appid, String app_secret, String token, String wechat_url) {
		super(req, res);
		this._appid = appid;
		this._app_secret = app_secret;
		this._token = token;
		this._wechat_url = wechat_url;
	}

	/**
	 * 创建菜单json字符串
	 */
	protected abstract String getMenuJson();

	/**
	 * 自动登录
	 * 
	 * @param openid
	 */
	protected abstract BizObject autoLogin(String openid);

	/**
	 * 处理用户发送的文字消息
	 * 
	 * @param biz
	 */
	protected abstract BizObject textProcess(BizObject biz);

	/**
	 * 处理事件消息
	 * 
	 * @param biz
	 */
	protected abstract BizObject eventProcess(BizObject biz);

	@Ajax
	public String access() {
		String echostr = getParameter("echostr");
		// A missing or empty echostr means the request carries a pushed message, not the
		// server-URL verification.
		if (null == echostr || echostr.isEmpty()) {
			return responseMsg();
		} else {
			// The echostr is echoed back only when the signature matches, which completes the
			// verification.
			if (checkSignature()) {
				logger.info("echostr " + echostr);
				return echostr;
			} else {
				logger.info("error checksign");
				return "error";
			}
		}
	}

	@Ajax
	public String getMenu() {
		return WebChatKit.getMenu(WebChatKit.getAccessToken(this._appid,
				this._app_secret));
	}

	// 创建微信菜单
	@Ajax
	public String createMenu() {
		logger.info("create menu, appid " + _appid);
		String menu = getMenuJson();
		return WebChatKit.createMenu(menu, this._appid, this._app_secret);
	}

	// 按分组推送信息
	@NeedLogin
	@Ajax
	public String sendArticles() throws ClientProtocolException, IOException {
		// Order matters: the image's media id goes into the article, and the article's media id
		// goes into the group send.
		String pic_media_id = this.createMedia();// 上传图片获取media_id
		logger.info("pic id is " + pic_media_id);
		String author = getParameter("author");
		if (StringUtils.isBlank(author)) {
			author = "示例文化";
		}
		String title = getParameter("title");
		String content = getParameter("content");
		String content_source_url = getParameter("content_source_url");
		String digest = getParameter("digest");
		String article_id = this.createArticles(pic_media_id, author, title,
				content, content_source_url, digest);// 上传图文获取图文media_id
		logger.info("article id is " + article_id);
		String result = this.sendAll(article_id);// 群推
		return result;
	}

	/**
	 * 上传图片获取media_id
	 * 
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	@NeedLogin
	@Ajax
	public String createMedia() throws ClientProtocolException, IOException {
		File uploadFile = getUploadFile();
		return WebChatKit.createMedia(uploadFile, _appid, _app_secret);
	}

	/**
	 * 上传图文获取media_id,参数同名
	 */
	@NeedLogin
	@Ajax
	public String createArticles() {
		return createArticles(getParameter("picid"), getParameter("author"), getParameter("title"),
				getParameter("content"), getParameter("content_source_url"), getParameter("digest"));
	}

	/**
	 * 上传图文获取media_id
	 */
	@Ajax
	public String createArticles(String picid, String author, String title,
			String content, String contenturl, String digest) {
		BizObject news = new BizObject();
		// Builds a body of the form {"articles":[{...}]} holding exactly one article, with
		// show_cover_pic fixed to "0".
		List articleList = new ArrayList();
		BizObject article = new BizObject();
		article.set("thumb_media_id", picid);
		article.set("author", author);
		article.set("title", title);
		article.set("content_source_url", contenturl);
		article.set("content", content);
		article.set("digest", digest);
		article.set("show_cover_pic", "0");
		article.setJsonObj(true);
		articleList.add(article);
		news.set("articles", articleList);
		String media_id = WebChatKit.createArticles(news.toString(), _appid,
				_app_secret);
		return media_id;
	}

	/**
	 * 按分组群发图文,参数article_id
	 */
	@NeedLogin
	@Ajax
	public String sendAll() {
		return sendAll(getParameter("article_id"));
	}

	/**
	 * 按分组群发图文
	 */
	@Ajax
	public String sendAll(String article_id) {
		BizObject news = new BizObject();
		BizObject filter = new BizObject();
		// The group filter is fixed, so every send goes to that one group; the body is
		// {filter:{group_id}, mpnews:{media_id}, msgtype:"mpnews"}.
		filter.set("group_id", 100);
		news.set("filter", filter);
		BizObject mpnews = new BizObject();
		mpnews.set("media_id", article_id);
		news.set("mpnews", mpnews);
		news.set("msgtype", "mpnews");
		news.setJsonObj(true);
		logger.info("news " + news);
		return WebChatKit.sendAll(news.toString(), _appid, _app_secret);
	}

	/**
	 * 获取微信用户信息
	 */
	@Ajax
	public String getUserInfo() {
		return WebChatKit.getUserInfo(getParameter("openid"), _appid,
				_app_secret).toString();
	}

	public String responseMsg() {
		// 读取接收到的xml消息
		BizObject msg = WebChatKit.read(_request);
		logger.info("b is " + msg);
		// 判断消息
		if (msg == null) {
			return "";
		}
		// Set before the hooks run so they can read the sender and the account.
		_serviceid = msg.getString("ToUserName");
		_openid = msg.getString("FromUserName");
		// 事件消息
		if (msg.getString("msgtype").equals("event")) {
			msg = eventProcess(msg);
		} else if (msg.getString("msgtype").equals("text")) {
			// 文本消息
			msg = textProcess(msg);
		}
		// A hook that returns null produces an empty reply.
		if (msg != null) {
			return WebChatKit.render(msg);
		}
		return "";
	}

	/**
	 * 验证服务器地址的有效性
	 */
	public boolean checkSignature() {
		// 微信加密签名
		String signature = getParameter("signature");
		// 时间戳
		String timestamp = getParameter("timestamp");
		// 随机数
		String nonce = getParameter("nonce");

		String token = this._token;
		// Sorts token, timestamp and nonce as strings, joins them, takes SHA-1 and compares it
		// case-insensitively; e.g. timestamp "c", nonce "a" and token "b" are hashed in the order
		// a, b, c.
		String[] tmpArr = { token, timestamp, nonce };
		Arrays.sort(tmpArr);
		String tmpStr = WebChatKit.ArrayToString(tmpArr);
		tmpStr = WebChatKit.SHA1Encode(tmpStr);
		if (tmpStr.equalsIgnoreCase(signature)) {
			return true;
		}
		return false;
	}

	/**
	 * 从会话或微信授权获取openid，并自动登录
	 */
	@Override
	public void initial() {
		logger.info("uri is " + _request.getRequestURI());
		logger.info("url is " + _request.getRequestURL());
		logger.info("qry is " + _request.getQueryString());
		logger.info(" webchat service  initial  ..........   " + _dispatched);
		_msgUrl = "/template/weixin/msg.jsp";
		HttpSession session = _request.getSession();
		if (session != null) {
			logger.info("session id is " + session.getId());
			// The openid is cached under the session key "token", not "openid".
			_openid = (String) session.getAttribute("token");
			Object userObj = session.getAttribute("curuser");
			if (userObj != null) {
				_curuser = (BizObject) userObj;
			}
		}
		// These three actions need no user identity, so they return before the OAuth and login
		// steps.
		if (getCurMethod().equals("access")) {
			return;
		}
		if (getCurMethod().equals("createMenu")) {
			return;
		}
		if (getCurMethod().equals("getMenu")) {
			return;
		}
		logger.info(_dispatched + " openid  is " + _openid);
		if (StringUtils.isBlank(_openid)) {
			// With no code yet, redirects to the authorize page so it returns to this same URI and
			// query with a code, then sets _ignoreExcute and returns.
			if (StringUtils.isBlank(getParameter("code"))) {
				getCode(createEncodeUrl("/" + getInvokeURI() + "?"
						+ _request.getQueryString()));
				_ignoreExcute = true;
				return;
			} else {
				logger.info("get code " + getParameter("code"));
				// Trades the returned code for the openid and caches it in the session so later
				// requests skip the exchange.
				_openid = WebChatKit.getOpenId(getParameter("code"), _appid,
						_app_secret).getString("openid");
				logger.info("get openid " + _openid
						+ "   put openid in session");
				session.setAttribute("token", _openid);
			}
		}
		// 用户未登录
		if (_curuser == null && StringUtils.isNotBlank(_openid)) {
			// 自动登录
			_curuser = autoLogin(_openid);
			session.setAttribute("curuser", _curuser);
		}
		// 为需要登录的url是否已经登录
		if (_desireMethod.isAnnotationPresent(NeedLogin.class)) {
			logger.info("in needlogin check .............");
			if (_curuser == null) {
				throw new ExpiredException("对不起，您未登录");
			}
		}
		logger.debug("after initial  isajax is " + _dispatched);
	}

	public String createUrl(String method) {
		return _wechat_url + method;
	}
	public String createEncodeUrl(String method) {
		// The whole URL is encoded because it is embedded as the redirect_uri query parameter.
		return URLEncoder.encode(_wechat_url + method);
	}

	public void getCode(String redirect_uri) {
		if(Strings.isBlank(_getcode_url)){
			_getcode_url = "https://open.weixin.qq.com/connect/oauth2/authorize";
		}
		logger.info("in get code  , uri is " + redirect_uri + "  dispatched "
				+ _dispatched);
		String url = _getcode_url + "?appid=";
		url += _appid + "&redirect_uri=" + redirect_uri;
		// The snsapi_base scope asks only for the user's openid.
		url += "&response_type=code&scope=snsapi_base&state=123#wechat_redirect";

		logger.info(" get code url is " + url);
		// Redirect failures are only logged; initial() still sets _ignoreExcute and returns.
		try {
			this.redirectTo(url);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("",e);
		} catch (ServletException e) {
			e.printStackTrace();
			logger.error("",e);
		}
	}
}
