/*
 * Validates incoming JSON command envelopes, unwraps RSA- and AES-protected payloads and session
 * keys, verifies MD5 content signatures, and computes hex digests of files, streams and byte
 * arrays. Command checks return an error code for some faults and throw OpenServiceException for
 * others, so callers must handle both. Key recovery runs in a fixed order: base64 decode, RSA
 * private-key decryption, a second base64 decode, then AES key construction. Digest helpers share
 * one path: the File overload opens a stream and hands it to the stream overload, which reads in
 * chunks and hex-encodes the digest with ISOUtil.
 */
package pax.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jpos.iso.ISOUtil;

import pax.model.RsaKey;
import pax.model.json.InCmd;

import sand.actionhandler.open.OpenError;
import sand.actionhandler.open.OpenServiceException;

import tool.md5.Md5Encrypt;

public final class CmdUtils {
	static Logger logger = Logger.getLogger(CmdUtils.class);
    /**
     * Allowed clock skew in milliseconds on either side of the server time when checkInCmd tests
     * utime, so 60000 gives a two-minute window; it is public and non-final, so changing it
     * affects every later check.
     */
    public static  int time_range=60000;

	/**
	 * 检查外来的json命令格式是否合法
	 * 
	 * @param inCmd
	 * @return 合法返回 0 ，否则返回错误码
	 */ 
	public static int checkInCmd(InCmd inCmd) {
		// A null command counts as valid and returns 0, so callers must reject null themselves
		// before reading its fields.
		if (inCmd == null) {
			return 0;
		}

		if (inCmd.getCmd() < 2001) {
			return Context.errcode_bad_cmd;
		}

		// Login and download commands with a blank field throw instead of returning a code, and
		// this runs before the random length check.
		if (inCmd.getCmd() == Context.cmd_login_in && StringUtils.isBlank(inCmd.getRandom())) {
			throw new OpenServiceException(OpenError.ERROR_RANDOM);
		}
		
		if (inCmd.getCmd() == Context.cmd_download_in && StringUtils.isBlank(inCmd.getCont())) {
			throw new OpenServiceException(OpenError.ERROR_BADJSON);
		}

		// A null random skips the length test, while any present value shorter than 128 characters
		// fails, for example a 127-character value returns errcode_bad_random.
		String random = inCmd.getRandom();

		if (random != null && random.length() < 128) {
			return Context.errcode_bad_random;
		}

		long utime = inCmd.getUtime();

		// A utime of 0 disables the freshness check; otherwise, with the default range, a utime
		// 61000 ms older than now returns errcode_bad_time.
		if (utime != 0 && (utime < System.currentTimeMillis() - time_range
				|| utime > System.currentTimeMillis() + time_range)) {
			return Context.errcode_bad_time;
		}

		return 0;
	}

