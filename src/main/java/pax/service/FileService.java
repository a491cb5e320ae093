/*
 * Serves files identified by a hex hash, first from a local disk cache under the web app's files
 * directory and otherwise from MongoDB GridFS. getFile reads the original file name from Redis
 * under the hash plus .fname and builds the disk path with getPath. When both the name and the
 * disk file exist, it returns the local file. Otherwise save fetches the file through
 * CacheService, records its name in Redis and copies its stream to disk. Files are spread over 100
 * subdirectories chosen from the hash's first eight bytes.
 */
package pax.service;

import com.mongodb.gridfs.GridFSDBFile;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jpos.iso.ISOUtil;

import redis.clients.jedis.Jedis;

import sand.actionhandler.system.ActionHandler;
import sand.depot.tool.system.ControllableException;

import tool.cache.RedisCache;

public class FileService {
	
	private FileService(){
		
	}
	
	private static FileService instance = new FileService();
	public static FileService getInstance(){
		return instance;
	}
	
	private static Logger logger = Logger
	.getLogger(FileService.class);
	
	/**
	 * Reads the first eight bytes big-endian into a long, so the array must hold at least eight
	 * bytes and the hash at least 16 hex characters.
	 */
	public static long bytes2long(byte[] b) { 
		   long temp = 0; 
		   long res = 0; 
		   for (int i = 0; i < 8; i++) { 
			    
		    res <<= 8; 
		    temp = b[i] & 0xff; 
		    res |= temp; 
		   } 
		   return res; 
		} 
	
	private String getPath(String sha2){

		byte []rkey = ISOUtil.hex2byte(sha2);
		
		long lkey = bytes2long(rkey);
		
		// Gives a bucket from 0 to 99: a long of -205 gives -205 % 100 = -5, and abs makes it 5,
		// so the file goes under files/5/.
		int i = Math.abs((int)(lkey % 100));
		
		String pathStr = ActionHandler._context.getRealPath("/") + "/files/" + i + "/";
	
		logger.info("path str is " + pathStr);		 	
	
		File f = new File(pathStr);
		
		// Creates the bucket directory on demand so the returned path has an existing parent.
		if (!f.exists()){
			logger.info("mkdir  " + pathStr);
			f.mkdirs();
		}		
		
		return pathStr + sha2;
	}
	
	private String getFileName(String sha2){
		Jedis jedis = RedisCache.getInstance()
		.getJedis();
	  try {
		  String fkey = sha2 + ".fname";
		  String filename = jedis.get(fkey);
		
		  return filename;
	  }finally{
		  jedis.close();
	  }
	}
	
	public MongoFile getFile(String key,String tname){

		MongoFile mf = new MongoFile();
		
		String filename = getFileName(key);
		String pathStr = getPath(key);		
		
		File newf = new File(pathStr);
		
		// A name in Redis without a disk file, or a disk file without a name, both fall through to
		// a MongoDB fetch.
		if (!StringUtils.isBlank(filename) && newf.exists()){
			logger.info("find file in " + pathStr);
			mf.filename = filename;
			mf.f = newf;
			
			return mf;
		}
		
		logger.info(pathStr + " file " + filename + " not exists, get from mongodb");
		
		
		return save(key,newf,tname);
		
	}
	
	/**
	 * Returns null when MongoDB has no file for this hash and key; the name is written to Redis
	 * before the copy, so it is recorded even if the copy fails, and the partial file is deleted.
	 */
	public MongoFile save(String sha2,File newf,String tname){
		
		MongoFile mf = new MongoFile();
		
		GridFSDBFile file = CacheService.getInstance().getMongoFile(sha2,tname);	
		
		logger.info("mongo file is " + file + "  " + sha2 + "  " + tname);
		
		if (file!=null){					
			
			Jedis jedis = RedisCache.getInstance()
			.getJedis();
		    try {
		    	String fkey = sha2 + ".fname";		    	
				jedis.set(fkey,file.getFilename());
		    }finally{
		    	jedis.close();
		    }
			mf.filename = file.getFilename();
			// A disk file whose length matches the GridFS length is taken as already copied and is
			// reused without rewriting.
			if (newf.exists() && newf.length()==file.getLength()){
				logger.info("file alread exists, exit ...");
				mf.f = newf;
				return mf;
			}
			
			try {				
				FileUtils.copyInputStreamToFile(file.getInputStream(), newf);		
				mf.f = newf;
				return mf;
			} catch (IOException e) {
				e.printStackTrace();
				logger.error("",e);
				throw new ControllableException("拷贝文件失败！！！");
			} finally {
				if (mf.f == null)
					newf.delete();
			}	
			
		}
		
		return null;		
	}

}
