/*
 * Wraps one process-wide JDBC pool holding a primary source, an optional second source and
 * optional read replicas, plus a shared MongoDB handle. Callers first run one of the static init
 * overloads, which builds the singleton only once, then use getInstance to draw connections.
 * getConnectionImpl reuses a connection already bound to the current request or job session and
 * otherwise draws a new one and binds it, so one thread shares a connection and releaseConnection
 * leaves bound ones open. Each handout is recorded in a static map keyed by connection hash code,
 * and the primary's active count drives throttling, Oracle lock killing and an optional process
 * restart.
 */
package tool.dao;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sand.actionhandler.system.ActionHandler;
import sand.basic.GlobalConfig;
import sand.depot.job.BaseJob;
import sand.mail.Email;
import sand.mail.MailServer;

import tool.dao.mongodb.MongoDB;

public class DBPool {
	

	static final Logger dplogger = LoggerFactory.getLogger(DBPool.class);

	/**
	 * Connection kinds for getConnectionImpl: read-write always comes from the primary source,
	 * read-only from a replica when any are configured.
	 */
	public static final int CON_TYPE_RW=1;
	public static final int CON_TYPE_RO=0;
	/**
	 * Rotating counter shared by every caller of getROConnectionRaw to spread read-only requests
	 * over the replicas.
	 */
	public static int nextSlave=0;
	/**
	 * Highest primary active count seen by getConnectionImpl; each time it is beaten, snapconlist
	 * is refilled from conlist.
	 */
	int maxopen=0;
	/**
	 * Chooses the full curStackTrace over the short lastStackTrace in the per-handout debug line.
	 */
	boolean printStackTrace=false;
	/**
	 * Primary source: serves read-write requests, serves read-only ones when there are no
	 * replicas, and is the only source whose active count feeds the limits.
	 */
	private DataSource ds;

	/**
	 * Second source, reached only through getMySelfConnection and getConnection2, with no session
	 * binding or tracking.
	 */
	private DataSource ds2;
	
	/**
	 * Read replicas; null or empty sends read-only requests to the primary.
	 */
	private List<DataSource> ds_slaves;
	static MongoClient _mongoClient;
	/**
	 * Set by initMongoDB and left null when Mongo is not configured or fails to start, which is
	 * what isMongoReady tests.
	 */
	public static com.mongodb.DB _mongodb;
	
	/**
	 * Static map from connection hashCode to the stack text of the code that drew it; created by
	 * whichever constructor runs first and kept across rebuilt instances.
	 */
	private static Map conlist;
	public void setPrintStackTrace(boolean printStackTrace) {
		this.printStackTrace = printStackTrace;
	}

	public int getMaxopen() {
		return maxopen;
	}

	

	/**
	 * Copy of conlist taken when the active count reaches a new maximum, showing who held
	 * connections at the peak.
	 */
	private static Map snapconlist = new HashMap();

	/**
	 * Active-count thresholds checked in getConnectionImpl, starting at 30, 60 and 50; the access
	 * and restart thresholds rise by five each time they trip.
	 */
	volatile static int  unlock_limit =30 ;
	volatile static int access_limit= 60;
	volatile static int restart_limit=50;
	/**
	 * Once set, executeRestart does nothing further.
	 */
	static boolean restarted=false;

	/**
	 * Used only by resetLimitAccess: throttling turns on above 50 active and off below 10, and the
	 * gap keeps the flag from flipping on every call.
	 */
	static int  access_max_threshold= 50;
	static int  access_min_threshold= 10;
	/**
	 * getConnectionAsyncImpl counts attempts from 1 and stops when the count exceeds this, so it
	 * makes up to eleven attempts.
	 */
	static int  retry_times= 10;
	private static DBPool dp;

	/**
	 * Constructors only store the sources; a null primary or second source leaves that field null.
	 */
	private DBPool(DataSource ds) {
		if (conlist == null ) {
			conlist  = new ConcurrentHashMap();
		}
		if (ds != null) {
			this.ds = ds;
		}

	}

