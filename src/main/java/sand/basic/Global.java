/*
 * Holds process-wide settings, read from GlobalConfig when the class initialises, and shared
 * runtime state: session maps, bill number counters, per-method click and timing totals, license
 * flags and an id generator. writeSession and exit keep sessionMap in step with the servlet
 * sessions. fillBillNo and writeBillNo move billNoMap to and from the billno table. check_reg
 * rebuilds the license flags and function set from the signed reg_code property. initial starts
 * the ten-minute statistics log, and the two shutdown methods stop the executors.
 */
package sand.basic;

import java.security.PublicKey;
import java.security.Signature;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import sand.actionhandler.open.Code;
import sand.actionhandler.open.OpenError;
import sand.actionhandler.system.ActionHandler;
import sand.depot.business.system.Employee;
import sand.depot.job.BaseJob;

import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.JDO;
import tool.dao.QueryFactory;

/**
 * 全局设置与运行状态。设置在静态初始化时从global.properties读取
 */
public class Global {
	static Logger logger = Logger.getLogger(Global.class);

	public static ServletContext _servletContext;

	public static String server_name = GlobalConfig.readProperty("server_name");

	public static String database_enable = GlobalConfig.readProperty("database_enable", "yes");

	public static String check_sql_injection = GlobalConfig.readProperty("check_sql_injection", "no");

	public static String organization = GlobalConfig.readProperty("organization", "pax");

	/**
	 * The default is 20 × 1024 × 1024 bytes; a non-numeric setting makes class initialisation fail
	 * with NumberFormatException.
	 */
	public static int max_post_size = Integer.parseInt(GlobalConfig.readProperty("max_post_size", "20971520"));

	public static String mongodb_ip = GlobalConfig.readProperty("mongodb_ip");

	public static String mongodb_uri = GlobalConfig.readProperty("mongodb_uri");

	public static String mongodb_name = GlobalConfig.readProperty("mongodb_name", "pax");

	public static String redis_ip = GlobalConfig.readProperty("redis_ip", "127.0.0.1");

	public static String front_url = GlobalConfig.readProperty("front_url");

	public static String open_service_pri_key = GlobalConfig.readProperty("open_service_pri_key");

	public static String root_server_pri_key = GlobalConfig.readProperty("root_server_pri_key");

	public static String root_pos_pub_key = GlobalConfig.readProperty("root_pos_pub_key");

	public static String server_pri_key = GlobalConfig.readProperty("server_pri_key");

	public static String server_pub_key = GlobalConfig.readProperty("server_pub_key");

	public static String client_pub_key_default = GlobalConfig.readProperty("client_pub_key_default");

	public static long startmili;

	public static Map<String, String> blackList = new ConcurrentHashMap<String, String>();

	/**
	 * Keyed by session id; writeSession adds entries, and exit removes them.
	 */
	public static Map<String, HttpSession> sessionMap = new ConcurrentHashMap<String, HttpSession>();

	public static Map<String, BizObject> appSessionMap = new ConcurrentHashMap<String, BizObject>();

	/** token --> userid.登录时间 */
	public static Map<String, String> SSoCenter = new ConcurrentHashMap<String, String>();

	/** 单据类型.日期 --> 下一个序号 */
	public static Map<String, String> billNoMap = new ConcurrentHashMap<String, String>();

	/**
	 * A fixed pool of four threads, stopped by shutdownService.
	 */
	public static ExecutorService executorService = Executors.newFixedThreadPool(4);

	private static ScheduledExecutorService scheduledService;

	/** 注册码包含的功能 */
	public static Map<String, String> functions = new ConcurrentHashMap<String, String>();

	public static boolean have_license = false;

	public static boolean have_full_license = false;

	/** 注册码签名公钥,由发行方持有,此处不提供 */
	static PublicKey reg_pub_key;

	/**
	 * worker_id must parse as a long; Snowflake keeps only its low 10 bits.
	 */
	public static Snowflake snowflake = new Snowflake(Long.parseLong(GlobalConfig.readProperty("worker_id", "1")));

	private static List<Code> codeList = new ArrayList<Code>();

	/**
	 * Both maps are keyed by method name and are read only by the scheduled report in initial.
	 */
	private static Map<String, AtomicLong> clicks = new ConcurrentHashMap<String, AtomicLong>();

	private static Map<String, AtomicLong> useTimes = new ConcurrentHashMap<String, AtomicLong>();

	/**
	 * 启动后的初始化:定时输出访问统计
	 */
	public static void initial() {
		scheduledService = Executors.newSingleThreadScheduledExecutor();
		// First runs 10 minutes after initial and then every 10 minutes; a clicked method with no
		// useTime entry prints null.
		scheduledService.scheduleAtFixedRate(new Runnable() {
			public void run() {
				for (String m : clicks.keySet()) {
					logger.info("stat " + m + " click " + clicks.get(m) + " usetime " + useTimes.get(m));
				}
			}
		}, 10, 10, TimeUnit.MINUTES);
		logger.info("global initialed, organization " + organization);
	}

