/*
 * Caches files stored in MongoDB GridFS in Redis, streams them to HTTP responses, and builds zip
 * archives from several stored files. It also wraps common Redis string, hash, list and
 * serialized-object commands. Every Redis call borrows a Jedis connection from RedisCache and
 * closes it in a finally block. A cached file lives under three binary keys made by hex-converting
 * the file key and the file key plus a fixed suffix. writeFile serves from Redis when all three
 * keys exist. Otherwise it loads the file into Redis first, or streams straight from GridFS when
 * the file is too large. Zip merges are hashed with SHA-256 and stored in GridFS under that hash.
 */
package pax.service;

import com.mongodb.gridfs.GridFSDBFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jpos.iso.ISOUtil;

import pax.util.CmdUtils;

import redis.clients.jedis.BinaryJedis;
import redis.clients.jedis.Jedis;

import sand.actionhandler.open.OpenError;
import sand.actionhandler.open.OpenServiceException;
import sand.depot.business.document.Thumbnail;
import sand.depot.tool.system.ErrorException;

import tool.cache.RedisCache;
import tool.dao.DBPool;
import tool.dao.mongodb.MongoDB;

public class CacheService {
/**
 * Chunk size for Redis reads and writes and for the buffer in getMongoFileRangeData: 1048576
 * bytes. It is public, static and not final, so changing it at runtime changes every later
 * transfer.
 */
public static int buffersize = 1024*1024*1;
/**
 * Buffer size, also 1048576 bytes, for copying GridFS streams in mergeFiles2 and writeMongoFile.
 */
public static int mongo_buffersize = 1024*1024*1;

/**
 * 268435456 bytes (256 MiB). putRedisFileAll refuses to cache files at or above this size.
 * putAndWriteRedisFile uses twice this value as its own threshold.
 */
public final static int redis_size_limit = 1024*1024*256;
/**
 * 172800 seconds (48 hours). putRedisFileAll applies it to the data, filename and size keys alike,
 * so the three expire together.
 */
public static int redis_file_expire_seconds = 48*60*60;
private Logger logger = Logger.getLogger(CacheService.class);

private CacheService() {
}


/**
 * Picks the MongoDB instance registered under tname in DBPool and looks the file up by key.
 * Callers treat a null result as a missing file.
 */
public GridFSDBFile getMongoFile(String key, String tname) {
	MongoDB mdb = DBPool.getMongoDB(tname);
	logger.info("get from mongodb " + key+"  "+tname);
	GridFSDBFile f = mdb.getFile(key);
	return f;
}

/**
 * Resolves every hash before creating the temp file, so a missing entry throws ErrorException
 * without touching disk. Once all are found, ZipUtils compresses them into a temp zip. The zip is
 * hashed, stored as sha2.zip under its hash, deleted locally, and the hash is returned.
 */
public String mergeFiles(List<String> sha2s, String type) throws IOException {
	List<GridFSDBFile> filelist = new ArrayList<GridFSDBFile>();
	for (String sha2 : sha2s) {
		GridFSDBFile gridFSDBFile = getMongoFile(sha2, type);
		if (gridFSDBFile == null)
			throw new ErrorException("sha2 " + sha2 + " is not exists in mongodb");
		filelist.add(gridFSDBFile);
	}
	// The random UUID prefix keeps concurrent merges from colliding on temp file names.
	String tmpfilename = UUID.randomUUID().toString();
	File f = File.createTempFile(tmpfilename, ".zip");
	ZipUtils.doCompress(filelist, f);
	MongoDB mdb = DBPool.getMongoDB(type);
	String sha2 = CmdUtils.encodeSHA256(f);
	// The archive is content-addressed, so an identical archive already in GridFS is not saved a
	// second time.
	if (mdb.getFile(sha2) == null)
		mdb.saveFile(f, sha2, sha2 + ".zip");
	f.delete();
	return sha2;
}

/**
 * Works like mergeFiles, but also passes the GridFS file for thesha2 to ZipUtils together with the
 * listed files. It returns a MongoFile carrying the hash, byte size and name of the zip.
 */
public MongoFile mergeFiles(String thesha2, List<String> sha2s, String type) throws IOException {
	List<GridFSDBFile> filelist = new ArrayList<GridFSDBFile>();
	for (String sha2 : sha2s) {
		GridFSDBFile gridFSDBFile = getMongoFile(sha2, type);
		if (gridFSDBFile == null)
			throw new ErrorException("sha2 " + sha2 + " is not exists in mongodb");
		filelist.add(gridFSDBFile);
	}
	GridFSDBFile gridFSDBFile = getMongoFile(thesha2, type);
	String tmpfilename = UUID.randomUUID().toString();
	File f = File.createTempFile(tmpfilename, ".zip");
	ZipUtils.doCompress(gridFSDBFile, filelist, f);
	MongoDB mdb = DBPool.getMongoDB(type);
	String sha2 = CmdUtils.encodeSHA256(f);
	MongoFile mongoFile = new MongoFile();
	mongoFile.sha2 = sha2;
	// Size and name are read from the temp file before it is deleted, while it still exists
	// locally.
	mongoFile.size = f.length();
	// This is the temp file's generated name, not the sha2.zip name it is stored under in GridFS.
	mongoFile.filename = f.getName();
	if (mdb.getFile(sha2) == null)
		mdb.saveFile(f, sha2, sha2 + ".zip");
	f.delete();
	return mongoFile;
}

/**
 * Builds the zip here instead of in ZipUtils. For each hash it takes the Redis copy when all three
 * cache keys exist, and otherwise copies from GridFS. A missing GridFS entry throws
 * ErrorException. The finished zip is hashed and stored in GridFS unless that hash is already
 * present.
 */
public String mergeFiles2(List<String> sha2s, String type) throws IOException {
	Jedis jedis = RedisCache.getInstance().getJedis();
	String tmpfilename = UUID.randomUUID().toString();
	// The suffix has no leading dot, so the temp name ends in "zip" rather than ".zip". This does
	// not affect the hash or the stored name.
	File f = File.createTempFile(tmpfilename, "zip");
	ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
	byte[] buffer = new byte[mongo_buffersize];
	try {
		for (String sha2 : sha2s) {
			if (isFileInRedis(sha2, jedis)) {
				// The filename key is the file key plus the four hex digits, then hex-converted;
				// the key must have an even number of hex digits for the conversion to line up.
				byte[] fkey = ISOUtil.hex2byte(sha2 + "2016");
				byte[] bfilename = jedis.get(fkey);
				String filename = new String(bfilename);
				// Opening a new zip entry closes the previous one, which is why this branch needs
				// no closeEntry.
				out.putNextEntry(new ZipEntry(filename));
				// Start 0 makes the copy read the whole cached file and check its SHA-256. A
				// mismatching entry is removed from Redis after its bytes are already in the zip.
				writeRedisFileToOutputStream(sha2, jedis, out,0);
			} else {
				GridFSDBFile file = getMongoFile(sha2, type);
				if (file == null)
					throw new ErrorException("sha2 " + sha2 + " is not exists in mongodb");
				System.out.println("file size is " + file.getLength());
				InputStream fis = file.getInputStream();
				out.putNextEntry(new ZipEntry(file.getFilename()));
				int len;
				while ((len = fis.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				out.closeEntry();
				fis.close();
			}
		}
	} finally {
		jedis.close();
		// The zip stream must be closed before hashing so that the central directory is written
		// and the file on disk is complete.
		out.close();
	}
	MongoDB mdb = DBPool.getMongoDB(type);
	String sha2 = CmdUtils.encodeSHA256(f);
	// An identical archive already stored means the temp file is discarded and the existing hash
	// reused.
	if (mdb.getFile(sha2) != null) {
		f.delete();
		return sha2;
	}
	if (mdb.getFile(sha2) == null)
		mdb.saveFile(f, sha2, sha2 + ".zip");

	f.delete();
	return sha2;
}

/**
 * Opens a fresh GridFS stream, skips to off, and does a single read into a buffersize array. The
 * returned array is buffersize long however many bytes the read produced, and that count is not
 * returned. An IOException is printed and the buffer is still returned.
 */
public byte[] getMongoFileRangeData(GridFSDBFile f,int off) {
	byte[] b = new byte[buffersize];
	if (f == null)
		return null;
	InputStream is = f.getInputStream();
	
	try {
		is.skip(off);
		is.read(b);
	} catch (IOException e1) {
		e1.printStackTrace();
	}
	return b;
}

/**
 * Loads a whole GridFS file into memory and into Redis with the 48-hour expiry. Throws
 * OpenServiceException ERROR_NOFILE when the file is absent. Returns false, writing nothing, when
 * the size is at or above redis_size_limit. Example: a 300 MiB file returns false, and writeFile
 * then streams it from GridFS.
 */
public boolean putRedisFileAll(String key,  String tname,BinaryJedis jedis) throws IOException {
	byte[] rkey = ISOUtil.hex2byte(key);
	byte[] fkey = ISOUtil.hex2byte(key + "2016");
	byte[] skey = ISOUtil.hex2byte(key + "2018");
	GridFSDBFile file = getMongoFile(key, tname);
	if (file == null) {
		throw new OpenServiceException(OpenError.ERROR_NOFILE);
	} 
	
	long size = file.getLength();
	if(size>=redis_size_limit)
		return false;
	jedis.setex(fkey,redis_file_expire_seconds, file.getFilename().getBytes());
	jedis.setex(skey,redis_file_expire_seconds, (size + "").getBytes());

	// The data key is written last, after filename and size. isFileInRedis needs all three keys,
	// so it turns true only once the data is in place.
	jedis.setex(rkey,redis_file_expire_seconds,getMongoFileData(file));
	logger.info("filename " + file.getFilename() + "  size " + size);
	return true;
}


/**
 * Copies the full GridFS file into a byte array presized to its length. A read failure becomes
 * OpenServiceException ERROR_SYSTEM. A null file yields null.
 */
public byte[] getMongoFileData(GridFSDBFile f) {
	if (f == null)
		return null;
	ByteArrayOutputStream bos  = new ByteArrayOutputStream((int)f.getLength());
	
	try {
		f.writeTo(bos);
	} catch (IOException e1) {
		e1.printStackTrace();
		throw new OpenServiceException(OpenError.ERROR_SYSTEM);
	}
	
	return bos.toByteArray();
}

/**
 * Like the wrappers below, this takes a pooled connection and returns it in finally, even when the
 * command throws.
 */
public void set(byte[] key, byte[] value) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		jedis.set(key, value);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

/**
 * Stores every map entry as a field of a Redis hash; getMap reads them all back.
 */
public void set(String key, Map<String,String> value){
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		jedis.hmset(key, value);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}
public Map<String,String> getMap(String key){
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		return jedis.hgetAll(key);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

/**
 * Sets the value and its time-to-live in seconds in one command.
 */
public void set(String key, String value, int expire) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		jedis.setex(key, expire, value);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

public void set(String key, String value) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		jedis.set(key, value);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}



public void del(String key) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		jedis.del(key);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

/**
 * Runs KEYS with "*", which scans and returns every key in the selected database.
 */
public Set<String> keys() {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		return jedis.keys("*");
	} finally {
		if (jedis != null)
			jedis.close();
	}
}
/**
 * Empties the whole selected database, including all cached file data, filename and size keys.
 */
public void flushDB() {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		 jedis.flushDB();
	} finally {
		if (jedis != null)
			jedis.close();
	}
}
public Long dbsize() {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		 return jedis.dbSize();
	} finally {
		if (jedis != null)
			jedis.close();
	}
}
public void expire(byte[] key, int seconds) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		jedis.expire(key, seconds);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