	private DBPool(DataSource ds, List<DataSource> ds_s) {
		if (conlist == null ) {
			conlist  = new ConcurrentHashMap();
		}
		if (ds != null) {
			this.ds = ds;
		}
		this.ds_slaves=ds_s;

	}

	
	private DBPool(DataSource ds, DataSource ds2, List<DataSource> ds_s) {
		if (conlist == null ) {
			conlist  = new ConcurrentHashMap();
		}
		if (ds != null) {
			this.ds = ds;
		}
		if (ds2 != null) {
			this.ds2 = ds2;
		}
		this.ds_slaves=ds_s;

	}

	private DBPool(DataSource ds, DataSource ds2) {
		if (conlist == null ) {
			conlist  = new ConcurrentHashMap();
		}
		if (ds != null) {
			this.ds = ds;
		}

		if (ds2 != null) {
			this.ds2 = ds2;
		}

	}

	public static void printDataSourceStats(org.apache.tomcat.jdbc.pool.DataSource ds) throws SQLException {
	    System.out.println("NumActive: " + ds.getNumActive());
	    System.out.println("NumIdle: " + ds.getNumIdle());
	}

	/**
	 * Closes Hikari and Tomcat pools; any other DataSource type is left as is.
	 */
	public static void shutdownDataSource(DataSource ds) throws SQLException {
		
		if (HikariDataSource.class.isInstance(ds)) {
			((HikariDataSource)ds).close();
		}
		if (org.apache.tomcat.jdbc.pool.DataSource.class.isInstance(ds)) {
			((org.apache.tomcat.jdbc.pool.DataSource)ds).close();
		}
		
	}
	 
	
	
	public int getNumActive() {
		return getNumActiveImpl(ds);
	}
	
	/**
	 * Other DataSource types report 0, which keeps every threshold check in getConnectionImpl from
	 * tripping.
	 */
	public int getNumActiveImpl(DataSource ds) {
		if (HikariDataSource.class.isInstance(ds)) {
			return ((HikariDataSource)ds).getHikariPoolMXBean().getActiveConnections();
		}
		if (org.apache.tomcat.jdbc.pool.DataSource.class.isInstance(ds)) {
			return ((org.apache.tomcat.jdbc.pool.DataSource)ds).getNumActive();
		}
		return 0;
	}

	/**
	 * Joins the primary count and each replica count with dots, e.g. primary 3, replicas 1 and 0
	 * gives "3.1.0".
	 */
	public String getAllNumActive() {
		String ret=getNumActiveImpl(ds)+"";

		if (ds_slaves!=null){
			for (DataSource d :ds_slaves){
			   ret+="."+getNumActiveImpl(d);
			}
		}
		return ret;
	}
	
	/**
	 * Idle count of the primary source only, by the same type checks as getNumActiveImpl.
	 */
	public int getNumIdle() {
		
		if (HikariDataSource.class.isInstance(ds)) {
			return ((HikariDataSource)ds).getHikariPoolMXBean().getIdleConnections();
		}
		if (org.apache.tomcat.jdbc.pool.DataSource.class.isInstance(ds)) {
			return ((org.apache.tomcat.jdbc.pool.DataSource)ds).getNumIdle();
		}
		return 0;
	}
	
	public int getNumTestsPerEvictionRun() {
		return 0;
	}


	/**
	 * Returns null until an init overload has run, and again after release.
	 */
	public static DBPool getInstance() {

		if (dp == null) {
		}
		return dp;

	}

	public static boolean isMongoReady() {
		if (_mongodb!=null ) {

			return true;
		} else {
			return false;
		}
	}


    static Map<String,MongoDB> mongodb_map=new HashMap<String,MongoDB>();
	/**
	 * The first request for a type builds its MongoDB object and caches it; later requests return
	 * the cached one.
	 */
	public static MongoDB getMongoDB(String type) {

		if (mongodb_map.containsKey(type)) {
			return mongodb_map.get(type);
		}
		MongoDB mdb = new MongoDB(type);
		mongodb_map.put(type,mdb);

		return mdb;
	}



