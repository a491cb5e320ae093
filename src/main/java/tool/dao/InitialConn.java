/*
 * Sets up the shared connection pool for one of several databases, then loads schema data through
 * SingletonStructure. Each entry point builds an org.apache.tomcat.jdbc.pool.DataSource with
 * driver class, URL, credentials, pool size and auto-commit on, passes it to DBPool.init, and only
 * afterwards calls SingletonStructure, often naming a main schema too. The short no-argument entry
 * points delegate to the parameterised initial overloads. Most methods print a SQLException and
 * carry on; initialTestInstance and initialAccess rethrow it wrapped, and initial(DataSource,
 * DataSource) lets it propagate.
 */
package tool.dao;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.tomcat.jdbc.pool.DataSource;

import tool.cache.SandCacheFlue;

public class InitialConn {
	
	/**
	 * The null literal resolves to initial(List), the only one-argument overload, which calls
	 * initial(List, String) with a fixed host, giving schemas DEPOT and BASIC with DEPOT as main
	 * schema.
	 */
	public static void initial ()
	{
		initial(null);
	}
	
	public static void initialBasic (  )
	{
		List schema = new ArrayList (  );
		schema.add( "BASIC" );
		
		initial ( schema ,"172.16.250.2" );
	}
	
	public static void initialTrue (  )
	{
		// With a null first argument and a String second, only initial(List, String) matches, so
		// this reaches the same two-schema setup against another host.
		initial ( null ,"172.16.250.1" );
	}
	
		
	
