/*
 * Starts and stops the web application's shared services. On startup, contextInitialized records
 * the start time, then runs init. init publishes the servlet context, sets the server name and OS
 * type and, unless database_enable is "no", builds the DBConfig pools into DBPool and loads schema
 * data, bill numbers and the forbidden-IP list before connecting MongoDB. After Global.initial, a
 * boot record goes to the Mongo "paxlog" database and Quartz jobs are scheduled. contextDestroyed
 * saves bill numbers, stops Quartz, releases the pool, shuts down services and caches, then pauses
 * for one second.
 */
package sand.depot.servlet.system;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pax.util.Strings;

import sand.actionhandler.open.OpenError;
import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;
import sand.depot.job.QuartzManager;
import sand.depot.tool.system.SystemKit;

import tool.cache.RedisCache;
import tool.cache.SandCacheFlue;
import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.SingletonStructure;
import tool.dao.mongodb.MongoDB;

public class ContextListener implements ServletContextListener
{

	private Timer timer = null;
	char[] chars = new char[] { 18, 34, 152 };

	public final void abc()
	{
	}

	/**
	 * Called from contextInitialized. An SQLException anywhere in the body is logged and
	 * swallowed, and it skips every later step, including the MongoDB setup.
	 */
	public void init(ServletContextEvent event)
	{
		try
		{
			Global._servletContext = event.getServletContext();
			// Jobs scheduled below can run before GeneralHandleSvt.init sets it (MaintainJob, Document).
			ActionHandler._context = event.getServletContext();

			logger.info("init(ServletContextEvent event)..............");

			// Only written to the log. The name actually applied comes from Global.server_name
			// below.
			String servername = "memcenter";
			String schema = "";
			String[] sschemas = null;

			Context initContext = null;
			Context envContext = null;
			// A failed JNDI lookup is only printed, and envContext then stays null.
			try
			{
				initContext = new InitialContext();
				envContext = (Context) initContext.lookup("java:comp/env");

			}
			catch (NamingException e)
			{
				e.printStackTrace();
			}

			System.out.println("server " + Global.server_name);
			logger.info("server name is " + servername);
			if (Global.server_name != null)
			{
				ActionHandler.SERVERNAME = Global.server_name;
			}
			else
			{
				ActionHandler.SERVERNAME = "tomcat";
			}
			System.out.println("os name is " + System.getProperty("os.name"));
			logger.info("os name is " + System.getProperty("os.name"));
			// A name counts as Windows only if it starts with "windows", ignoring case, as in
			// "Windows 10". Every other OS is treated as linux.
			if (System.getProperty("os.name").toLowerCase().indexOf("windows") == 0)
			{
				ActionHandler.OS_TYPE = "windows";
			}
			else
			{
				ActionHandler.OS_TYPE = "linux";
			}

			logger.info("begin initial dbpool...");
			// Any value other than exactly "no" enables database setup. Global.database_enable
			// must be non-null here.
			if (!Global.database_enable.equals("no"))
			{
				try
				{
					// The schemas property from db.properties wins. The JNDI entry "schema" is
					// read only when that property is blank or missing.
					schema = DBConfig.getInstance().schemas;
					if (StringUtils.isBlank(schema))
					{
						schema = (String) envContext.lookup("schema");
					}
				}
				catch (NamingException e)
				{
					e.printStackTrace();
				}
				logger.info("schema " + schema);
				// For example, "basic,erp" gives two schemas, while an empty value falls back to
				// the single schema "basic". Entries are not trimmed, so "basic, erp" keeps " erp"
				// with its leading space.
				if ((schema != null) && (!schema.equals("")))
				{
					sschemas = schema.split(",");
				}
				else
				{
					sschemas = new String[] { "basic" };
				}
				logger.info("sschema " + sschemas.length + sschemas[0]);
				System.out.println("sschema " + sschemas.length + sschemas[0]);
				// Each call builds new pools. The second pool and the slave list are null when
				// their URLs are blank in db.properties.
				DataSource mds = DBConfig.getInstance().getMasterDataSource();
				DataSource sds = DBConfig.getInstance().getSecondDataSource();
				List<DataSource> lsds = DBConfig.getInstance().getSlaveDataSource();
				DBPool.init(mds, sds, lsds);

				List<String> schemas = new ArrayList<String>();
				for (String s : sschemas)
				{
					logger.info("load schema:" + s);
					schemas.add(s);
				}
				SingletonStructure.initialSchemaData(schemas);

				Global.fillBillNo();
				Global.writeBillNo();

				Global.getCodeList().add(OpenError.ERROR_BADCMD);

				// Runs only when the database is enabled, after the pool and schema data are
				// loaded.
				initialBlackMap();
			}
			// Runs whether or not the database is enabled.
			BizObject b = Global.check_reg();
			logger.info("reg info is " + b);

			String mongoip = Global.mongodb_ip;

			// mongodb_ip takes priority, and mongodb_uri is used only when the IP is blank.
			if (Strings.isBlank(mongoip))
			{
				mongoip = Global.mongodb_uri;
			}
			System.out.print(Global.mongodb_ip + Global.mongodb_name + "  " + mongoip);

			DBPool.initMongoDB(mongoip, Global.mongodb_name);
		}
		catch (SQLException e)
		{
			logger.info("", e);
			e.printStackTrace();
		}
		System.out.println("Initialization finished " + new Date());
		logger.info("Initialization finished " + new Date());
	}

