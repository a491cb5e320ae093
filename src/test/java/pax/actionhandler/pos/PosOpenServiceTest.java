package pax.actionhandler.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;
import java.util.Properties;

import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import pax.model.json.InCmd;
import pax.service.CacheService;
import pax.util.AES;
import pax.util.BytesEncrypt;
import pax.util.CmdUtils;
import pax.util.JsonUtils;
import pax.util.RSA;
import sand.basic.Global;
import sand.depot.servlet.system.AppHarness;
import stub.platform.PlatformStub;

/**
 * The POS terminal service as a terminal uses it: a small terminal client builds each InCmd, wraps its AES key with
 * the server's RSA key, signs every call with its signSecret and decrypts the answers; the platform stand-in holds the
 * registered terminals PAX0001 (own key pair) and PAX0002 (the default client key).
 */
public class PosOpenServiceTest {

	static final String DATA = "stubs/stub/platform/platform.properties";

	static Properties platform = new Properties();

	static PlatformStub stub;

	@BeforeClass
	public static void start() throws Exception {
		AppHarness.start();
		stub = PlatformStub.start(18080, DATA);
		try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get(DATA)), StandardCharsets.UTF_8)) {
			platform.load(r);
		}
	}

	@AfterClass
	public static void stop() {
		stub.stop();
	}

	/** The terminal side of the protocol. */
	static class Terminal {
		final String sn;

		SecretKey aes = AES.initKey(128);

		PrivateKey clientPri;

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
				in.setSign(null);
				in.setSign(CmdUtils.BuildMysign(in.toString(), secret));
			}
			return AppHarness.call("pos.PosOpenService." + method, null, "incmd", in.toString());
		}

		Map<String, Object> call(String method, InCmd in) throws Exception {
			return JsonUtils.mapper.readValue(send(method, in).getContentAsString(), Map.class);
		}

		/** signIn or signIn_mk with the server key from the settings */
		Map<String, Object> signIn(String method) throws Exception {
			PublicKey server = RSA.Str2PublicKey(Global.server_pub_key);
			InCmd in = cmd(2101);
			in.setSn(rsa(server, sn.getBytes()));
			in.setRandom(random(server));
			in.setVersion("1.0");
			in.setProtocolVersion("1,2");
			Map<String, Object> r = call(method, in);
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

	@Test
	public void signInMultiKeyGivesTokenThatSignsLaterCalls() throws Exception {
		Terminal t = new Terminal("PAX0001");
		t.clientPri = key(platform.getProperty("terminal.PAX0001.client_pri_key"));
		Map<String, Object> r = t.signIn("signIn_mk");
		assertEquals(r.toString(), "0000", r.get("respcode"));
		assertEquals(1101, r.get("cmd"));
		assertEquals("1", r.get("initstatus"));
		assertEquals("2", r.get("protocolVersion"));
		assertNotNull(CacheService.getInstance().getObj(t.token));
		assertEquals("0000", t.call("loadNotice", withCont(t.cmd(2307), "{\"a\":\"1\"}")).get("respcode"));
	}

	static InCmd withCont(InCmd in, String cont) {
		in.setCont(cont);
		return in;
	}
}
