/*
 * Reads db.properties from the classpath once, when the single eager instance is created, and
 * turns those settings into JDBC connection pools. ContextListener reads the schemas field and
 * calls the master, second and slave getters, and their results go into DBPool. The master pool is
 * Tomcat JDBC when dbpool is "tomcat" and Hikari otherwise. getSecondDataSource and
 * getSlaveDataSource return Hikari pools or null. Every getter call builds new pools rather than
 * reusing earlier ones.
 */
package sand.depot.servlet.system;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import pax.util.Strings;

public class DBConfig
{
	static Logger logger = Logger.getLogger(DBConfig.class);
	/**
	 * All settings are raw property strings. Each becomes null when its key is missing from
	 * db.properties.
	 */
	String dbpool = "";
	String driverClassName = "";

	String master_url = "";
	String second_url = "";
	/**
	 * Slave JDBC URLs separated by "&". They are read from the key "slave_url".
	 */
	String slave_urls = "";
	String username = "";
	String password = "";
	/**
	 * Comma-separated schema names, split by ContextListener.
	 */
	String schemas = "";
	/**
	 * Pool sizing kept as text and parsed only when propIsNotNull accepts it. initialSize is used
	 * only by the Tomcat pools.
	 */
	String initialSize = "";
	String minIdle = "";
	String maxActive = "";
	/**
	 * Applied as maxLifetime on Hikari pools and as maxWait on Tomcat pools, in milliseconds.
	 */
	String maxWait = "";

	/**
	 * Created eagerly, so db.properties is read when the class loads.
	 */
	private static DBConfig dbc = new DBConfig();

	private DBConfig()
	{
		init();

	}

	public static DBConfig getInstance()
	{
		if (dbc == null)
		{

		}
		return dbc;
	}