	public static void initMongoDB(String uri,String db_name){

		try {
			if (StringUtils.isBlank(uri)){
				_mongodb=null;
				dplogger.debug("not set mongo ip , ignore initial mongo ");
				return;
			}

			if (uri.startsWith("mongodb://")){
				MongoClientURI mongoClientURI = new MongoClientURI(uri);
				_mongoClient = new MongoClient(mongoClientURI);
				System.out.println("mongodb initial success ....");
			}else{
				_mongoClient = new MongoClient(uri);
			}
			_mongodb=_mongoClient.getDB(db_name);

		}catch (Exception e){
			dplogger.error("mongo exception",e);
			e.printStackTrace();
			_mongodb=null;
		}

	}



	/**
	 * Each init overload builds the singleton only when none exists; later calls are ignored until
	 * release clears it.
	 */
	public static void init(DataSource ds) {

		dplogger.debug("Initializing DBPool....");

		if (dp == null) {
			dp = new DBPool(ds);
		}

	}


	public static void init(DataSource master_ds, List slave_ds) {

		dplogger.debug("Initializing DBPool....");

		if (dp == null) {
			dp = new DBPool(master_ds,slave_ds);
		}

	}


	public static void init(DataSource master_ds,DataSource second_ds, List slave_ds) {

		dplogger.debug("Initializing DBPool....");

		if (dp == null) {
			dp = new DBPool(master_ds,second_ds,slave_ds);
		}

	}

	public static void init(DataSource ds, DataSource ds2) {

		dplogger.debug("Initializing DBPool....");

		if (dp == null) {
			dp = new DBPool(ds, ds2);
		}

	}

	public Connection getMySelfConnection() throws SQLException {

		return ds2.getConnection();

	}

	/**
	 * Walks up to 20 frames of a fresh Throwable and, at the first framework or thread-entry
	 * frame, returns the frame before it from its "(" on, i.e. file and line; with no match it
	 * returns the last frame walked whole.
	 */
	public static String lastStackTrace() {

		Throwable t = new Throwable();
		String lastStack="";

		int z = 20;
		if (t.getStackTrace().length<z){
			z=t.getStackTrace().length;
		}

		for (int i = 0; i < z; i++) {
			String s = t.getStackTrace()[i].toString();
			if ((s.indexOf("sun.reflect")>=0) || (s.indexOf("io.netty")>=0) 
					|| (s.indexOf("org.apache")>=0)  || (s.indexOf("sand.actionhandler.system.ActionHandler.run")>=0)|| s.indexOf("java.lang.Thread.run")>=0 || s.indexOf("ThreadPoolExecutor.java")>=0) {
				int start=lastStack.indexOf("(");
				return lastStack.substring(start,lastStack.length());
			}
			lastStack=s;
		}
		return lastStack;
	}

	/**
	 * Starts with the current time, then adds up to 20 frames one per line, skipping this
	 * package's own frames and stopping at the first netty, reflection or Apache frame.
	 */
	public static String curStackTrace() {

		String stacktrace=Calendar.getInstance().getTime()+"";
		Throwable t = new Throwable();
		int z = 20;
		if (t.getStackTrace().length<z){
			z=t.getStackTrace().length;
		}
		String s="";
		for (int i = 0; i < z; i++) {
			s = t.getStackTrace()[i].toString();
			if (s.indexOf("tool.dao")>=0 ) {
				continue;
			}
			if ((s.indexOf("io.netty")>=0) || (s.indexOf("sun.reflect")>=0)
					|| (s.indexOf("org.apache")>=0)){
				break;
			}
			stacktrace+=s+"\n";
		}
		return stacktrace;
	}


	private void printConnections() {
		Map m=getConlist();
		int x=0;
		for (Object o : m.keySet()){
			x++;
			dplogger.debug(x+" :  key="+o+" value="+m.get(o));			
		} 
	}

	/**
	 * Sends at most one alert per 30 seconds, sharing lastsendtime with checktime.
	 */
	private void sendEmergeMail(int i) {
		if (System.currentTimeMillis()-lastsendtime < (30*1000)){
			return;
		}
		Email email=new Email();
		email.setToAddress("dbpool-alerts@mail.example");
		email.setContent("when get connection from pool, the active connection number "+i+" is close to the pool max size  "+curStackTrace());
		email.setSubject("DBPool notify");
		MailServer.sendMailAsyn(email);
		lastsendtime=System.currentTimeMillis();
	}