/**
 * Returns 1 when the key was created and 0 when it already existed and was left unchanged.
 */
public Long setnx(byte[] key, byte[] value) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		return jedis.setnx(key, value);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}


public Long setnx(String key, String value) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		return jedis.setnx(key, value);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

/**
 * A missing key is treated as 0, so the first call returns 1.
 */
public Long incr(String key) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		return jedis.incr(key);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

public byte[] get(byte[] key) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		return jedis.get(key);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

public boolean exists(String key) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		return jedis.exists(key);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}
/**
 * Redis reports -2 for a missing key and -1 for a key with no expiry.
 */
public long ttl(String key) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		return jedis.ttl(key);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

public String get(String key) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		return jedis.get(key);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

/**
 * Pushes on the left; brpop pops from the right, so the pair works as a first-in, first-out queue.
 * Failures are printed, not thrown.
 */
public void lpush(String key, String value) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		jedis.lpush(key, value);
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

/**
 * Blocks up to timeout seconds waiting for an element. Redis treats 0 as no limit. Any exception
 * is printed and yields null.
 */
public List<String> brpop(String key, int timeout) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		List<String> msgs = jedis.brpop(timeout, key);
		return msgs;
	} catch (Exception e) {
		e.printStackTrace();
		return null;
	} finally {
		if (jedis != null)
			jedis.close();
	}
}
/**
 * Range 0 to -1 covers the whole list. Errors yield null.
 */