	/**
	 * Returns the 32-byte SHA-256 digest of the whole array.
	 */
	public static byte[] sha2(byte[] data) {

		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (java.security.NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		md.update(data);

		return md.digest();

	}

	/**
	 * 使用 RSA 私钥解密字符串
	 * 
	 * @param input
	 *            待解密的字符串
	 * @param prikey
	 *            rsa 私玥
	 * @return
	 */
	public static String decrypt2Str(String input, PrivateKey prikey) {

		try {

			// The decrypted bytes are turned into text with the platform default charset, and any
			// failure is logged and reported as ERROR_DECRYPT.
			byte[] dest = RSA.privateDecrypt(prikey, input);

			return new String(dest);
		} catch (Exception e) {

			logger.error("---- RSA.PrivateDecrypt inCmd.sn error:", e);
			throw new OpenServiceException(OpenError.ERROR_DECRYPT);
		}

	}

	/**
	 * Throws ERROR_BADCMD when the command number differs from the one the caller expects, logging
	 * both values.
	 */
	public static void checkCmd(InCmd incmd, int cmd) {
		if (incmd.getCmd() != cmd) {
			logger.info(cmd + " vs " + incmd.getCmd());
			throw new OpenServiceException(OpenError.ERROR_BADCMD);
		}
	}

	/**
	 * Two layers: the data is RSA-decrypted with the private key to a string, which is then
	 * AES-decrypted with key; only failures in the AES step are caught and mapped to ERROR_DECRYPT
	 * here.
	 */
	public static String decryptRsaAes2Str(RsaKey rsakey, SecretKey key, String data) {
		String en_data = RSA.privateDecrypt2Str(rsakey.getPri(), data);

		try {
			String ret = AES.decrypt(en_data, key);
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			throw new OpenServiceException(OpenError.ERROR_DECRYPT);
		}

	}
	
	/**
	 * The random field is base64-decoded, RSA-decrypted with privateDecryptForRoot, read back as
	 * text and base64-decoded again, and those bytes become the AES key; any failure in the chain
	 * becomes ERROR_DECRYPT.
	 */
	public static SecretKey decryptRandom2Key4Root(String random, RsaKey rsakey){
		try {
			byte[] dest = RSA.privateDecryptForRoot(rsakey.getPri(),Base64.decodeBase64(random));

			logger.info("dest len "+dest.length);
			System.out.println("dest2 len "+dest.length);
			byte[] dest3=Base64.decodeBase64(new String(dest));
			logger.info("deskey is "+ dest3);

			return AES.bytes2Key(dest3);
		} catch (Exception e) {
			logger.error("---- RSA.PrivateDecrypt inCmd.random error:" + e.getMessage());
			throw new OpenServiceException(OpenError.ERROR_DECRYPT);
		}
	}

	/**
	 * Same chain as decryptRandom2Key4Root, except that the RSA step uses RSA.privateDecrypt.
	 */
	public static SecretKey decryptRandom2Key(String random, RsaKey rsakey) {

		try {
			byte[] dest = RSA.privateDecrypt(rsakey.getPri(),Base64.decodeBase64(random));

			logger.info("dest len "+dest.length);
			System.out.println("dest len "+dest.length);
			byte[] dest2=Base64.decodeBase64(new String(dest));
			logger.info("deskey is "+ dest);

			return AES.bytes2Key(dest2);
		} catch (Exception e) {
			logger.error("---- RSA.PrivateDecrypt inCmd.random error:" + e.getMessage());
			throw new OpenServiceException(OpenError.ERROR_DECRYPT);
		}

	}

	/**
	 * Never returns false: a null or mismatched sign throws ERROR_SIGN, and the comparison is an
	 * exact byte match of the UTF-8 forms, so letter case must agree.
	 */
	public static boolean checkSign(String content, String sign, String key) {

		String mysign = BuildMysign(content, key);

		logger.info("mysign is " + mysign);
		logger.info("sign is " + sign);
		if (sign != null && MessageDigest.isEqual(mysign.getBytes(StandardCharsets.UTF_8),
				sign.getBytes(StandardCharsets.UTF_8))) {
			return true;
		} else {
			logger.info("wrong sign , " + " content is " + content);
			throw new OpenServiceException(OpenError.ERROR_SIGN);
		}

	}

	public String calSign(String content, String key) {
		String signInfo = "";

		return signInfo;
	}

	/**
	 * The signature is the MD5 of content followed directly by key in UTF-8, so content "abc" and
	 * key "k" hash the string "abck".
	 */
	public static String BuildMysign(String content, String key) {

		String prestr = content + key;
		logger.info("prestr= " + content);
		String mysign = Md5Encrypt.md5(prestr, "UTF-8");
		return mysign;

	}
	
	/**
	 * Reads the whole file into memory in 1000-byte chunks and returns null if it cannot be opened
	 * or read.
	 */
	public static byte[] getBytes2(File file){
		byte[] buffer = null;
		try {
			FileInputStream fis = new FileInputStream(file);
			ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
			byte[] b = new byte[1000];
			int n;
			while ((n = fis.read(b)) != -1) {
				bos.write(b, 0, n);
			}
			fis.close();
			bos.close();
			buffer = bos.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			logger.error("", e);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error("", e);
		}
		return buffer;
	}
	
	/**
	 * Creates or truncates outputFile and writes all of b; returns null when writing or closing
	 * the buffered stream fails.
	 */
	public static File getFileFromBytes(byte[] b, String outputFile) {
		BufferedOutputStream stream = null;
		FileOutputStream fstream = null;
		File file = null;
		try {
			file = new File(outputFile);
			fstream = new FileOutputStream(file);
			stream = new BufferedOutputStream(fstream);
			stream.write(b);
		} catch (Exception e) {
			e.printStackTrace();
			file = null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					file = null;
				}
			}
			if (fstream != null) {
				try {
					fstream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return file;
	}
	
	/**
	 * Opens the file and passes the stream on; the stream overload closes it.
	 */
	public static String encode(File file, String algorithm){
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		return encode(in, algorithm);
	}

	/*
	 * Digest of the stream with the given algorithm, hex encoded; null on read error
	 */
	public static String encode(InputStream in, String algorithm) {
       long cur=System.currentTimeMillis();
		
		try {
			// Reads until read returns 0 or -1, and the finally block closes the stream even on
			// success, so callers cannot reuse it; an unknown algorithm gives null and
			// OutOfMemoryError is rethrown.
			MessageDigest messagedigest = MessageDigest.getInstance(algorithm);
			int len = 0;
			byte[] buffer = new byte[1024 * 1024];
			while ((len = in.read(buffer)) > 0) {
				logger.info("read buffer len "+len);
				messagedigest.update(buffer, 0, len);
			}
			
			// Two hex characters per digest byte, so SHA-256 yields 64 characters.
			String result=ISOUtil.hexString(messagedigest.digest());
			
			logger.info(" read buffer use  "+(System.currentTimeMillis()-cur)+"   "+result);
			// hex encode
			return result;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			return null;
		}finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Gives the same hex digest as the stream overload for the same bytes, without any I/O.
	 */
	public static String encode(byte[] filedata, String algorithm) {
		long cur=System.currentTimeMillis();
		
		
		try {
			MessageDigest messagedigest = MessageDigest.getInstance(algorithm);
			messagedigest.update(filedata, 0, filedata.length);
			
			String result=ISOUtil.hexString(messagedigest.digest());
			
			logger.info(" read buffer use  "+(System.currentTimeMillis()-cur)+"   "+result);
			// hex encode
			return result;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			throw e;
		} 
		
	}
	/**
	 * Returns an empty string rather than null for a null file or any failure, including an
	 * unknown algorithm name.
	 */
	public static String encode2(File file, String algorithm){

		try {
			if (file == null) {
				return "";
			} else {
				byte[] data = getBytes2(file);
				MessageDigest md = MessageDigest.getInstance(algorithm);
				byte[] digest = md.digest(data);
				logger.info(ISOUtil.hexString(digest));
				return ISOUtil.hexString(digest);
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("", e);
			return "";
		}
	}

	

	/**
	 * Thin wrappers fixing the algorithm name, so results and failure values follow the matching
	 * encode overload.
	 */
	public static String encodeSHA256(File file) {
		return encode(file, "SHA-256");
	}
	
	public static String encodeSHA256(InputStream inputStream) {
		return encode(inputStream, "SHA-256");
	}
	
	public static String encodeSHA256(byte[] filedata) {
		return encode(filedata, "SHA-256");
	}

	public static String encodeMD5(File file) {
		return encode(file, "MD5");
	}

	
	public static void main(String[] args) {
		String s = "{\"cmd\":0,\"cont\":{\"ophone\":\"13900001111\"},\"status\":-1,\"timeout\":0,\"token\":\"63f9cd0f-c28f-49b7-b897-e7f1f11b199a\",\"utime\":1192635840}SIGN_KEY_PLACEHOLDER";
		System.out.println(Md5Encrypt.md5(s, "UTF-8"));
		File f =new File("/Users/devuser/1.7z");
		System.out.println(encodeSHA256(f));
		f =new File("/Users/devuser/Downloads/EasyVue-1.0.1.7z");
		System.out.println(encodeSHA256(f));
		
	
		try{
			Base64.decodeBase64("ws2w1h+mU+eS1f8eX/4Qvg==");
		}catch(Exception e){
			
			e.printStackTrace();
		}

	}
}