	public Connection getConnectionAsync(){
		return getConnectionAsyncImpl(0);
	}


	/**
	 * Always uses the primary source; a failure is printed and rethrown.
	 */
	private Connection getRawConnectionImpl() throws SQLException {
		try {

			return ds.getConnection();
		}catch (SQLException e){
			e.printStackTrace();
			throw e;
		}
	}


	/**
	 * Fetches on the common ForkJoin pool; on a null result it sleeps 10 ms and recurses with i
	 * one higher, and once i passes retry_times it returns null. Connections from here are neither
	 * bound to a session nor recorded in conlist.
	 */
	private Connection getConnectionAsyncImpl(int i){

		i++;
		Connection con = null;
		try {
			Future<Connection> future =ForkJoinPool.commonPool().submit(this::getRawConnectionImpl);

			// Waits up to about a second for the pool, then blocks in get(); a failed acquire
			// leaves con null and falls through to the retry path.
			for (int retry=0;!future.isDone() && retry!=10;retry++)
			{
				System.out.println("Connection is not yet available. Do some background work "+retry);
				dplogger.debug("Connection is not yet available. Do some background work "+retry);
				try {
					Thread.sleep(100);

				}
				catch (InterruptedException x) {
					dplogger.error("error", x);
					// Clears the interrupt status so polling goes on.
					Thread.interrupted();
				}
			}

			con = future.get();

		}catch (Exception e1){
			e1.printStackTrace();
			dplogger.error("error", e1);
		}

		if (con == null){
			if (i>retry_times){
				return con;
			}else{
				dplogger.error("error when get connection ,  retrying  "+i);

			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
				dplogger.debug("", e);
			}
			return getConnectionAsyncImpl(i);
		}
		return con;

	}

	public Connection getConnection2() throws SQLException {

		if (ds2 != null) {

			return ds2.getConnection();
		} else {

			// No second source configured means callers get null, not an exception.
			return null;
		}

	}


	public Connection getROConnection() throws SQLException {

		return getConnectionImpl(CON_TYPE_RO);
	}



	/**
	 * Picks replicas round-robin by a shared counter; nextSlave is not synchronized, so concurrent
	 * callers may pick the same replica. Reset at 100000, or past it where racing callers stepped
	 * over it, keeps the counter from growing without bound.
	 */
	public Connection getROConnectionRaw() throws SQLException {


		if (ds_slaves != null && ds_slaves.size()>0){

			if (nextSlave>=100000){
				nextSlave=0;
			}

			// Example: three replicas and nextSlave 7 pick replica 1; the counter advances even
			// when the replica fails, and a failure yields null rather than trying another
			// replica.
			int slave=nextSlave%(ds_slaves.size());
			dplogger.debug("slave is "+slave);
			Connection con=null;
			try {
				con= ds_slaves.get(slave).getConnection();
			} catch (SQLException e) {
				dplogger.error("",e);

				e.printStackTrace();
			}

			nextSlave++;
			return con;
		}else
		{
			// No replicas: read-only requests go to the primary.
			return getRawConnectionImpl();
		}
	}

	/**
	 * Gathers active counts until it reaches 150 characters, then prints and clears them.
	 */
	String log="";