	public static List<Code> getCodeList() {
		return codeList;
	}

	/**
	 * Searches the codeValues of every registered Code and returns the first whose getCode equals
	 * code, or null.
	 */
	public static Code getCode(String code) {
		for (Code c : codeList) {
			for (Code v : c.codeValues()) {
				if (v.getCode().equals(code)) {
					return v;
				}
			}
		}
		return null;
	}

	public static void click(String method) {
		// computeIfAbsent creates each counter atomically, so concurrent first clicks on a method
		// share one counter.
		clicks.computeIfAbsent(method, k -> new AtomicLong()).incrementAndGet();
	}

	public static void useTime(String method, long time) {
		if (method != null)
			useTimes.computeIfAbsent(method, k -> new AtomicLong()).addAndGet(time);
	}

	/**
	 * 校验注册码:签名须由注册公钥验证通过且未过期,方可开启license
	 * 注册码格式: base64(内容).base64(签名),内容为 过期日期yyyy-MM-dd|功能1,功能2|full
	 */
	public static BizObject check_reg() {
		// Flags and functions are cleared first, so any rejection below leaves the server
		// unlicensed.
		have_license = false;
		have_full_license = false;
		functions.clear();
		String reg = GlobalConfig.readProperty("reg_code", "");
		try {
			String[] parts = reg.split("\\.");
			// The code is rejected without a public key or unless exactly one dot separates
			// content from signature.
			if (reg_pub_key == null || parts.length != 2) {
				return OpenError.ERROR_REGCODE.toBiz();
			}
			byte[] content = Base64.getDecoder().decode(parts[0]);
			Signature sig = Signature.getInstance("SHA256withRSA");
			sig.initVerify(reg_pub_key);
			sig.update(content);
			// The signature is checked over the decoded content bytes before any field is parsed.
			if (!sig.verify(Base64.getDecoder().decode(parts[1]))) {
				return OpenError.ERROR_REGCODE.toBiz();
			}
			// Limit -1 keeps trailing empty fields, so a content ending in | yields an empty third
			// item rather than only two items.
			String[] items = new String(content, "UTF-8").split("\\|", -1);
			Date expire = new SimpleDateFormat("yyyy-MM-dd").parse(items[0]);
			// Expiry is inclusive: the code stays valid until one day (86400000 ms) after the
			// start of the expiry date in the server's time zone.
			if (expire.getTime() + 24L * 3600 * 1000 < System.currentTimeMillis()) {
				return OpenError.ERROR_LICENSEEXPIRED.toBiz();
			}
			// Names are trimmed and blank entries skipped, so " a , ,b" registers a and b.
			for (String f : items[1].split(",")) {
				if (!f.trim().equals(""))
					functions.put(f.trim(), f.trim());
			}
			// Only an exact "full" third field grants the full license.
			have_full_license = items.length > 2 && items[2].equals("full");
			have_license = true;
			BizObject b = OpenError.SUCCESS.toBiz();
			b.set("expire", items[0]);
			return b;
		} catch (Exception e) {
			// Any other failure, such as bad Base64, an unparsable date or a missing second item,
			// ends as the registration-code error.
			logger.error("check reg", e);
			return OpenError.ERROR_REGCODE.toBiz();
		}
	}

	/**
	 * 从billno表读入今天的单号
	 */
	public static void fillBillNo() {
		// Only today's rows are loaded, and each map key is billType plus "." plus the yyMMdd
		// date.
		String today = new SimpleDateFormat("yyMMdd").format(new Date());
		try {
			BizObject b = new BizObject("billno");
			b.set("dateString", today);
			List<BizObject> v = new QueryFactory(b).query(b);
			for (BizObject r : v) {
				// Rows with an empty serialNo are not put in the map.
				if (!r.getString("serialNo").equals(""))
					billNoMap.put(r.getString("billType") + "." + today, r.getString("serialNo"));
			}
			logger.info("fill billno " + billNoMap.size());
		} catch (SQLException e) {
			logger.error("fill billno", e);
		}
	}

	/**
	 * 把内存中的单号写回billno表,返回写入条数
	 */
	public static int writeBillNo() {
		int n = 0;
		JDO jdo = null;
		try {
			jdo = new JDO(new BizObject("billno"));
			for (String key : billNoMap.keySet()) {
				// Splitting at the last dot keeps any dots inside the bill type with the type.
				int i = key.lastIndexOf('.');
				BizObject b = new BizObject("billno");
				b.set("billType", key.substring(0, i));
				b.set("dateString", key.substring(i + 1));
				// Each key is an upsert: an existing row for the type and date is updated by its
				// id, otherwise a new row is added.
				BizObject old = b.getQF().getOne(b);
				b.set("serialNo", billNoMap.get(key));
				if (old != null) {
					b.setID(old.getId());
					jdo.update(b);
				} else {
					jdo.add(b);
				}
				n++;
			}
		} catch (Exception e) {
			// An exception ends the loop early, so n counts only rows written before it; finally
			// still closes jdo.
			logger.error("write billno", e);
		} finally {
			if (jdo != null)
				jdo.close();
		}
		return n;
	}

