/*
 * Holds one lazily built Jedis connection pool for the process, configured from Global.redis_ip.
 * Callers take the instance through getInstance, borrow a connection with getJedis and hand it
 * back with returnJedis, and destroy shuts the pool. main exercises string, binary, hash and
 * multi-key commands against the pool.
 */
package tool.cache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import pax.util.CmdUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

import sand.basic.Global;

public class RedisCache {
	private  static RedisCache rc = null;
	JedisPool pool =  null ;
	/**
	 * In milliseconds, used as the wait limit for a free connection and, when a password is given,
	 * as the connection timeout.
	 */
	int timeout = 5000;
	static Logger logger = Logger.getLogger(RedisCache.class);
	private RedisCache() {
		JedisPoolConfig config = new JedisPoolConfig(); 
		// Caps borrowed plus idle connections at 512, and further borrowers wait up to timeout.
		config.setMaxTotal(512);
	 
		config.setMaxWaitMillis(timeout);
		int port = 6379;
		String ip = "localhost";
		// Global.redis_ip is host, host:port or host:port:password; e.g. h:6380 gives ip h and
		// port 6380 with no auth, and any other part count uses the whole string as the host with
		// port 6379.
		String[] p = Global.redis_ip.split("\\:");
		System.out.println("p size is " + p.length);
		String auth = "";
		if(p.length == 3){
			port = Integer.parseInt(p[1]);
			ip = p[0];
			auth = p[2];
		}else if(p.length == 2){
			port = Integer.parseInt(p[1]);
			ip = p[0];
		}else {
			ip = Global.redis_ip;
		}
		logger.info("redis ip " + ip + "  port " + port);
		System.out.print("redis ip " + ip + "  port " + port);
		if(!auth.equals(""))
			pool = new JedisPool(config, ip, port, timeout, auth); 
		else
			pool = new JedisPool(config, ip, port);
		System.out.println("in construct,init redis success .........");
 	}
	public Jedis getJedis() {
		// Logs the active, idle and waiting counts before each borrow, and the caller owns the
		// Jedis until it calls returnJedis.
		logger.info("redis active con: " + pool.getNumActive() + " idle con: " + pool.getNumIdle() + "  waiting con: " + pool.getNumWaiters());
		 
		return pool.getResource();
	}
	/**
	 * close hands the connection back to the pool (a broken one as broken).
	 */
	public void returnJedis(Jedis jedis){
		jedis.close();
	}
	public static RedisCache getInstance(){
		// The pool is built on the first call and reused on every later one.
		if(rc == null){
			System.out.println(rc + "  ....");
			rc = new RedisCache();
		}
		return rc;
	}
	public void destroy(){
		pool.destroy();
	}
	public static void main(String[] args) {
		Jedis jedis = RedisCache.getInstance().getJedis();
		jedis.set("name", "tester");
		System.out.println(jedis.get("name"));
		File file = new File("/Users/demo/Downloads/xxx.apk");
		System.out.println("size " + file.length());
		
		byte[] fdata = CmdUtils.getBytes2(file);
		byte[] key = CmdUtils.sha2(fdata);
		jedis.set(key, fdata);
		
		Map<String,String> m = new HashMap<String,String>();
		m.put("1", "2");
		byte[] data = jedis.get(key);
		
		System.out.println("data len is " + data.length);
		// Appends to the existing value, so tester becomes testersampleuser.
		jedis.append("name", "sampleuser");
		System.out.println(jedis.get("name")); 
		//直接覆盖原来的数据
		jedis.hmset("map", m);
		jedis.set("name", "测试用户");
		System.out.println(jedis.get("name"));
		m.put("2", "3");
		// The second hmset adds field 2 while field 1 stays, because hmset writes only the fields
		// it is given.
		jedis.hmset("map", m);
		//删除key对应的记录
		jedis.del("name");
		System.out.println(jedis.get("name"));
		//mset相当于多次set
		jedis.mset(new String[]{"name","tester","sampleuser","测试用户"});
		System.out.println(jedis.mget(new String[]{"name","sampleuser"})); 
		Map mm = jedis.hgetAll("map");
		System.out.println(mm);
	}
}