	public void resetLimitAccess(){

		int active=this.getNumActive();
		if (active > access_max_threshold && !ActionHandler.limit_access){
			dplogger.debug(active +"  "+ ActionHandler.limit_access+"  limit_access  set to true .!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			ActionHandler.limit_access=true;
			dplogger.debug("ActionHandler.limit_access  "+ ActionHandler.limit_access);
		}else if (active < access_min_threshold && ActionHandler.limit_access){
			dplogger.debug(active +"  "+ ActionHandler.limit_access+"  limit_access  set to false .!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
			ActionHandler.limit_access=false;
			dplogger.debug("ActionHandler.limit_access  "+ ActionHandler.limit_access);
		}

	}

	public Connection getConnection() throws SQLException {

		return getConnectionImpl(CON_TYPE_RW);

	}

	public Connection getConnectionImpl(int con_type) throws SQLException {

		// The request thread's session is tried first, then the background job's.
		JDO s = (JDO) ActionHandler.getConnectionSession().get();
		if (s == null) {
			s = (JDO) BaseJob.session.get();
		}
		if (s != null) {
			// A bound read-write connection is returned for either type, so a read-only request in
			// that session uses the primary.
			if (s.getCon() != null) {
				return s.getCon();
			} else if (s.getROCon()!=null && (con_type==CON_TYPE_RO)){
				return s.getROCon();
			}
		}

		Connection con = null;

		// Any other con_type leaves con null.
		if (con_type==CON_TYPE_RW) {
			con = getRawConnectionImpl();
		}else if (con_type==CON_TYPE_RO){
			con=getROConnectionRaw();
		}
		if (s != null) {
			if (con_type==CON_TYPE_RW) {
				s.setCon(con);
			}else if (con_type==CON_TYPE_RO){
				s.setRo_con(con);
			}
		} else {
			// With no session and no current action handler, the connection is bound nowhere and
			// releaseConnection will close it.
			if (ActionHandler.currentActionHandler() != null) {
				JDO j = new JDO(con,con_type);
				ActionHandler.getConnectionSession().set(j);
			}
		}

		int active=this.getNumActive();
		if (log.length()<150) {
			log+=active+"  ";
		}else {
			System.out.println(log);
			log="";
		}
		// Each threshold is checked against the primary's active count after the connection is
		// drawn.
		if (active> unlock_limit){
			unlock(con);
		}

		if (active> restart_limit){
			executeRestart();
			// Raising the threshold makes the next restart attempt need five more active
			// connections.
			restart_limit+=5;
		}

		if (active > access_limit){
			ActionHandler.limit_access=true;
			access_limit+=5;
		}

		// Throttling set here or in resetLimitAccess is cleared once fewer than 20 are active.
		if (ActionHandler.limit_access && active < 20){
			ActionHandler.limit_access=false;
		}

		if (con != null) {
			conlist.put(con.hashCode(), curStackTrace());
		}
		
		if (printStackTrace) {
			dplogger.debug("get connection : " + con.hashCode() + "   " + conlist.size() + "."+active+"  " + curStackTrace());
		}else {
			dplogger.debug("get connection : " + con.hashCode() + "   " + conlist.size() + "."+active+"  " + lastStackTrace());
		}

		// A new peak replaces the snapshot with the current holders, so snapconlist shows the
		// busiest moment.
		if (getNumActive() > maxopen) {

			maxopen = getNumActive();
			snapconlist.clear();
			for (Object o : conlist.keySet()) {
				snapconlist.put(o, conlist.get(o));
			}

		}

		return con;

	}


	/**
	 * A blank restart_cmd_path returns without setting restarted, so the check runs again on later
	 * peaks; on success it runs the command, waits one second and exits the JVM with status 1.
	 */
	private synchronized void executeRestart() throws SQLException {

		if (restarted){
			return;
		}
		printConnections();
		dplogger.debug("begin restart tomcat ..............");
		// 调用的命令
		String command = GlobalConfig.readProperty("restart_cmd_path");
		if (StringUtils.isBlank(command)) {
			return;
		}
		Runtime runTime = Runtime.getRuntime();
		try {
			runTime.exec(command);
			this.restarted=true;
			Thread.sleep(1000);
			System.exit(1);
		} catch (Exception e) {
			e.printStackTrace();
			dplogger.error("",e);
		}



	}


	long lastsendtime;
	/**
	 * Returns true and stamps the time only if at least sec seconds have passed since the last
	 * stamp.
	 */
	private boolean checktime(int sec) {

		if (System.currentTimeMillis()-lastsendtime < (1000*sec)){
			dplogger.debug(""+(System.currentTimeMillis()-lastsendtime));
			return false;
		}

		lastsendtime=System.currentTimeMillis();

		return true;
	}


	/**
	 * Works only on Oracle, otherwise returning before the threshold rises. It lists the quoted
	 * sid,serial# of every session holding a locked object, oldest logon first, and kills each
	 * through the given connection.
	 */
	public synchronized void unlock(Connection con) throws SQLException {


		int active = getNumActive();
		if (active> unlock_limit) {

			if (!SingletonStructure.getDB_TYPE().equalsIgnoreCase("oracle")){

				return;
			}
			System.out.println("begin unlock ..............");

			dplogger.debug(active+"  "+unlock_limit);
			dplogger.debug("begin unlock ..............");

            String execsql = "select ''''||trim(t2.sid)||','||trim(t2.serial#)||'''' as sessionid from v$locked_object t1,v$session t2 where t1.session_id=t2.sid " +
            		"order by t2.logon_time";

            List<BizObject> v=QueryFactory.executeQuerySQL(execsql, con);
            for (BizObject b : v) {
            	
    			String unlocksql="alter system kill session " + b.getString("sessionid");
    			QueryFactory.executeUpdateSQL(unlocksql, con);
            	
            }

		}


		// Reached both after the Oracle kills and when the count has fallen back to the limit.
		unlock_limit += 5;
	}

	public Map getConlist() {
		return conlist;
	}

	public Map getSnapConlist() {
		return snapconlist;
	}

	public void setConlist(Map conlist) {
		this.conlist = conlist;
	}

	public void forceReleaseConnection(JDO jdo) throws SQLException {

		try {
			forceReleaseConnection(jdo.getCon());

			forceReleaseConnection(jdo.getROCon());
		}catch (Exception e){
			dplogger.error("",e);

			e.printStackTrace();
		}
	}

	/**
	 * Closes even session-bound connections; an already closed connection keeps its conlist entry.
	 */
	public void forceReleaseConnection(Connection o) throws SQLException {

		try {
			if (o == null){
				return;
			}
			if (!o.isClosed()) {

				conlist.remove(o.hashCode());
				o.close();
				o = null;
			}
		} catch (Exception e) {
			dplogger.error("",e);
			e.printStackTrace();
		} 

	}

	public static void removeConList(int hashcode){
		conlist.remove(hashcode);
	}


	/**
	 * A connection bound to the current session is left open for the session owner; any other open
	 * one is closed and dropped from conlist.
	 */
	public void releaseConnection(Connection o) throws SQLException {

		try {
			if (o != null) {

				JDO s = (JDO) ActionHandler.getConnectionSession().get();
				if (s == null) {
					s = (JDO) BaseJob.session.get();
				}
				if (s != null) {
					if (o == s.getCon()) {
						return;
					}else if (o == s.getROCon()) {
						return;
					}
				}

				if (!o.isClosed()) {
					int code = o.hashCode();
					conlist.remove(code);
					o.close();
					dplogger.debug("close connection : " + code+" "+conlist.size()+"."+getNumActive());

				}
				dplogger.debug("-1= " + conlist.size() + ",");

				o = null;
			}
		} catch (Exception e) {
			dplogger.error("error", e);
			// On an error the close is tried again, and a second failure propagates as
			// SQLException.
			if (o != null) {
					o.close();
			}

			o = null;
			e.printStackTrace();
		} 

	}

	/**
	 * Shuts down the primary and second sources and the Mongo client, then clears the singleton so
	 * init can build a new one.
	 */
	public static void release() {

		if (DBPool.dp != null) {
			try {
				shutdownDataSource(DBPool.dp.ds);
				DBPool.dp.ds=null;

				if (DBPool.dp.ds2 != null) {
					shutdownDataSource(DBPool.dp.ds2);
				}
				DBPool.dp=null;

				if (_mongoClient!=null) {
					_mongoClient.close();
				}

			} catch (Exception e) {
				dplogger.error("error:", e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prints the sum of 0 through 10000, which is 50005000.
	 */
	public static void main(String[] args) {

		int sum=0;
		for (int i=0;i<=10000;i++){

			sum+=i;
		}
		System.out.println(sum);
		
	}


	/**
	 * Counts conlist entries, one per distinct connection hash code still recorded.
	 */
	public static int getOpensession() {

		return conlist.size();

	}
}