public List<String> lrange(String key) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		List<String> msgs = jedis.lrange(key, 0, -1);
		return msgs;
	} catch (Exception e) {
		e.printStackTrace();
		return null;
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

/**
 * Uses the string's bytes as the key, matching the keys setObj and getObj build.
 */
public void expire(String key, int expiretime) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		jedis.expire(key.getBytes(), expiretime);
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

/**
 * Stores obj in Java serialized form with a time-to-live. A non-serializable object raises an
 * IOException, which is printed and leaves the key unset.
 */
public void setObj(String key, Object obj, int expiretime) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		byte[] byteArray = bos.toByteArray();
		oos.close();
		bos.close();
		jedis.setex(key.getBytes(), expiretime, byteArray);
	} catch (IOException e) {
		e.printStackTrace();
	} finally {
		if (jedis != null)
			jedis.close();
	}
}
public void setObj(String key, Object obj) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		byte[] byteArray = bos.toByteArray();
		oos.close();
		bos.close();
		jedis.set(key.getBytes(), byteArray);
	} catch (IOException e) {
		e.printStackTrace();
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

/**
 * Deserializes the value and resets its time-to-live on each successful read, so entries that keep
 * being read stay alive. A missing key or any failure to deserialize returns null after logging.
 */
public Object getObj(String key, int expiretime) {
	if (key == null)
		return null;
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		byte[] bs = jedis.get(key.getBytes());
		if (bs == null)
			return null;
		ByteArrayInputStream bis = new ByteArrayInputStream(bs);
		ObjectInputStream inputStream = new ObjectInputStream(bis);
		Object readObject = inputStream.readObject();
		inputStream.close();
		bis.close();
		jedis.expire(key.getBytes(), expiretime);
		return readObject;
	} catch (InvalidClassException e) {
		logger.error("", e);
		e.printStackTrace();
		return null;
	} catch (IOException e) {
		logger.error("", e);
		e.printStackTrace();
		return null;
	} catch (ClassNotFoundException e) {
		logger.error("", e);
		e.printStackTrace();
		return null;
	} finally {
		if (jedis != null)
			jedis.close();
	}

}
/**
 * Same as the overload above but leaves the key's time-to-live unchanged.
 */
