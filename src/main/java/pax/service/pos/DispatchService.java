/*
 * Chooses a downloader node by comparing each node's current load with its maximum. The node table
 * is a Redis map whose key getRedisMap finds, and each entry's value splits on commas into an
 * address and a maximum load. Current loads live in cache keys named after the node plus .c_now;
 * addNodeDownloading raises them and setNodeLoad overwrites them. getNodeAddress picks the
 * least-loaded node that is below its maximum, and isDownloaderAvailable checks a single node.
 */
package pax.service.pos;

import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import pax.service.CacheService;

import sand.actionhandler.open.ServiceClient;
import sand.basic.Global;

import tool.dao.BizObject;

public class DispatchService {

	static Logger logger = Logger.getLogger(DispatchService.class);
	
	public static final String NODE_MAP = "downloader_nodes";
	public static final String NODE_LIST = "downloaders";
	
	public static final String REDIS_DISPATCH_MAP_KEY = "redis_dispatch_map";
	
	private static DispatchService instance = new DispatchService();
	public static DispatchService getInstance(){
		return instance;
	}
	
	/**
	 * Takes the text before the first comma as the address; the entry must exist, and
	 * getNodeAddress ensures this by passing only keys from the same map.
	 */
	private String getAddress(String servername,Map<String,String> dispatch_map){
		
		String []value = dispatch_map.get(servername).split(",");
		
		return value[0];
	}
	
	/**
	 * Returns {maxLoad, currentLoad}, both 0 when the map or the entry is missing or lacks exactly two parts,
	 * so such a node never passes the load < max test.
	 */
	private Long[] getLoad(String servername,Map<String,String> dispatch_map){
		
		Long []l = new Long[2];
		l[0] = 0L;l[1] = 0L;
		
		if (dispatch_map == null || dispatch_map.get(servername)==null){
			logger.info("wrong value ........" + servername);
			return l;
		}
		
		logger.info("value is " + dispatch_map.get(servername));
		
		// An entry such as addr,50 gives a maximum of 50; a missing or blank .c_now counts as a
		// current load of 0.
		String []value = dispatch_map.get(servername).split(",");
		if (value.length == 2){
			l[0] = Long.parseLong(value[1]);
			
			String c_now = CacheService.getInstance().get(servername + ".c_now");
			logger.info(servername + " c_now is " +c_now);
			if (StringUtils.isNotBlank(c_now)){
				
				l[1] = Long.parseLong(c_now);
			}
		}else{
			logger.info("wrong value ........" + servername + "  " + value);
			return l;
		}	
		
		return l;
		
	}	
	
	/**
	 * Redis key of the dispatch map, shared by all callers and blank until the first successful
	 * platform call sets it.
	 */
	private static String map_key = "";
	
	private Map<String,String> getRedisMap(){
		// The cached key is reused only while its map is non-empty; otherwise the platform is
		// asked again for the server name.
		if (StringUtils.isNotBlank(map_key)){
			logger.info("map key is " + map_key);
			Map<String, String> m = CacheService.getInstance().getMap(map_key);
			logger.info("map is " + m);
			if (m!=null && !m.isEmpty()){
				return m;
			}
		}		

		String method = "open.PlatformService.getRedisDispatchMap";
		BizObject t = ServiceClient.getInstance().execute(method, null);
		
		if (t.getString("respcode").equals("0000")){
			String servername = t.getString("servername");
			
			map_key = REDIS_DISPATCH_MAP_KEY + "." + servername;
			Map<String, String> m = CacheService.getInstance().getMap(map_key);
			logger.info("get map second time : " + m + "  " + map_key);
			return m;
		}else{		
			return null;
		}
	}
	
	/**
	 * A node is unavailable when getRedisMap returns null (the platform answered an error).
	 */
	public boolean isDownloaderAvailable(String key){
		
		Map<String, String> map = getRedisMap();
    	Long []value = getLoad(key,map); // value[0] : max load ,value[1] current load
		
		logger.info(key + " compare  max  " + value[0] + " vs  load " + value[1]);
		
		if (value[1] < value[0] ){//current load < max load , you can download
			logger.info("c_now  "  + value[1]+ " < max " + value[0] + "   you can download ....");
			return true;
		}else{//current load >= max load, you can not download
			return false;
		}

	}
	
	public String getNodeAddress() throws SQLException{
    	
    	String choose_key= "null";
    	   	
    	
    	long load = 0;

    	
    	Map<String, String> map = getRedisMap();	
    	logger.info("map is " + map);
    	
    	// With no node table, clients are sent to the front URL.
    	if (map==null || map.isEmpty()){
    		return Global.front_url;
    	}    	
    	
    	for (String key : map.keySet()) {
    		System.out.println("key= "+ key + " and value= " + map.get(key));
    		
    		logger.info("begin process key " + key);
    		
    		Long []value = getLoad(key,map);  // value[0] : max load ,value[1] current load
    		
    		logger.info(key + " compare  max  " + value[0] + " vs  load " + value[1]);
    		
    		if (value[1] < value[0] ){//current load < max load , route it
    			logger.info("c_now  "  + value[1]+ " < max " + value[0] + "   setkey  .... "+key);
    		}else{//current load >= max load, continue
    			logger.info("c_now  "  + value[1]+ " >= max " + value[0] + "   continue ....");
    			continue;
    		}
    		
    		
    		/****************** pick the node with the lowest current load ******************/
    		  		
    		if (value[1]==0){
    			logger.info("return load 0 key "+ key );
    			choose_key = key;
    			break;
    		}    	
    		
    		
    		// The string null marks that no node has been chosen yet. With loads A 3/5, B 1/2 and
    		// C 2/2, C is skipped as full, A is taken first, then B wins with 1 < 3. Ties keep the
    		// node seen earlier in map iteration order.
    		if (choose_key.equals("null")){
    			choose_key = key;
    			load = value[1];
    			
    			continue;
    		}else{
    			if (value[1]<load){
    				logger.info("c_now " + value[1] + "  < c_last " + load + "  setkey " + key);
    				choose_key = key;
    				load = value[1];
    			}
    		}
    		

    	}
    	
    	logger.info("return node " + choose_key);
    	// When every node is at or over its maximum, the caller gets the string null instead of an
    	// address.
    	if (choose_key.equals("null")){
    		return "null";
    	}
    	
    	String addr = getAddress(choose_key,map);
    	
    	return addr;
	
	}
	
	public void addNodeDownloading(String servername){
		
		CacheService.getInstance().incr(servername + ".c_now");
		logger.info("incr " + servername + ":  " );
	}
	
	public void setNodeLoad(String servername,long load){
		
		// Replaces the current load with the reported value and counts each report in the node's
		// .count key.
		CacheService.getInstance().set(servername+".c_now",load+"");
		CacheService.getInstance().incr(servername+".count");
	}
}