	/**
	 * Splits system_core/forbidden_ip on commas and stores each non-blank entry in
	 * Global.blackList with the value "manual". For example, "x, ,y" adds "x" and "y". A blank
	 * parameter adds nothing.
	 */
	private void initialBlackMap()
	{
		String bs = SystemKit.getCacheParamById("system_core", "forbidden_ip");
		if (StringUtils.isBlank(bs))
		{
			return;
		}
		String[] list = bs.split(",");
		for (String s : list)
		{
			if (!"".equals(s.trim()))
			{

				// The untrimmed entry is the key, so "x, y" stores " y" with its leading space.
				Global.blackList.put(s, "manual");
			}
		}
	}

	/**
	 * startmili is set before init, so USETIME in the boot record covers both init and
	 * Global.initial.
	 */
	@Override
	public void contextInitialized(ServletContextEvent event)
	{
		Global.startmili = System.currentTimeMillis();
		init(event);
		Global.initial();
		if (ActionHandler.SERVERNAME.equals("erp"))
		{
		}

		try
		{

			// 记录开机日志
			BizObject log = new BizObject("erplog");
			log.set("USERTIME", new Timestamp(System.currentTimeMillis()));
			log.set("moduleid", "system");
			log.set("servername", ActionHandler.SERVERNAME);
			log.set("USEMETHOD", "boot");
			log.set("MESSAGE", "系统启动");
			log.set("USETYPE", 0);
			log.set("USEPACKAGE", "ContextListener");
			log.set("USECLASS", "tomcat");
			log.set("username", "系统管理员");
			log.set("userid", "admin");
			long endmillinow = Calendar.getInstance().getTimeInMillis(); // 系统执行完后的系统时刻，并以毫秒返回
			long usetime = endmillinow - Global.startmili; // 单位为毫秒
			log.set("USETIME", usetime);
			// The boot record is written only to Mongo. If Mongo is not ready, it is dropped and
			// only a log line remains.
			if (DBPool.getInstance().isMongoReady())
			{
				MongoDB mongodb = DBPool.getMongoDB("paxlog");
				mongodb.insert(log);
				logger.info("insert to erplog " + log + "~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~" + mongodb);
			}
			else
			{
				logger.info("mongo not ready ");
			}

			// This runs inside the same try as the Mongo insert, so an insert failure also skips
			// scheduling the jobs. The exception is printed, not rethrown.
			if (!Global.database_enable.equals("no"))
			{
				QuartzManager.addAllLocalsJob();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event)
	{
		// Bill numbers are written and jobs removed before Quartz shuts down and the pool is
		// released.
		if (!Global.database_enable.equals("no"))
		{

			Global.writeBillNo();
			QuartzManager.removeAllJob();
		}
		System.out.println("begin destroy...");
		logger.info("begin destroy...");
		QuartzManager.shutdown();
		System.out.println("quartz 任务调度定时器销毁");
		logger.info("quartz 任务调度定时器销毁");

		DBPool.release();
		System.out.println("连接池 销毁");
		logger.info("连接池 销毁");
		Global.shutdownService();
		Global.shutdownScheduledService();

		SandCacheFlue.shutdown();
		RedisCache.getInstance().destroy();
		System.out.println("cache 销毁");
		logger.info("cache 销毁");
		
		System.out.println("Logger 销毁");
		try
		{
			// Pauses one second before returning. An interrupt only ends the pause early and is
			// printed.
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{

			e.printStackTrace();
		}
	}

	static Logger logger = Logger.getLogger(ContextListener.class);

}