public Object getObj(String key) {
	if (key == null)
		return null;
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		byte[] bs = jedis.get(key.getBytes());
		if (bs == null)
			return null;
		ByteArrayInputStream bis = new ByteArrayInputStream(bs);
		ObjectInputStream inputStream = new ObjectInputStream(bis);
		Object readObject = inputStream.readObject();
		inputStream.close();
		bis.close();
		return readObject;
	} catch (IOException e) {
		logger.error("", e);
		e.printStackTrace();
		return null;
	} catch (ClassNotFoundException e) {
		logger.error("", e);
		e.printStackTrace();
		return null;
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

/**
 * Deletes all three keys of a cached file so isFileInRedis reports it missing afterwards.
 */
public void removeFile(String key) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	byte[] rkey = ISOUtil.hex2byte(key);
	byte[] fkey = ISOUtil.hex2byte(key + "2016");
	byte[] skey = ISOUtil.hex2byte(key + "2018");
	
	try {
		jedis.del(rkey);
		jedis.del(fkey);
		jedis.del(skey);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

/**
 * Sets download headers from the cached filename and size, then copies the cached bytes from
 * write_start. The filename's UTF-8 bytes are re-read as ISO-8859-1 so they pass through the
 * header unchanged. For a resumed download with size 1000 and write_start 200, Content-Length is
 * 800 and Content-Range is "bytes 200-999/1000". At start 0 no Content-Length is set.
 */
private void writeRedisFile(String key, BinaryJedis jedis, HttpServletResponse response,int write_start) throws IOException {
	logger.info("rkey exists!!!!");
	byte[] fkey = ISOUtil.hex2byte(key + "2016");
	byte[] skey = ISOUtil.hex2byte(key + "2018");
	byte[] bfilename = jedis.get(fkey);
	byte[] bsize = jedis.get(skey);
	long size = 0;
	if (bsize != null)
		size = Long.parseLong(new String(bsize));

	if (bfilename != null) {
		String filename = new String(bfilename);
		if (Thumbnail.isPicture(filename)) {
			response.setContentType("image/jpg");
		} else {
			response.setContentType("application/octet-stream");
		}
		filename = new String(filename.getBytes("UTF-8"), "ISO8859-1");
		response.setCharacterEncoding("utf-8");
		response.setHeader("Content-Transfer-Encoding", "binary");
		response.addHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		logger.info("filename " + filename + "  size " + size);
	}
	long leftsize = size;
	if (write_start > 0) {
		leftsize = size - write_start;
		response.setHeader("Accept-Ranges", "bytes");
		response.setHeader("Content-Length", "" + leftsize);
		response.setHeader("Content-Range", "bytes " + write_start + "-" + (size - 1) + "/" + size);
	}
		
	
	writeRedisFileToOutputStream(key, jedis, response.getOutputStream(), write_start);
	
}


/**
 * Copies cached data in chunks of up to buffersize using GETRANGE, whose end index is inclusive,
 * hence the -1. Example: 2621440 bytes from start 0 reads 1048576, 1048576, then 524288, and stops
 * when cal_read_size returns 0. A missing size key counts as size 0, so nothing is written.
 */
private void writeRedisFileToOutputStream(String key, BinaryJedis jedis, OutputStream outputStream, int start) throws IOException {
	logger.info("rkey exists!!!!");
	byte[] rkey = ISOUtil.hex2byte(key);
	byte[] skey = ISOUtil.hex2byte(key + "2018");
	byte[] bsize = jedis.get(skey);
	long size = 0;
	if (bsize != null)
		size = Long.parseLong(new String(bsize));
	int readsize = 0;
	long leftsize = size;

	MessageDigest md = null;
	// Only a read from byte 0 covers the whole file, so only then is a digest computed.
	if(start==0){
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	readsize = cal_read_size(leftsize);
	while (readsize > 0) {
		
		logger.info("begin start " + start + "  readsize " + readsize);

		logger.info("write response " + readsize);
		byte[] tmp = jedis.getrange(rkey, start, start + readsize - 1);
		if(md!=null)
			md.update(tmp,0,tmp.length);
		outputStream.write(tmp);
		leftsize -= readsize;
		start += readsize;
		readsize = cal_read_size(leftsize);
		logger.info("end start " + start + "  readsize " + readsize);
	}
	
	// a whole-file read is checked against its sha256 key; a mismatching cache entry is dropped
	if(md!=null){
		String sha2 = ISOUtil.hexString(md.digest());
		logger.info("sha is "+sha2);
		logger.info("key is "+key);
		logger.info(key.equals(sha2));
		// Keys whose length differs from the 64-character digest are never checked. The comparison
		// is case-sensitive.
		if(key.length()==sha2.length()&&!key.equals(sha2)){
			logger.info("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~error~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~ file in redis is not right ,remove it !!!!!!!!!!!!!!");
			CacheService.getInstance().removeFile(key);
		}
		
	}
	
	
}

/**
 * Sends the whole GridFS file from its first byte through writeTo, after setting the same
 * content-type and attachment headers as writeRedisFile.
 */
private void writeMongoFile1(String key,  String tname,HttpServletResponse response, int write_start) throws IOException {
	logger.info("rkey not  exists!!!!  " + key);
	GridFSDBFile file = getMongoFile(key, tname);
	if (file == null) {
		throw new OpenServiceException(OpenError.ERROR_NOFILE);
	} 
	
	long size = file.getLength();
	
	logger.info("filename " + file.getFilename() + "  size " + size);
	String filename = new String(file.getFilename());
	if (filename != null) {
		if (Thumbnail.isPicture(filename)) {
			response.setContentType("image/jpg");
		} else {
			response.setContentType("application/octet-stream");
		}
		filename = new String(filename.getBytes("UTF-8"), "ISO8859-1");
		response.setCharacterEncoding("utf-8");
		response.setHeader("Content-Transfer-Encoding", "binary");
		response.addHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		logger.info("filename " + filename + "  size " + size);
	}
	
	
	file.writeTo(response.getOutputStream());
	
}

/**
 * Streams a file straight from GridFS, used when it is too large for Redis. A positive write_start
 * sets the range headers and skips that many bytes. Start 0 computes a SHA-256 that is only
 * logged.
 */
private void writeMongoFile(String key,  String tname,HttpServletResponse response, int write_start) throws IOException {
	logger.info("rkey not  exists!!!!  " + key);
	GridFSDBFile file = getMongoFile(key, tname);
	if (file == null) {
		throw new OpenServiceException(OpenError.ERROR_NOFILE);
	} 
	
	byte[] buffer = new byte[mongo_buffersize];
	
	long size = file.getLength();

	MessageDigest md = null;
	 if (write_start > 0) {
		long leftsize = size - write_start;
		response.setHeader("Accept-Ranges", "bytes");
		response.setHeader("Content-Length", "" + leftsize);
		response.setHeader("Content-Range", "bytes " + write_start + "-" + (size - 1) + "/" + size);
	} else if(write_start==0){
		
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}
	
	
	logger.info("filename " + file.getFilename() + "  size " + size);
	String filename = new String(file.getFilename());
	if (filename != null) {
		if (Thumbnail.isPicture(filename)) {
			response.setContentType("image/jpg");
		} else {
			response.setContentType("application/octet-stream");
		}
		filename = new String(filename.getBytes("UTF-8"), "ISO8859-1");
		response.setCharacterEncoding("utf-8");
		response.setHeader("Content-Transfer-Encoding", "binary");
		response.addHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		logger.info("filename " + filename + "  size " + size);
	}
	
	InputStream is = file.getInputStream();
	ServletOutputStream out = response.getOutputStream();
	int index = 0;

	int  offset = 0;
	is.skip(write_start);
	// The loop ends only when read returns -1. A read of 0 bytes keeps looping.
	while (offset>=0) {
		
		offset =  is.read(buffer);
		
		if(offset>=0){
		out.write(buffer,0,offset);
		if(md!=null)
			md.update(buffer,0,offset);
		index+=offset;
		}
		logger.info("index is "+index);
	}
	if(md!=null){
		String sha2 = ISOUtil.hexString(md.digest());
		logger.info("sha is "+sha2);
		logger.info("key is "+key);
		logger.info(key.equals(sha2));
		
	}

	is.close();
	
}

/**
 * Streams a GridFS file to the response while copying it into Redis chunk by chunk, without
 * expiry. Files of 512 MiB or more (twice the limit) are streamed without caching. Each stored
 * chunk lands at start, which advances by bytes actually read.
 */
private void putAndWriteRedisFile(String key,  String tname,HttpServletResponse response, BinaryJedis jedis, int write_start) throws IOException {
	boolean oversize = false;
	logger.info("rkey not  exists!!!!  " + key);
	byte[] rkey = ISOUtil.hex2byte(key);
	byte[] fkey = ISOUtil.hex2byte(key + "2016");
	byte[] skey = ISOUtil.hex2byte(key + "2018");
	GridFSDBFile file = getMongoFile(key, tname);
	if (file == null) {
		throw new OpenServiceException(OpenError.ERROR_NOFILE);
	} 
	
	byte[] buffer = new byte[buffersize];
	
	long size = file.getLength();
	if(size>=redis_size_limit*2)
		oversize = true;
	
	if(!oversize){
		jedis.set(fkey, file.getFilename().getBytes());
		jedis.set(skey, (size + "").getBytes());
	}
	
	
	logger.info("filename " + file.getFilename() + "  size " + size);
	String filename = new String(file.getFilename());
	if (filename != null) {
		if (Thumbnail.isPicture(filename)) {
			response.setContentType("image/jpg");
		} else {
			response.setContentType("application/octet-stream");
		}
		filename = new String(filename.getBytes("UTF-8"), "ISO8859-1");
		response.setCharacterEncoding("utf-8");
		response.setHeader("Content-Transfer-Encoding", "binary");
		response.addHeader("Content-Disposition", "attachment; filename=\"" + filename + "\"");
		logger.info("filename " + filename + "  size " + size);
	}
	
	
	int readsize = 0;
	long leftsize = size;
	int start = 0;
	
	readsize = cal_read_size(leftsize);
	InputStream is = file.getInputStream();
	ServletOutputStream out = response.getOutputStream();
	while (readsize > 0) {
		// For the last partial chunk, a buffer of exactly readsize lets a full read leave no stale
		// bytes behind.
		if(readsize!=buffersize)
			buffer = new byte[readsize];
		int offset =  is.read(buffer);
		logger.info("read size " + buffer.length + "  offset " + offset +" start "+ start);
		
		// On a short read, only the bytes received are copied out. Example: readsize 1048576 but
		// 600000 read stores 600000 bytes at start, and the next readsize is computed from the
		// remaining count.
		if(offset!=readsize){
		byte[] buffer2 = new byte[offset];
		System.arraycopy( buffer,0,buffer2, 0, offset);
		// A chunk that lies wholly before write_start is not sent; its length is subtracted from
		// write_start instead.
		if(offset<=write_start){
			write_start-=offset;
		}else{
			out.write(buffer2, write_start, offset-write_start);
		}
		if(!oversize){
			jedis.setrange(rkey, start, buffer2);
		}
		}else{
			if(offset<=write_start){
				write_start-=offset;
			}else{
				out.write(buffer,write_start,offset-write_start);
			}
			if(!oversize){
				jedis.setrange(rkey, start, buffer);
			}
		}
		System.out.println("write size "+buffer.length);
		leftsize -= offset;
		start += offset;
		readsize = cal_read_size(leftsize);
		System.out.println("leftsize  "+leftsize);

	}
	
}

/**
 * Copies a GridFS file into Redis in buffersize steps, without expiry. Each step reopens the
 * GridFS stream through getMongoFileRangeData and skips to the current offset. The filename and
 * size keys are set before any data.
 */
private void putRedisFileAll2(String key,  String tname,BinaryJedis jedis) throws IOException {
	logger.info("rkey not  exists!!!!  ---" + key+"---");
	byte[] rkey = ISOUtil.hex2byte(key);
	byte[] fkey = ISOUtil.hex2byte(key + "2016");
	byte[] skey = ISOUtil.hex2byte(key + "2018");
	GridFSDBFile file = getMongoFile(key, tname);
	if (file == null) {
		throw new OpenServiceException(OpenError.ERROR_NOFILE);
	} 
	
	long size = file.getLength();
	
		jedis.set(fkey, file.getFilename().getBytes());
		jedis.set(skey, (size + "").getBytes());
	
	
	int readsize = 0;
	long leftsize = size;
	int start = 0;
	if (start > 0) {
		leftsize = size - start;
	}
	readsize = cal_read_size(leftsize);
	while (readsize > 0) {
		
		logger.info("begin start " + start + "  readsize " + readsize);

		logger.info("write to redis " + readsize);
		jedis.setrange(rkey, start, getMongoFileRangeData(file, start));
		leftsize -= readsize;
		start += readsize;
		readsize = cal_read_size(leftsize);
		logger.info("end start " + start + "  readsize " + readsize);
	}
	logger.info("filename " + file.getFilename() + "  size " + size);
}

/**
 * Returns true only when the data, filename and size keys all exist. Three EXISTS calls are made,
 * and a partially removed entry counts as absent.
 */
private boolean isFileInRedis(String key,Jedis jedis) {
	
	// file data, filename ("2016") and size ("2018") are kept under separate keys
	byte[] rkey = ISOUtil.hex2byte(key);
	byte[] fkey = ISOUtil.hex2byte(key + "2016");
	byte[] skey = ISOUtil.hex2byte(key + "2018");

	if (jedis.exists(rkey) && jedis.exists(fkey) && jedis.exists(skey))
		return true;
	else
		return false;
	
}
/**
 * Entry point for downloads. The order is: serve from Redis; else cache the whole file with
 * putRedisFileAll and serve from Redis; else stream from GridFS when it is too large. The output
 * stream is closed after writing. OpenServiceException is rethrown with its own error code, and
 * any other failure is logged and turned into ERROR_SYSTEM.
 */
public void writeFile(String key, String tname, HttpServletResponse response,int start){
	
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		
		if(start>0)
			logger.info("is duandianxuchuan   , start is "+start);
		
		if (isFileInRedis(key, jedis)) {
			writeRedisFile(key, jedis, response,start);
		} else {

			//先存入redis存再写入输出
			if(putRedisFileAll(key, tname, jedis))
				writeRedisFile(key, jedis, response,start);
			else
				//输出到输出流
				writeMongoFile(key, tname, response,start);
		}
		
		logger.info("end write file ");
		response.getOutputStream().close();
	
	} catch (OpenServiceException oe) {
		throw oe;
	} catch (Exception e) {
		logger.error("", e);
		throw new OpenServiceException(OpenError.ERROR_SYSTEM);
	}finally {
		if (jedis != null)
			jedis.close();
	}
}

/**
 * Returns the smaller of leftsize and mongo_buffersize. Examples: 300 gives 300, and 5000000 gives
 * 1048576. A result of 0 or less ends the callers' loops.
 */
public static int cal_mongo_read_size(long leftsize) {
	if(leftsize<mongo_buffersize)
		return (int) leftsize;
	else 
		return mongo_buffersize;
}

/**
 * Same rule with buffersize. Example: 2621440 left gives 1048576; 524288 left gives 524288; 0 left
 * stops the loop.
 */
public static int cal_read_size(long leftsize) {
	if(leftsize<buffersize)
		return (int) leftsize;
	else 
		return buffersize;
}


/**
 * Uses a different key layout: data under the hex-converted key and the filename under the plain
 * string key plus ".fname", with no size key and no expiry. isFileInRedis therefore does not see
 * entries written here. Returns null when the file is in neither store.
 */
public MongoFile getFile_nouse(String key,  String tname) {
	MongoFile mf = new MongoFile();

	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		byte[] rkey = ISOUtil.hex2byte(key);
		String fkey = key + ".fname";
		byte[] filedata = jedis.get(rkey);
		String filename = jedis.get(fkey);
		if (filedata != null && !StringUtils.isBlank(filename)) {
			logger.info("get from redis, size " + filedata.length + "  " + filename);
			mf.data = filedata;
			mf.filename = filename;

		} else {
			GridFSDBFile file = getMongoFile(key,  tname);
			filedata = getMongoFileData(file);
			

			if (filedata == null) {
				logger.info(tname + " key " + key + "  file not exists  ");
				return null;
			}
			mf.data = filedata;
			mf.filename = file.getFilename();
			logger.info("put to redis size " + file.getChunkSize() + " and filename is " + file.getFilename());
			jedis.set(rkey, filedata);
			jedis.set(fkey, file.getFilename());
		}
		return mf;
	} finally {
		if (jedis != null)
			jedis.close();
	}

}

public void del(byte[] id) {
	Jedis jedis = RedisCache.getInstance().getJedis();
	try {
		jedis.del(id);
	} finally {
		if (jedis != null)
			jedis.close();
	}
}

/**
 * Created eagerly at class load. With the private constructor, getInstance hands every caller this
 * one object, and its logger is shared.
 */
private static CacheService instance = new CacheService();

public static CacheService getInstance() {
	return instance;
}
}