	/**
	 * An exception from close is printed rather than thrown, so this can sit in cleanup code
	 * without a nested try; the Statement and Connection overloads follow the same pattern.
	 */
	static void attemptClose(ResultSet o) {
		try {
			if (o != null)
				(o).close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attempt to close a <code>Statement</code>.
	 */
	static void attemptClose(Statement o) {
		try {
			if (o != null)
				(o).close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Attempt to close a <code>Connection</code>.
	 */
	static void attemptClose(Connection o) {
		try {
			if (o != null)
				(o).close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void initialTestInstance (List tableNames)
	{

		try
		{

			// SandCacheFlue.init runs once the pool exists and before schema loading.
			DataSource ds = new DataSource (  );
			ds.setDriverClassName( "oracle.jdbc.driver.OracleDriver");
			
			ds.setUrl( "jdbc:oracle:thin:@172.16.250.6:1521:orcl" );
			ds.setMaxActive( 50 );
			ds.setUsername( "depot" );
			ds.setPassword( "PASSWORD" );
			ds.setDefaultAutoCommit( true );
			DBPool.init ( ds );			

			SandCacheFlue.init();
			

			List schemas = new ArrayList (  );
			schemas.add( "BASIC" );
			schemas.add( "DEPOT" );
			schemas.add( "OA" );
			SingletonStructure.initialData ( tableNames ,schemas );
			
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			// Here a failure stops startup; the SQLException is kept as the cause so the caller
			// sees the original error.
			throw new RuntimeException( "Initialization failed: " + ex.getMessage(), ex );
		}

		System.out.println ( "Initialization finished " + new java.util.Date (  ) );

	}
	
	public static void initialSand (List tableNames)
	{

		try
		{

			DataSource ds = new DataSource (  );
			ds.setDriverClassName( "oracle.jdbc.driver.OracleDriver");
			
			ds.setUrl( "jdbc:oracle:thin:@172.16.1.3:1521:orcl" );
			// Up to 500 active connections; errors below are only printed, so the finish message
			// still appears after a failed setup.
			ds.setMaxActive( 500 );
			ds.setUsername( "depot" );
			ds.setPassword( "PASSWORD" );
			ds.setDefaultAutoCommit( true );
			DBPool.init ( ds );			

			List schemas = new ArrayList (  );
			schemas.add( "BASIC" );
			schemas.add( "SAND" );
			schemas.add( "MVN" );
			schemas.add( "OA" );
			SingletonStructure.initialSchemaData( schemas );
			
			SingletonStructure.setMAIN_SCHEMA( "DEPOT" );

		}
		catch (SQLException ex)
		{

			ex.printStackTrace();
		}

		System.out.println ( "Initialization finished 1" + new java.util.Date (  ) );

	}

	public static void initial (List tableNames , List schemas )
	{
		initial ( tableNames ,schemas ,"172.16.250.6" ,"ORCL" );


	}
	public static void initial (List tableNames )
	{
		initial ( tableNames ,"172.16.250.2" );

	}
	
	public static DataSource getDataSource ( String ip ,String instance ,String user ,String pwd )
	{
		DataSource ds = new DataSource (  );
		ds.setDriverClassName( "oracle.jdbc.driver.OracleDriver");
		ds.setUrl( "jdbc:oracle:thin:@"+ip+":1521:"+instance );
		System.out.println ( "connect to "+ip+" "+instance );
		// A non-positive maxWait makes borrowers wait for a free connection with no timeout.
		ds.setMaxWait ( -1 );
		ds.setMaxActive( 10 );
		ds.setUsername( user );
		ds.setPassword( pwd );
		ds.setDefaultAutoCommit( true );
		
		return ds;
	}
	
	/**
	 * Registers two pools at once and loads schemas BASE and MY with no table filter, making MY
	 * the main schema; a SQLException reaches the caller.
	 */
	public static void initial (DataSource ds1 ,DataSource ds2 ) throws SQLException  
	{
		DBPool.init ( ds1 ,ds2 );
		System.out.println ("dbpool initialed !!!!!!!!!!" );
			
		List schemas = new ArrayList();
		
		schemas.add( "BASE" );
		schemas.add( "MY" );
		SingletonStructure.initialData ( null ,schemas );
		
		SingletonStructure.setMAIN_SCHEMA( "MY" );
	}



	public static void initial (List tableNames ,List schemas ,String ip ,String instance )
	{
		try
		{

			DataSource ds = new DataSource (  );
			ds.setDriverClassName( "oracle.jdbc.driver.OracleDriver");
			ds.setUrl( "jdbc:oracle:thin:@"+ip+":1521:"+instance );
			System.out.println ( "connect to "+ip+" "+instance );
			ds.setMaxWait ( -1 );
			ds.setMaxActive( 10 );
			ds.setUsername( "depot" );
			ds.setPassword( "PASSWORD" );
			ds.setDefaultAutoCommit( true );
			DBPool.init ( ds );			
			System.out.println ("dbpool initialed !!!!!!!!!!" );
			SingletonStructure.initialData ( tableNames ,schemas );
			
			// The main schema is set before SandCacheFlue.init; a SQLException skips the remaining
			// steps, yet the finish message still prints.
			SingletonStructure.setMAIN_SCHEMA( "DEPOT" );

			SandCacheFlue.init();
			
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}

		System.out.println ( "Initialization finished 1" + new java.util.Date (  ) );
	}
	
	public static void initial (List tableNames ,String ip )
	{
		try
		{

			DataSource ds = new DataSource (  );
			ds.setDriverClassName( "oracle.jdbc.driver.OracleDriver");
			ds.setUrl( "jdbc:oracle:thin:@"+ip+":1521:orcl" );
			ds.setMaxActive( 500 );
			ds.setUsername( "depot" );
			ds.setPassword( "PASSWORD" );
			ds.setDefaultAutoCommit( true );
			DBPool.init ( ds );			

			List schemas = new ArrayList (  );
			schemas.add( "DEPOT" );
			schemas.add( "BASIC");
			// Schemas are fixed at DEPOT and BASIC, loaded by initialSchemaData, then DEPOT
			// becomes the main schema.
			SingletonStructure.initialSchemaData( schemas );
			
			SingletonStructure.setMAIN_SCHEMA( "DEPOT" );
			
		}
		catch (SQLException ex)
		{

			ex.printStackTrace();
		}

		System.out.println ( "Initialization finished 1" + new java.util.Date (  ) );

	}
	
	
	/**
	 * Uses the JDBC-ODBC bridge with a file-based URL and sets no username or password; schema
	 * loading gets the single name depot, and failure is rethrown wrapped.
	 */
	public static void initialAccess ()
	{

		try
		{

			DataSource ds = new DataSource (  );
			ds.setDriverClassName( "sun.jdbc.odbc.JdbcOdbcDriver" );
			ds.setUrl(  "jdbc:odbc:;DRIVER=Microsoft Access Driver (*.mdb);DBQ=e:\\java\\comm\\src\\comm\\sm.mdb" );
			ds.setMaxActive( 50 );
			ds.setDefaultAutoCommit( true );

			DBPool.init ( ds );	
			SingletonStructure.initialData ( "depot" );
			
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
			throw new RuntimeException( "Initialization failed: " + ex.getMessage(), ex );
		}

		System.out.println ( "Initialization finished " + new java.util.Date (  ) );

	}
	
	
	public static void initialMySql ()
	{

		try
		{

			DataSource ds = new DataSource (  );
			ds.setDriverClassName( "org.gjt.mm.mysql.Driver" );
			ds.setUrl(  "jdbc:mysql://127.0.0.1/depot" );
			ds.setMaxActive( 50 );
			ds.setUsername( "root" );
			ds.setPassword( "PASSWORD" );
			ds.setDefaultAutoCommit( true );

			DBPool.init ( ds );	
			
			List schemas = new ArrayList (  );
			schemas.add( "BASIC" );
			schemas.add( "DEPOT" );
			schemas.add( "jeecms2" );
			schemas.add( "OA" );
			SingletonStructure.initialSchemaData( schemas );
			
			SingletonStructure.setMAIN_SCHEMA( "DEPOT" );
			
		}
		catch (SQLException ex)
		{

			ex.printStackTrace();
		}

	}
	
	public static void initialAppStore ()
	{

		try
		{

			DataSource ds = new DataSource (  );
			ds.setDriverClassName( "org.gjt.mm.mysql.Driver" );
			ds.setUrl(  "jdbc:mysql://192.168.1.198/basic" );
			ds.setMaxActive( 50 );
			ds.setUsername( "root" );
			ds.setPassword( "PASSWORD" );
			ds.setDefaultAutoCommit( true );

			DBPool.init ( ds );	
			
			List schemas = new ArrayList (  );
			schemas.add( "basic" );
			schemas.add( "app_store" );
			SingletonStructure.initialSchemaData( schemas );
			
			SingletonStructure.setMAIN_SCHEMA( "basic" );
			// The only entry point here that sets initialed on the SingletonStructure instance
			// directly, and only after schemas and main schema are in place.
			SingletonStructure.getInstance().initialed = true;
			
		}
		catch (SQLException ex)
		{

			ex.printStackTrace();
		}

	}
	
	public static void initialInformix ()
	{

		try
		{

			DataSource ds = new DataSource (  );
			ds.setDriverClassName( "com.informix.jdbc.IfxDriver" );
			//Connect to DB=tms, machine is 172.16.100.10, the servername is linuxserver, port is 8090
			ds.setUrl( "jdbc:informix-sqli://172.16.100.10:8090/tms:informixserver=linuxserver" );

			ds.setMaxActive( 50 );
			ds.setUsername( "informix" );
			ds.setPassword( "PASSWORD" );
			ds.setDefaultAutoCommit( true );

			DBPool.init ( ds );	
			SingletonStructure.initialData (   );
			
		}
		catch (SQLException ex)
		{

			ex.printStackTrace();
		}

	}
	
	/**
	 * Before building the pool, the driver is loaded by reflection and a direct connection is
	 * tried as a check. If the class cannot be loaded the method returns before any pool exists; a
	 * failed connection is only reported and pool setup still runs.
	 */
	public static void initialSQLServer (  )
	{
		String connectStr = null;
		Driver driver =null;
		
		try {
			// Url will have the following format
			// jdbc:JSQLConnect://host/database=somedb/user=someone/password=something
			connectStr = "jdbc:JSQLConnect://172.16.30.37/database=demo.db/user=sa/password=PASSWORD";

			// Load the driver class
			driver = (Driver) Class.forName("com.jnetdirect.jsql.JSQLDriver").newInstance();
		}
		// Failed to get the driver:
		// it is not in classpath. There is no recovery from this error.
		catch (Exception e) {
			e.printStackTrace();
			String lastErr = "Cannot load the driver, reason:" + e.toString() +
				"Probably JSQLConnect.jar is not in the servlet engine classpath";
			System.out.println(lastErr);
			
			return;
		}

		try	{
			// Get the connection from the driver using Driver instance
			driver.connect(connectStr, new Properties());
		}
		// Failed to connect
		catch (SQLException e) {
			// the connection string holds the credentials, so it is not printed
			String lastErr = "Cannot connect, reason:" + e.toString();
			System.out.println(lastErr);
		}
		

		try
		{

			DataSource ds = new DataSource (  );
			ds.setDriverClassName( "com.jnetdirect.jsql.JSQLDriver" );
			ds.setUrl(  "jdbc:JSQLConnect://172.16.30.37/database=demo.db" );
	
			ds.setMaxActive( 50 );
			ds.setUsername( "depot" );
			ds.setPassword( "PASSWORD" );
			ds.setDefaultAutoCommit( true );

			DBPool.init ( ds );	
			SingletonStructure.initialData ( "depot" );
			
		}
		catch (SQLException ex)
		{

			ex.printStackTrace();
		}

		System.out.println ( "Initialization finished " + new java.util.Date (  ) );

	}
	

	/**
	 * The pre-check only loads the driver class, returning early on failure, and opens no
	 * connection; the pool then loads schemas tms and basic with no main schema set.
	 */
	public static void initialSybase()
	{
		
		String connectStr = null;
		Driver driver =null;
		
		try {
			connectStr = "jdbc:jtds:sybase://192.168.1.253:5000";

			// Load the driver class
			driver = (Driver) Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
		}
		// Failed to get the driver:
		// it is not in classpath. There is no recovery from this error.
		catch (Exception e) {
			e.printStackTrace();
			String lastErr = "Cannot load the driver, reason:" + e.toString() +
				"Probably JSQLConnect.jar is not in the servlet engine classpath";
			System.out.println(lastErr);
			
			return;
		}


		try
		{

			DataSource ds = new DataSource (  );
			ds.setDriverClassName( "net.sourceforge.jtds.jdbc.Driver" );
			ds.setUrl(  "jdbc:jtds:sybase://192.168.1.253:5000/tms" );
	
			ds.setMaxActive( 50 );
			ds.setUsername( "basic" );
			ds.setPassword( "PASSWORD" );
			ds.setDefaultAutoCommit( true );

			DBPool.init ( ds );	
			List<String> schemas = new ArrayList<String>();
			schemas.add( "tms" );
			schemas.add( "basic" );
			SingletonStructure.initialSchemaData( schemas );
			
		}
		catch (SQLException ex)
		{

			ex.printStackTrace();
		}

		System.out.println ( "Initialization finished " + new java.util.Date (  ) );

	}


	public static void initial (String p_JdbcName ,String p_JdbcURL ,String p_User ,String p_Password ,int p_MinConn ,int p_MaxConn )
	{
		try
		{

			// Setup runs only when all four strings are non-null, both sizes are positive and the
			// minimum is below the maximum: min 5, max 10 passes, while min 10, max 10 leaves the
			// pool untouched and only the finish message prints.
			if ( p_JdbcName == null || p_JdbcURL == null || p_User == null || p_Password == null || p_MinConn <= 0 || p_MaxConn <= 0 || p_MinConn >= p_MaxConn )
			{

			}
			else
			{
				
				DataSource ds = new DataSource (  );
				ds.setDriverClassName( p_JdbcName );
				ds.setUrl( p_JdbcURL );
				// The minimum becomes the pool's minimum idle count, the maximum its cap on active
				// connections.
				ds.setMinIdle( p_MinConn );
				ds.setMaxActive( p_MaxConn );
				ds.setUsername( p_User );
				ds.setPassword( p_Password );
				ds.setDefaultAutoCommit( true );

				DBPool.init ( ds );	

				SingletonStructure.initialData ( "depot" );
			
			}

		}
		catch (SQLException ex)
		{

			ex.printStackTrace();
		}


		System.out.println ( "Initialization finished " + new java.util.Date (  ) );
	}

	/**
	 * Runs initialSybase, then prints whether a BizObject for app is queryable, its row count and
	 * its SQL; an exception from the query is ignored so the SQL still prints.
	 */
	public static void main ( String[] args ) throws SQLException 
	{
		initialSybase();
		BizObject b = new BizObject ( "app" );
		System.out.println ( b.isQuerable (  ) );
		try
		{
			System.out.println ( "billno size is " + b.getQF (  ).query (  ).size() );
		}
		catch (Exception e)
		{}
		System.out.println ( "billno size is " + b.getQF (  ).getSql() );

	}
}
