package sand.actionhandler.open;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.json.JSONException;

import sand.basic.GlobalConfig;
import sand.utils.JsonTool;

import tool.dao.BizObject;

/**
 * 远程平台服务客户端:以 POST {地址}/GeneralHandleSvt?reqType=pkg.Class.method 调用平台(本应用的另一部署),
 * 参数为表单字段(UTF-8),应答JSON转为BizObject(data为BizObject,list为List&lt;BizObject&gt;)。
 * 地址取配置 platform_url;命名实例取 &lt;name&gt;_url,未配置时用 platform_url。
 */
public class ServiceClient {

	static Logger logger = Logger.getLogger(ServiceClient.class);

	public static final String DEFAULT_NAME = "platform";

	public static final String DEFAULT_URL = "http://127.0.0.1:18080";

	/**
	 * 本应用在平台上的appid
	 */
	public static String appid = GlobalConfig.readProperty("platform_appid", "");

	private static final Map<String, ServiceClient> instances = new ConcurrentHashMap<String, ServiceClient>();

	private static final CloseableHttpClient httpClient = HttpClients.custom()
			.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(5000).setConnectionRequestTimeout(5000)
					.setSocketTimeout(30000).build())
			.setMaxConnTotal(200).setMaxConnPerRoute(50).build();

	private final String url;

	private ServiceClient(String url) {
		this.url = url;
	}

	public static ServiceClient getInstance() {
		return getInstance(DEFAULT_NAME);
	}

	public static ServiceClient getInstance(String name) {
		if (name == null || name.trim().equals("")) {
			name = DEFAULT_NAME;
		}
		ServiceClient sc = instances.get(name);
		if (sc == null) {
			String base = GlobalConfig.readProperty(DEFAULT_NAME + "_url", DEFAULT_URL);
			if (!name.equals(DEFAULT_NAME)) {
				base = GlobalConfig.readProperty(name + "_url", base);
			}
			while (base.endsWith("/")) {
				base = base.substring(0, base.length() - 1);
			}
			logger.info("service client " + name + " url is " + base);
			sc = new ServiceClient(base);
			instances.put(name, sc);
		}
		return sc;
	}

	/**
	 * 取平台的下拉列表(平台的 basic.UtilsAH.picklist,应答的 listdata)
	 */
	public List<BizObject> getPickList(String type) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("type", type);
		BizObject t = execute("basic.UtilsAH.picklist", m);
		Object list = t.getObject("listdata");
		List<BizObject> result = new ArrayList<BizObject>();
		if (list instanceof List) {
			for (Object o : (List) list) {
				if (o instanceof BizObject) {
					result.add((BizObject) o);
				}
			}
		} else {
			logger.error("获取下拉列表失败 " + type + " : " + t);
		}
		return result;
	}

	/**
	 * 调用平台服务;通讯失败返回 respcode 9999,应答不是JSON返回 respcode 0011
	 */
	public BizObject execute(String reqType, Map params) {
		String target = url + "/GeneralHandleSvt?reqType=" + reqType;
		logger.info("call " + target);
		HttpPost post = new HttpPost(target);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		if (params != null) {
			Iterator it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry e = (Map.Entry) it.next();
				if (e.getKey() == null) {
					continue;
				}
				Object v = e.getValue();
				form.add(new BasicNameValuePair(e.getKey().toString(), v == null ? "" : v.toString()));
			}
		}
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		String body;
		try (CloseableHttpResponse response = httpClient.execute(post)) {
			int status = response.getStatusLine().getStatusCode();
			body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (status != 200) {
				logger.error("平台服务 " + reqType + " 返回状态 " + status);
				return errorBiz(OpenError.ERROR_COMMUNICATE, "http " + status);
			}
		} catch (Exception e) {
			logger.error("平台服务 " + reqType + " 调用失败", e);
			return errorBiz(OpenError.ERROR_COMMUNICATE, e.getMessage());
		}
		try {
			return JsonTool.toBiz(body.trim());
		} catch (JSONException e) {
			logger.error("平台服务 " + reqType + " 应答不是JSON: " + body);
			return errorBiz(OpenError.ERROR_BADJSON, null);
		}
	}

	private static BizObject errorBiz(OpenError error, String detail) {
		BizObject b = error.toBiz();
		if (detail != null) {
			b.set("respmsg", error.getMsg() + ":" + detail);
		}
		return b;
	}
}