	public void init()
	{
		logger.info("initial dbconfig ");

		Properties properties = new Properties();
		// Looked up at the classpath root. If the file is missing, in is null, nothing is loaded
		// and every field becomes null.
		InputStream in = ContextListener.class.getClassLoader().getResourceAsStream("db.properties");

		try
		{
			logger.info("in is " + in);
			if (in != null)
			{
				properties.load(in);
			}

			driverClassName = properties.getProperty("driverClassName");
			master_url = properties.getProperty("master_url");
			second_url = properties.getProperty("second_url");
			slave_urls = properties.getProperty("slave_url");
			username = properties.getProperty("username");
			password = properties.getProperty("password");
			dbpool = properties.getProperty("dbpool");
			initialSize = properties.getProperty("initialSize");
			minIdle = properties.getProperty("minIdle");
			maxActive = properties.getProperty("maxActive");
			maxWait = properties.getProperty("maxWait");

			schemas = properties.getProperty("schemas");
			if (in != null)
			{
				in.close();
			}

		}
		catch (IOException e)
		{
			e.printStackTrace();
			try
			{
				in.close();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
	}

	public DataSource getMasterDataSource()
	{
		logger.info("get master datasource " + dbpool);
		// A blank value, or any value other than "tomcat", selects Hikari.
		if (Strings.isBlank(dbpool))
		{
			return getMasterDataSource_HikariImpl();
		}
		if ("tomcat".equals(dbpool))
		{
			return getMasterDataSource_TomcatImpl();
		}
		else
		{
			return getMasterDataSource_HikariImpl();
		}

	}
	public DataSource getSecondDataSource(){
		return  getSecondDataSource_HikariImpl();
	}

	public HikariDataSource getSecondDataSource_HikariImpl()
	{
		// A blank second_url yields null, which ContextListener passes on to DBPool.
		if(Strings.isBlank(this.second_url)){
			return null;
		}
		HikariConfig config = new HikariConfig();
		config.setDriverClassName(driverClassName);
		config.setJdbcUrl(second_url);
		config.setUsername(username);
		config.setPassword(password);
		// Driver properties that enable prepared-statement caching, for up to 250 statements of up
		// to 2048 characters each.
		config.addDataSourceProperty("cachePrepStmts", "true");
		config.addDataSourceProperty("prepStmtCacheSize", "250");
		config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

		// A non-numeric value makes Integer.parseInt throw NumberFormatException, which aborts
		// building the pool.
		if (propIsNotNull(minIdle))
		config.setMinimumIdle(Integer.parseInt(minIdle));
		if (propIsNotNull(maxActive))
		config.setMaximumPoolSize(Integer.parseInt(maxActive));

		// For example, maxWait=60000 gives each pooled connection a maximum lifetime of 60
		// seconds.
		if (propIsNotNull(maxWait))
		config.setMaxLifetime(Integer.parseInt(maxWait));

		HikariDataSource ds = new HikariDataSource(config);
		logger.info("second database {} init successful...." + ds+ "   "+this.second_url);
		return ds;
	}

	public HikariDataSource getMasterDataSource_HikariImpl()
	{
		HikariConfig config = new HikariConfig();
		config.setDriverClassName(driverClassName);
		config.setJdbcUrl(this.master_url);
		config.setUsername(username);
		config.setPassword(password);
		config.addDataSourceProperty("cachePrepStmts", "true");
		config.addDataSourceProperty("prepStmtCacheSize", "250");
		config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");

		if (propIsNotNull(minIdle))
		config.setMinimumIdle(Integer.parseInt(minIdle));
		if (propIsNotNull(maxActive))
		config.setMaximumPoolSize(Integer.parseInt(maxActive));

		if (propIsNotNull(maxWait))
		config.setMaxLifetime(Integer.parseInt(maxWait));

		HikariDataSource ds = new HikariDataSource(config);
		logger.info("master database {} init successful...." + ds+ "   "+this.master_url);
		return ds;

	}

	public DataSource getMasterDataSource_TomcatImpl()
	{
		org.apache.tomcat.jdbc.pool.DataSource ds = null;
		if (ds == null)
		{
			ds = new org.apache.tomcat.jdbc.pool.DataSource();
			ds.setDriverClassName(this.driverClassName);
			ds.setUrl(this.master_url);
			ds.setUsername(this.username);
			ds.setPassword(this.password);
			// Each borrowed connection is checked with "select 1". Connections held longer than
			// 300 seconds are reclaimed as abandoned.
			ds.setValidationQuery("select 1");
			ds.setTestOnBorrow(true);
			ds.setRemoveAbandoned(true);
			ds.setRemoveAbandonedTimeout(300);

			if (propIsNotNull(initialSize))
				ds.setInitialSize(Integer.parseInt(initialSize));
			if (propIsNotNull(minIdle))
				ds.setMinIdle(Integer.parseInt(minIdle));
			if (propIsNotNull(maxActive))
				ds.setMaxActive(Integer.parseInt(maxActive));
			if (propIsNotNull(maxWait))
				ds.setMaxWait(Integer.valueOf(maxWait));

			logger.debug("master database init successful....");

		}
		return ds;

	}

	public List<DataSource> getSlaveDataSource(){
		return getSlaveDataSource_HikariImpl();
	}
	public List<DataSource> getSlaveDataSource_HikariImpl()
	{
		List<DataSource> lds = new ArrayList<>();
		// Returns null rather than an empty list when no slave URLs are configured.
		if (StringUtils.isBlank(this.slave_urls))
		{
			return null;
		}
		// For example, "urlA&urlB" yields two read-only pools that share the same credentials and
		// sizing.
		String[] slaveurl = slave_urls.split("&");
		HikariConfig config;
		for (String url : slaveurl){
			config = new HikariConfig();
			config.setJdbcUrl(url);
			config.setDriverClassName(driverClassName);
			config.setUsername(username);
			config.setPassword(password);
			config.addDataSourceProperty("cachePrepStmts", "true");
			config.addDataSourceProperty("prepStmtCacheSize", "250");
			config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");	
			config.setReadOnly(true);
			HikariDataSource ds = new HikariDataSource(config);
			// Unlike the master and second pools, sizing is applied through setters on the data
			// source after it is constructed.
			if (propIsNotNull(minIdle))
				ds.setMinimumIdle(Integer.parseInt(minIdle));
			if (propIsNotNull(maxActive))
				ds.setMaximumPoolSize(Integer.parseInt(maxActive));
			if (propIsNotNull(maxWait))
				ds.setMaxLifetime(Integer.valueOf(maxWait));

			logger.debug("slave database init successful....");
			lds.add(ds);
		}		
		logger.debug("slave database init successful....");
		logger.info("slave database size is " + lds.size());
		
		return lds;
	}

	/**
	 * Same "&" split as the Hikari variant. No abandoned timeout is set here, so the Tomcat pool's
	 * default applies.
	 */
	public List<DataSource> getSlaveDataSource_TomcatImpl()
	{
		List<DataSource> lds = new ArrayList<>();
		if (StringUtils.isBlank(this.slave_urls))
		{
			return null;
		}
		String[] slaveurl = slave_urls.split("&");
		for (String url : slaveurl)
		{

			org.apache.tomcat.jdbc.pool.DataSource ds = new org.apache.tomcat.jdbc.pool.DataSource();
			ds.setDriverClassName(this.driverClassName);
			ds.setUrl(url);
			ds.setUsername(this.username);
			ds.setPassword(this.password);
			ds.setValidationQuery("select 1");
			ds.setTestOnBorrow(true);
			ds.setRemoveAbandoned(true);

			if (propIsNotNull(initialSize))
				ds.setInitialSize(Integer.parseInt(initialSize));
			if (propIsNotNull(minIdle))
				ds.setMinIdle(Integer.parseInt(minIdle));
			if (propIsNotNull(maxActive))
				ds.setMaxActive(Integer.parseInt(maxActive));
			if (propIsNotNull(maxWait))
				ds.setMaxWait(Integer.valueOf(maxWait));

			logger.debug("slave database init successful....");
			lds.add(ds);
		}
		logger.debug("slave database init successful....");
		logger.info("slave database size is " + lds.size());
		return lds;
	}

	/**
	 * Rejects null, "" and the literal text "null". Whitespace passes, so parseInt would then
	 * throw on it.
	 */
	private static boolean propIsNotNull(String prop)
	{
		if (prop == null || "".equals(prop) || "null".equals(prop))
		{
			return false;
		}
		else return true;
	}
}
