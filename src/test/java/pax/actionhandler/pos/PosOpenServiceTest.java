package pax.actionhandler.pos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.jpos.iso.ISOUtil;
import org.springframework.mock.web.MockHttpServletResponse;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import pax.model.json.InCmd;
import pax.service.CacheService;
import pax.service.pos.DispatchService;
import pax.util.AES;
import pax.util.BytesEncrypt;
import pax.util.CmdUtils;
import pax.util.JsonUtils;
import pax.util.RSA;
import sand.actionhandler.system.ActionHandler;
import sand.basic.Global;
import sand.depot.servlet.system.AppHarness;
import tool.dao.DBPool;
import tool.dao.QueryFactory;
import stub.platform.PlatformStub;

/**
 * The POS terminal service as a terminal uses it: a small terminal client builds each InCmd, wraps its AES key with
 * the server's RSA key, signs every call with its signSecret and decrypts the answers; the platform stand-in holds the
 * registered terminals PAX0001 (own key pair) and PAX0002 (the default client key).
 */
public class PosOpenServiceTest {

	/**
	 * The stub loads this file, and the test reads its keys from the same file.
	 */
	static final String DATA = "stubs/stub/platform/platform.properties";

	static Properties platform = new Properties();

	static PlatformStub stub;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the stub take a free port. platform_url is set before AppHarness.start so
		// the app reads this address.
		stub = PlatformStub.start(0, DATA);
		System.setProperty("platform_url", "http://127.0.0.1:" + stub.port());
		AppHarness.start();
		try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get(DATA)), StandardCharsets.UTF_8)) {
			platform.load(r);
		}
	}

	@AfterClass
	public static void stop() {
		stub.stop();
		// Cleared so that later classes do not call the stopped stub.
		System.clearProperty("platform_url");
	}

	/** The terminal side of the protocol. */
	static class Terminal {
		final String sn;

		/**
		 * Each terminal gets a fresh 128-bit key. Tests replace it when a step needs a new one.
		 */
		SecretKey aes = AES.initKey(128);

		PrivateKey clientPri;

		/**
		 * Both stay null until a sign-in answers 0000. While token is null, send leaves the call
		 * unsigned.
		 */
		String token, secret;

		Terminal(String sn) throws Exception {
			this.sn = sn;
		}

		static String rsa(PublicKey pub, byte[] data) {
			return Base64.encodeBase64String(RSA.PublicEncrypt(pub, data));
		}

		/** random: the AES key's Base64 text, RSA-wrapped with the given server key */
		String random(PublicKey pub) {
			return rsa(pub, AES.key2Str(aes).getBytes());
		}

		/** a reply field wrapped as RSA(Base64 text of AES(value)) */
		String unwrap(String field) {
			return AES.decrypt(new String(RSA.privateDecrypt(clientPri, field)), aes);
		}

		InCmd cmd(int c) {
			InCmd in = new InCmd();
			in.setCmd(c);
			in.setUtime(System.currentTimeMillis());
			return in;
		}

		MockHttpServletResponse send(String method, InCmd in) throws Exception {
			if (token != null) {
				in.setToken(token);
				// The old sign is cleared before the sign is built, so the sign never covers
				// itself.
				in.setSign(null);
				in.setSign(CmdUtils.BuildMysign(in.toString(), secret));
			}
			return AppHarness.call("pos.PosOpenService." + method, null, "incmd", in.toString());
		}

		Map<String, Object> call(String method, InCmd in) throws Exception {
			return json(send(method, in));
		}

		/** signIn or signIn_mk with the server key from the settings */
		Map<String, Object> signIn(String method) throws Exception {
			PublicKey server = RSA.Str2PublicKey(Global.server_pub_key);
			InCmd in = cmd(2101);
			// Here the sn is RSA-encrypted as plain bytes. shakehand and hand AES-encrypt it
			// first.
			in.setSn(rsa(server, sn.getBytes()));
			in.setRandom(random(server));
			in.setVersion("1.0");
			// The terminal offers versions 1 and 2. shakehandThenSignInMultiKey expects 2 to be
			// chosen.
			in.setProtocolVersion("1,2");
			Map<String, Object> r = call(method, in);
			// token and signSecret are read only on 0000. Both arrive as RSA(Base64 AES text).
			if ("0000".equals(r.get("respcode"))) {
				token = unwrap((String) r.get("token"));
				secret = unwrap((String) r.get("signSecret"));
			}
			return r;
		}
	}

	static PrivateKey key(String base64) {
		return RSA.Str2PrivateKey(base64);
	}

	static PublicKey rootPub() {
		return RSA.Str2PublicKey(platform.getProperty("root_server_pub_key"));
	}

	/** A signed-in terminal PAX0001 with its own key pair. */
	static Terminal signedIn() throws Exception {
		Terminal t = new Terminal("PAX0001");
		t.clientPri = key(platform.getProperty("terminal.PAX0001.client_pri_key"));
		assertEquals("0000", t.signIn("signIn_mk").get("respcode"));
		return t;
	}

	static Map<String, Object> json(MockHttpServletResponse res) throws Exception {
		return JsonUtils.mapper.readValue(res.getContentAsString(), Map.class);
	}

	/** shakehand gives the terminal its private key; signIn_mk with it gives a token that signs later calls. */
	@Test
	public void shakehandThenSignInMultiKey() throws Exception {
		Terminal t = new Terminal("PAX0001");
		InCmd in = t.cmd(2101);
		in.setRandom(t.random(rootPub()));
		// The sn is AES-encrypted with the terminal key, then RSA-wrapped with the root key, not
		// the server key.
		in.setSn(Terminal.rsa(rootPub(), AES.encrypt("PAX0001".getBytes(), t.aes)));
		Map<String, Object> r = t.call("shakehand", in);
		assertEquals(r.toString(), "0000", r.get("respcode"));
		Map<String, Object> cont = JsonUtils.mapper.readValue((String) r.get("cont"), Map.class);
		assertEquals(Global.server_pub_key, AES.decrypt((String) cont.get("server_pub_key"), t.aes));
		t.clientPri = key(AES.decrypt((String) cont.get("client_pri_key"), t.aes));
		// A new AES key, so signIn_mk does not depend on the key used for shakehand.
		t.aes = AES.initKey(128);

		r = t.signIn("signIn_mk");
		assertEquals(r.toString(), "0000", r.get("respcode"));
		assertEquals(1101, r.get("cmd"));
		assertEquals("1", r.get("initstatus"));
		assertEquals("2", r.get("protocolVersion"));
		assertNotNull(CacheService.getInstance().getObj(t.token));
		assertEquals("0000", t.call("loadNotice", withCont(t.cmd(2307), "{\"a\":\"1\"}")).get("respcode"));
	}

	/** hand: the same provisioning with raw RSA blocks whose first byte is the payload length. */
	@Test
	public void handWithRawRsaBlocks() throws Exception {
		Terminal t = new Terminal("PAX0002");
		InCmd in = t.cmd(2101);
		in.setRandom(block(AES.key2Str(t.aes).getBytes()));
		in.setSn(block(AES.encrypt("PAX0002".getBytes(), t.aes)));
		Map<String, Object> r = t.call("hand", in);
		assertEquals(r.toString(), "0000", r.get("respcode"));
		Map<String, Object> cont = JsonUtils.mapper.readValue((String) r.get("cont"), Map.class);
		assertEquals(platform.getProperty("client_pri_key_default"), AES.decrypt((String) cont.get("client_pri_key"), t.aes));
		in.setSn(block(AES.encrypt("NOSUCH".getBytes(), t.aes)));
		// An sn the platform does not know gives 0003.
		assertEquals("0003", t.call("hand", in).get("respcode"));
	}

	static String block(byte[] payload) {
		// 128 bytes: byte 0 holds the payload length, the payload starts at byte 1, and the rest
		// stays zero. A 24-character key text gives b[0] = 24. A payload over 127 bytes does not
		// fit.
		byte[] b = new byte[128];
		b[0] = (byte) payload.length;
		System.arraycopy(payload, 0, b, 1, payload.length);
		return Base64.encodeBase64String(RSA.PublicEncryptForRoot(rootPub(), b));
	}

	/** signIn and checkIn wrap their answers with the default client key (client_pub_key_default). */
	@Test
	public void signInAndCheckInWithDefaultKey() throws Exception {
		Terminal t = new Terminal("PAX0002");
		t.clientPri = key(platform.getProperty("client_pri_key_default"));
		Map<String, Object> r = t.signIn("signIn");
		assertEquals(r.toString(), "0000", r.get("respcode"));
		assertEquals("0", r.get("initstatus"));
		assertEquals("0000", t.call("loadNotice", withCont(t.cmd(2307), "{}")).get("respcode"));

		Terminal c = new Terminal("FFFFFFFFFF");
		c.clientPri = t.clientPri;
		// checkIn accepts this sn with the default key. PAX0002 gets 8000 from checkIn below.
		assertEquals("0000", c.signIn("checkIn").get("respcode"));
		assertEquals("0000", c.call("loadNotice", withCont(c.cmd(2307), "{}")).get("respcode"));
		assertEquals("8000", new Terminal("PAX0002").signIn("checkIn").get("respcode"));
	}

	/** init_rsa answers the platform's strategy for the terminal, AES-encrypted with the key in random. */
	@Test
	public void initRsaReturnsStrategy() throws Exception {
		Terminal t = signedIn();
		PublicKey server = RSA.Str2PublicKey(Global.server_pub_key);
		InCmd in = t.cmd(2101);
		// init_rsa expects the sn passed through BytesEncrypt.encode before RSA.
		in.setSn(Terminal.rsa(server, BytesEncrypt.encode("PAX0001".getBytes())));
		in.setRandom(t.random(server));
		Map<String, Object> r = t.call("init_rsa", in);
		assertEquals(r.toString(), "0000", r.get("respcode"));
		String strategy = AES.decrypt((String) r.get("cont"), t.aes);
		assertTrue(strategy, strategy.contains("\"terminal_sn\":\"PAX0001\"") && strategy.contains("\"heartbeat\":\"300\""));
	}

	/** renewToken: a new token, wrapped as RSA(AES bytes), that signs the next call. */
	@Test
	public void renewTokenAndSignOut() throws Exception {
		Terminal t = signedIn();
		Map<String, Object> r = t.call("renewToken", t.cmd(2102));
		assertEquals(1102, r.get("cmd"));
		// Unlike the sign-in fields, this token decrypts to raw AES bytes. They are Base64-encoded
		// again for AES.decrypt. The signSecret does not change.
		String inner = Base64.encodeBase64String(RSA.privateDecrypt(t.clientPri, (String) r.get("token")));
		t.token = AES.decrypt(inner, t.aes);
		assertTrue(CacheService.getInstance().ttl(t.token) > 0);
		assertEquals("0000", t.call("loadNotice", withCont(t.cmd(2307), "{}")).get("respcode"));

		// signOut's answer is not checked. The 8003 after it shows the token was dropped.
		t.send("signOut", t.cmd(2307));
		assertEquals("8003", t.call("loadNotice", withCont(t.cmd(2307), "{}")).get("respcode"));
	}

	/** The checks every later call rests on: token, sign, cmd. */
	@Test
	public void badTokenSignOrCommandIsRefused() throws Exception {
		Terminal t = signedIn();
		String token = t.token;
		t.token = "no-such-token";
		// 8003 for an unknown token, 0012 for a wrong sign, and 0005 for a cmd that does not fit
		// the method.
		assertEquals("8003", t.call("loadNotice", withCont(t.cmd(2307), "{}")).get("respcode"));
		t.token = token;
		String secret = t.secret;
		t.secret = "wrong";
		assertEquals("0012", t.call("loadNotice", withCont(t.cmd(2307), "{}")).get("respcode"));
		t.secret = secret;
		assertEquals("0005", t.call("renewToken", t.cmd(2101)).get("respcode"));
		assertEquals("0005", t.call("download", t.cmd(2101)).get("respcode"));
	}

	/** 50 failed sign-ins of one sn black-list it for 300 s, even once it is registered. */
	@Test
	public void blackListAfterFailedSignIns() throws Exception {
		// A new sn on each run, kept to at most 8 digits after the prefix.
		String sn = "BL" + System.nanoTime() % 100000000;
		Map<String, Object> r = null;
		for (int i = 0; i < 50; i++) {
			// The mark is absent before each attempt, so only the 50th failure sets it.
			assertEquals(null, CacheService.getInstance().get(sn + ".blackcode"));
			r = new Terminal(sn).signIn("signIn");
			assertEquals("0003", r.get("respcode"));
		}
		assertEquals("0003", CacheService.getInstance().get(sn + ".blackcode"));
		assertTrue(CacheService.getInstance().ttl(sn + ".blackcode") <= 300);
		Terminal t = new Terminal(sn);
		Terminal p = signedIn();
		// Registering the sn does not lift the block: signIn still answers 0003.
		assertEquals("0000", p.call("reg", withCont(p.cmd(2101), AES.encrypt("{\"term_sn\":\"" + sn + "\"}", p.aes))).get("respcode"));
		assertEquals("0003", t.signIn("signIn").get("respcode"));
	}

	/** reg hands the AES-decrypted cont to the platform: the new terminal can then sign in; a second reg is a duplicate. */
	@Test
	public void regThenSignIn() throws Exception {
		Terminal p = signedIn();
		String sn = "REG" + System.nanoTime() % 100000000;
		// cont is AES-encrypted with the registering terminal's key.
		String cont = AES.encrypt("{\"term_sn\":\"" + sn + "\",\"device_id\":\"D1\"}", p.aes);
		assertEquals("0000", p.call("reg", withCont(p.cmd(2101), cont)).get("respcode"));
		assertEquals("0024", p.call("reg", withCont(p.cmd(2101), cont)).get("respcode"));
		Terminal t = new Terminal(sn);
		t.clientPri = key(platform.getProperty("client_pri_key_default"));
		assertEquals("0000", t.signIn("signIn").get("respcode"));
	}

	/** download_success reports the plain-JSON cont with the terminal's sn to the platform. */
	@Test
	public void downloadSuccessReported() throws Exception {
		Terminal t = signedIn();
		Map<String, Object> r = t.call("download_success", withCont(t.cmd(2307), "{\"sha2\":\"AB\",\"version\":\"1.8.3\"}"));
		assertEquals(r.toString(), "0000", r.get("respcode"));
		// The last report is the latest one.
		Map<String, String> last = stub.reports.get(stub.reports.size() - 1);
		assertEquals("PAX0001", last.get("terminal_sn"));
		assertEquals("1.8.3", last.get("version"));
	}

	/** req_download picks the downloader row's node by its load in Redis; a full node answers busy. */
	@Test
	public void reqDownloadRoutesByLoad() throws Exception {
		Terminal t = signedIn();
		// dog.c_now is node dog's load. With no value the node is free. Setting 100, equal to
		// c_max in the downloader row, makes it full.
		CacheService.getInstance().del("dog.c_now");
		Map<String, Object> r = t.call("req_download", t.cmd(2306));
		assertEquals(r.toString(), "0000", r.get("respcode"));
		assertEquals("http://127.0.0.1:8081", AES.decrypt((String) r.get("ip"), t.aes));
		CacheService.getInstance().set("dog.c_now", "100");
		try {
			r = t.call("req_download", t.cmd(2306));
			assertEquals("0020", r.get("respcode"));
			// String.valueOf covers wait_seconds arriving as a number or as a string.
			assertEquals("300", String.valueOf(r.get("wait_seconds")));
		} finally {
			CacheService.getInstance().del("dog.c_now");
		}
	}

	/** A multipart POST as a terminal sends it: reqType and incmd as form fields, then the file. */
	static MockHttpServletResponse upload(Terminal t, String method, String filename, byte[] data) throws Exception {
		InCmd in = t.cmd(2101);
		in.setToken(t.token);
		in.setSign(CmdUtils.BuildMysign(in.toString(), t.secret));
		return AppHarness.serve(AppHarness.multipart("/GeneralHandleSvt", null, "file", filename, data, "reqType",
				"pos.PosOpenService." + method, "incmd", in.toString()));
	}

	/** 2302 with cont = AES({sha2, range, filename}) */
	static MockHttpServletResponse download(Terminal t, String method, String sha2, int range) throws Exception {
		// range is a byte offset. 4000 on 5000 bytes gives the last 1000.
		return t.send(method, withCont(t.cmd(2302), AES.encrypt("{\"sha2\":\"" + sha2 + "\",\"range\":" + range + ",\"filename\":\"fw.bin\"}", t.aes)));
	}

	/** uploadFile stores into GridFS paxfile; download serves it through the Redis cache, whole and from a range. */
	@Test
	public void uploadFileThenDownloadWholeAndByRange() throws Exception {
		Terminal t = signedIn();
		byte[] data = new byte[5000];
		new java.util.Random(1).nextBytes(data);
		Map<String, Object> r = json(upload(t, "uploadFile", "fw.bin", data));
		assertEquals(r.toString(), "0000", r.get("respcode"));
		String sha2 = (String) r.get("sha2s");
		assertEquals(CmdUtils.encodeSHA256(data), sha2);

		MockHttpServletResponse res = download(t, "download", sha2, 0);
		assertArrayEquals(data, res.getContentAsByteArray());
		// The Redis key is the raw bytes of the hex sha2.
		assertTrue(CacheService.getInstance().get(ISOUtil.hex2byte(sha2)) != null);
		// The load counter is back at "0" once the download ends.
		assertEquals("0", CacheService.getInstance().get(ActionHandler.SERVERNAME + ".c_now"));
		res = download(t, "download", sha2, 4000);
		assertArrayEquals(Arrays.copyOfRange(data, 4000, 5000), res.getContentAsByteArray());
		// Changing the first two hex digits gives an id not stored: 0014.
		assertEquals("0014", json(download(t, "download2", "00" + sha2.substring(2), 0)).get("respcode"));
	}

	/** download2 serves the same file from the disk cache under the web root. */
	@Test
	public void download2FromDiskCache() throws Exception {
		Terminal t = signedIn();
		byte[] data = "firmware image 2".getBytes();
		String sha2 = (String) json(upload(t, "uploadFile", "fw2.bin", data)).get("sha2s");
		assertArrayEquals(data, download(t, "download2", sha2, 0).getContentAsByteArray());
		// Offset 9 of the 16-byte text gives its last 7 bytes.
		assertArrayEquals(Arrays.copyOfRange(data, 9, data.length), download(t, "download2", sha2, 9).getContentAsByteArray());
	}

	/** A copy to the disk cache that breaks off (a GridFS chunk missing) is not served later: download2 copies the whole file again. */
	@Test
	public void download2AfterABrokenCopyServesTheWholeFile() throws Exception {
		Terminal t = signedIn();
		// 600 KiB spans more than one GridFS chunk, so chunk n = 1 exists.
		byte[] data = new byte[600 * 1024];
		new java.util.Random(3).nextBytes(data);
		String sha2 = (String) json(upload(t, "uploadFile", "fw3.bin", data)).get("sha2s");
		File files = new File(AppHarness.context.getRealPath("/"), "files");
		files.mkdirs();
		// Clears any disk copy, so download2 must copy from GridFS.
		for (File dir : files.listFiles())
			new File(dir, sha2).delete();
		DBCollection chunks = DBPool._mongodb.getCollection("paxfile.chunks");
		DBObject second = chunks.findOne(new BasicDBObject("files_id", sha2).append("n", 1));
		chunks.remove(second);
		// With chunk 1 gone the copy breaks with 2001. Once it is put back, the whole file is
		// served.
		assertEquals("2001", json(download(t, "download2", sha2, 0)).get("respcode"));
		chunks.insert(second);
		assertArrayEquals(data, download(t, "download2", sha2, 0).getContentAsByteArray());
	}

	/** uploadImage stores into GridFS picfile. */
	@Test
	public void uploadImage() throws Exception {
		Terminal t = signedIn();
		byte[] data = "not really a png".getBytes();
		Map<String, Object> r = json(upload(t, "uploadImage", "shot.png", data));
		assertEquals("0000", r.get("respcode"));
		assertNotNull(DBPool.getMongoDB("picfile").getFile((String) r.get("sha2s")));
	}

	/** pos.otaopenservice: plain parameters; qryOta asks the platform for a newer firmware of the signed-in terminal. */
	@Test
	public void otaSignInAndQueryFirmware() throws Exception {
		// This service takes plain parameters, with no encryption or sign.
		Map<String, Object> r = json(AppHarness.call("pos.otaopenservice.signIn", null, "sn", "PAX0001"));
		String token = (String) r.get("token");
		assertEquals("0000", r.get("respcode"));
		assertEquals("1.8.3", json(AppHarness.call("pos.otaopenservice.qryVersion", null)).get("version"));
		r = json(AppHarness.call("pos.otaopenservice.qryOta", null, "token", token, "is_release", "1", "version_code", "100"));
		assertEquals(r.toString(), "0000", r.get("respcode"));
		assertTrue(r.toString(), r.get("data").toString().contains("1.8.0"));
		assertEquals("8003", json(AppHarness.call("pos.otaopenservice.qryOta", null, "token", "bad")).get("respcode"));
	}

	/** otaopenservice.signIn gives a token only to a terminal the platform knows, also right after another's sign-in; each qryOta gets its own answer. */
	@Test
	public void otaSignInOnlyForRegisteredTerminals() throws Exception {
		String token = (String) json(AppHarness.call("pos.otaopenservice.signIn", null, "sn", "PAX0001")).get("token");
		Map<String, Object> r = json(AppHarness.call("pos.otaopenservice.signIn", null, "sn", "NOSUCH"));
		assertEquals("0003", r.get("respcode"));
		assertNull(r.get("token"));
		r = json(AppHarness.call("pos.otaopenservice.qryOta", null, "token", token, "is_release", "1", "version_code", "100"));
		assertTrue(r.toString(), r.get("data").toString().contains("1.8.0"));
		// version_code 180 gets 0014, where 100 got 1.8.0.
		r = json(AppHarness.call("pos.otaopenservice.qryOta", null, "token", token, "is_release", "1", "version_code", "180"));
		assertEquals("0014", r.get("respcode"));
	}

	/** isDownloaderAvailable: with no downloader row the platform answers 0021, so no node is available. */
	@Test
	public void noDownloaderRowIsNoNodeAvailable() throws Exception {
		AppHarness.sql("delete from downloader");
		// The cached dispatch map is dropped so the service asks the platform again. The finally
		// restores row dog with c_max 100, which reqDownloadRoutesByLoad relies on.
		CacheService.getInstance().del("redis_dispatch_map." + PlatformStub.SERVERNAME);
		try {
			assertFalse(DispatchService.getInstance().isDownloaderAvailable("dog"));
		} finally {
			AppHarness.sql("insert into downloader (id, name, address, c_max) values ('dog', 'dog', 'http://127.0.0.1:8081', 100)");
		}
	}

	/** pos.ysservice: fixed version data, the keyword count, and the update of the keyword row. */
	@Test
	public void ysServiceKeyword() throws Exception {
		assertEquals("1.34", json(AppHarness.call("pos.ysservice.getVersion", null)).get("apk"));
		String count = AppHarness.call("pos.ysservice.qryCount", null).getContentAsString();
		assertTrue(count, count.contains("0000") && count.contains("1"));
		// The count is set to -1, so only updateKeyword can bring it back to 0 or more.
		AppHarness.sql("update keyword set count = -1");
		assertEquals("0000", json(AppHarness.call("pos.ysservice.updateKeyword", null)).get("respcode"));
		assertTrue(QueryFactory.getOne("select count from keyword").getLong("count") >= 0);
	}

	static InCmd withCont(InCmd in, String cont) {
		in.setCont(cont);
		return in;
	}
}