	public static boolean isUserOnline(String userid) {
		for (HttpSession s : sessionMap.values()) {
			// A session invalidated elsewhere throws IllegalStateException on getAttribute and is
			// skipped.
			try {
				BizObject u = (BizObject) s.getAttribute("curuser");
				if (u != null && u.getId().equals(userid))
					return true;
			} catch (IllegalStateException e) {
			}
		}
		return false;
	}

	/**
	 * 登录:把用户和Employee写入session
	 */
	public static void writeSession(HttpServletRequest request, BizObject user) {
		HttpSession session = request.getSession(true);
		Employee emp = new Employee(user);
		try {
			// If refreshById fails, the error is logged and login still goes ahead with the
			// Employee as constructed.
			emp.refreshById(user.getId());
		} catch (SQLException e) {
			logger.error("load roles of " + user.getId(), e);
		}
		emp.setSession(session);
		emp.setSessionId(session.getId());
		if (user.getString("showname").equals(""))
			user.set("showname", Employee.getShowName(user));
		session.setAttribute("curuser", user);
		session.setAttribute("employee", emp);
		// Registering the session id lets isUserOnline and exit find this login later.
		sessionMap.put(session.getId(), session);
		// 登录日志(PaxLogAH.viewErpLog 按clientid列出登录时间与IP所在地)
		if (DBPool.isMongoReady()) {
			BizObject login = new BizObject("loginlog");
			login.set("clientid", user.getString("clientid"));
			login.set("loginname", user.getString("loginname"));
			login.set("login_ip", ActionHandler.getRemoteIP(request));
			login.set("login_time", new Date());
			DBPool.getMongoDB("paxlog_login").insert(login);
		}
	}

	/**
	 * 退出:注销token及该用户的session
	 */
	public static void exit(String userid, String token) {
		if (token != null)
			SSoCenter.remove(token);
		// Removing entries while iterating a ConcurrentHashMap view is allowed; every session of
		// the user is invalidated, not only the first.
		for (HttpSession s : sessionMap.values()) {
			try {
				BizObject u = (BizObject) s.getAttribute("curuser");
				if (u != null && u.getId().equals(userid)) {
					sessionMap.remove(s.getId());
					s.invalidate();
				}
			} catch (IllegalStateException e) {
				// A session that is already invalid is dropped from the map as well.
				sessionMap.remove(s.getId());
			}
		}
	}

	public static void destroyAppSession(BizObject apptoken) {
		// The in-memory entry is removed before the database delete, so a failed delete still ends
		// the session in memory.
		appSessionMap.remove(apptoken.getId());
		try {
			BaseJob.currentSession().delete(apptoken);
		} catch (SQLException e) {
			logger.error("destroy app session", e);
		}
	}

	/** 旧的memcached缓存服务器设置,缓存未开启 */
	public static void resetServer(String server) {
		logger.info("cache server " + server);
	}

	public static void shutdownService() {
		// shutdown lets running and queued tasks finish but accepts no new ones.
		executorService.shutdown();
	}

	public static void shutdownScheduledService() {
		// scheduledService is null until initial has run.
		if (scheduledService != null)
			scheduledService.shutdown();
	}

	/**
	 * 分布式ID:时间戳|机器号|序号
	 */
	public static class Snowflake {
		private final long worker;

		private long last = -1L;

		private long seq = 0L;

		public Snowflake(long worker) {
			// Masked to 10 bits, so worker ids wrap; for example 1025 becomes 1.
			this.worker = worker & 0x3ff;
		}

		public synchronized long next() {
			long now = System.currentTimeMillis();
			// Within one millisecond the 12-bit sequence counts up; when it wraps to 0 after 4096
			// ids, the loop below waits until the clock passes last.
			if (now == last) {
				seq = (seq + 1) & 0xfff;
				if (seq == 0) {
					while (now <= last)
						now = System.currentTimeMillis();
				}
			} else {
				seq = 0;
			}
			last = now;
			// Layout: the timestamp minus a fixed constant, shifted left 22 bits, then the worker
			// in bits 12–21 and the sequence in bits 0–11; worker 1 with seq 3 gives low bits 4096
			// | 3 = 4099.
			return ((now - 1288834974657L) << 22) | (worker << 12) | seq;
		}
	}
}
