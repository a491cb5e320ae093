// Stands in for the platform server that ServiceClient calls (platform_url): a small HTTP server answering
// open.TerminalOpenService.getTerminalBySN/getRsaKeyBySN, open.AppOpenService.queryStrategy,
// open.FirmwareOpenService.downloadSuccess/queryNewFirmware, open.PlatformService.reg and
// open.PlatformService.getRedisDispatchMap from its own data (platform.properties), the downloader rows and Redis.
package stub.platform;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import redis.clients.jedis.Jedis;
import sand.basic.GlobalConfig;
import sand.depot.servlet.system.DBConfig;

public class PlatformStub {

	public static final String SERVERNAME = "platform";

	final Properties data = new Properties();

	/** download_success reports received, newest last */
	public final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();

	private HttpServer server;

	public PlatformStub(String dataFile) throws Exception {
		try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get(dataFile)), StandardCharsets.UTF_8)) {
			data.load(r);
		}
	}

	public static PlatformStub start(int port, String dataFile) throws Exception {
		PlatformStub stub = new PlatformStub(dataFile);
		stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		stub.server.createContext("/", stub::handle);
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
		start(port, args.length > 1 ? args[1] : "stubs/stub/platform/platform.properties");
		System.out.println("platform stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	private void handle(HttpExchange ex) {
		JSONObject ret;
		try {
			Map<String, String> p = new HashMap<String, String>();
			parse(ex.getRequestURI().getRawQuery(), p);
			parse(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8), p);
			ret = answer(p.remove("reqType"), p);
		} catch (Exception e) {
			ret = code("2001", "系统错误:" + e.getMessage());
		}
		try {
			byte[] b = ret.toString().getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "text/html;charset=UTF-8");
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void parse(String s, Map<String, String> p) throws Exception {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			String[] a = kv.split("=", 2);
			p.put(URLDecoder.decode(a[0], "UTF-8"), a.length > 1 ? URLDecoder.decode(a[1], "UTF-8") : "");
		}
	}

	static JSONObject code(String code, String msg) {
		try {
			return new JSONObject().put("respcode", code).put("respmsg", msg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	synchronized JSONObject answer(String reqType, Map<String, String> p) throws Exception {
		if ("open.TerminalOpenService.getTerminalBySN".equals(reqType)) {
			String sn = p.get("tid");
			if (!registered(sn))
				return code("0003", "终端号错误");
			String t = "terminal." + sn + ".";
			JSONObject d = new JSONObject().put("term_sn", sn).put("device_id", data.getProperty(t + "device_id", ""))
					.put("client_pub_key", data.getProperty(t + "client_pub_key", "")).put("initstatus", data.getProperty(t + "initstatus", "0"))
					.put("status", data.getProperty(t + "status", "1"));
			return code("0000", "成功").put("data", d);
		}
		if ("open.TerminalOpenService.getRsaKeyBySN".equals(reqType)) {
			String sn = p.get("device_id");
			if (!registered(sn))
				return code("0003", "终端号错误");
			String pri = data.getProperty("terminal." + sn + ".client_pri_key", data.getProperty("client_pri_key_default"));
			return code("0000", "成功").put("data", new JSONObject().put("client_pri_key", pri));
		}
		if ("open.AppOpenService.queryStrategy".equals(reqType)) {
			if (!registered(p.get("terminal_sn")))
				return code("0003", "终端号错误");
			JSONObject d = new JSONObject().put("terminal_sn", p.get("terminal_sn"));
			for (String k : data.stringPropertyNames())
				if (k.startsWith("strategy."))
					d.put(k.substring(9), data.getProperty(k));
			return code("0000", "成功").put("data", d);
		}
		if ("open.FirmwareOpenService.downloadSuccess".equals(reqType)) {
			if (!registered(p.get("terminal_sn")))
				return code("0003", "终端号错误");
			reports.add(p);
			return code("0000", "成功").put("count", reports.size());
		}
		if ("open.FirmwareOpenService.queryNewFirmware".equals(reqType)) {
			if (!registered(p.get("terminal_sn")))
				return code("0003", "终端号错误");
			long have = p.get("version_code") == null || p.get("version_code").isEmpty() ? 0 : Long.parseLong(p.get("version_code"));
			boolean release = "1".equals(p.get("is_release"));
			long best = -1;
			for (String k : data.stringPropertyNames()) {
				if (k.startsWith("firmware.") && k.endsWith(".version")) {
					long vc = Long.parseLong(k.split("\\.")[1]);
					if (vc > have && vc > best && (!release || "1".equals(data.getProperty("firmware." + vc + ".is_release"))))
						best = vc;
				}
			}
			if (best < 0)
				return code("0014", "无此文件");
			String f = "firmware." + best + ".";
			return code("0000", "成功").put("data", new JSONObject().put("version_code", best).put("version", data.getProperty(f + "version"))
					.put("filename", data.getProperty(f + "filename")).put("is_release", data.getProperty(f + "is_release")));
		}
		if ("open.PlatformService.reg".equals(reqType)) {
			String sn = p.get("term_sn");
			if (sn == null || sn.trim().isEmpty())
				return code("0003", "终端号错误");
			if (registered(sn))
				return code("0024", "数据重复");
			String t = "terminal." + sn + ".";
			data.setProperty(t + "device_id", p.getOrDefault("device_id", sn));
			data.setProperty(t + "initstatus", "0");
			data.setProperty(t + "status", "1");
			if (p.get("client_pub_key") != null)
				data.setProperty(t + "client_pub_key", p.get("client_pub_key"));
			return code("0000", "成功");
		}
		if ("open.PlatformService.getRedisDispatchMap".equals(reqType)) {
			Map<String, String> m = new HashMap<String, String>();
			try (Connection con = DBConfig.getInstance().getMasterDataSource().getConnection();
					ResultSet rs = con.createStatement().executeQuery("select name, address, c_max from downloader")) {
				while (rs.next())
					m.put(rs.getString(1), rs.getString(2) + "," + rs.getLong(3));
			}
			if (m.isEmpty())
				return code("0021", "下载服务器未配置");
			String[] r = GlobalConfig.readProperty("redis_ip", "127.0.0.1:6379").split(":");
			try (Jedis jedis = new Jedis(r[0], r.length > 1 ? Integer.parseInt(r[1]) : 6379)) {
				if (r.length > 2)
					jedis.auth(r[2]);
				jedis.del("redis_dispatch_map." + SERVERNAME);
				jedis.hmset("redis_dispatch_map." + SERVERNAME, m);
			}
			return code("0000", "成功").put("servername", SERVERNAME);
		}
		return code("0005", "cmd错误:" + reqType);
	}

	private boolean registered(String sn) {
		return sn != null && data.getProperty("terminal." + sn + ".device_id") != null;
	}
}
