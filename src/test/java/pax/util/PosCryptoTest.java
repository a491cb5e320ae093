package pax.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import pax.model.RsaKey;
import pax.model.json.InCmd;
import sand.actionhandler.open.OpenServiceException;
import sand.actionhandler.open.OpenServiceKit;
import tool.md5.MD5sign;

/**
 * The key exchange and signatures the POS and open-platform services rest on.
 */
public class PosCryptoTest {

	private static RsaKey keyOf(KeyPair kp) {
		RsaKey k = new RsaKey();
		k.loadPriKey(kp.getPrivate().getEncoded());
		k.loadPubKey(kp.getPublic().getEncoded());
		return k;
	}

	private static void assertCode(String code, Runnable r) {
		try {
			r.run();
			fail("expected " + code);
		} catch (OpenServiceException e) {
			assertEquals(code, e.getCode());
		}
	}

	/** signIn: the terminal's AES key arrives RSA-wrapped in random; replies go back RSA+AES wrapped. */
	@Test
	public void randomKeyExchangeAndWrappedReply() throws Exception {
		RsaKey server = keyOf(RSA.CreateKey(1024));
		RsaKey client = keyOf(RSA.CreateKey(1024));
		SecretKey aes = AES.initKey(128);

		String random = Base64.encodeBase64String(RSA.PublicEncrypt(server.getPub(), AES.key2Str(aes).getBytes()));
		SecretKey got = CmdUtils.decryptRandom2Key(random, server);
		assertEquals(AES.key2Str(aes), AES.key2Str(got));

		String sn = Base64.encodeBase64String(RSA.PublicEncrypt(server.getPub(), AES.encrypt("SN0001", aes).getBytes()));
		assertEquals("SN0001", CmdUtils.decryptRsaAes2Str(server, got, sn));

		String token = RSA.publicEncryptAndBase64(client, AES.encrypt("tok-1", got));
		byte[] inner = RSA.privateDecrypt(client.getPri(), Base64.decodeBase64(token));
		assertEquals("tok-1", AES.decrypt(Base64.encodeBase64String(inner), aes));

		assertCode("0009", () -> CmdUtils.decryptRandom2Key(Base64.encodeBase64String("junk".getBytes()), server));
	}

	/** The root variants are raw RSA: the block's first byte is the payload length, as hand reads it. */
	@Test
	public void rootEncryptionIsRawRsaWithALengthByte() {
		RsaKey root = keyOf(RSA.CreateKey(1024));
		byte[] block = new byte[128];
		block[0] = 3;
		System.arraycopy("abc".getBytes(), 0, block, 1, 3);
		String en = RSA.publicEncryptAndBase64ForRoot(root, block);
		assertEquals("abc", new String(RSA.privateDecryptForRoot(root.getPri(), Base64.decodeBase64(en))));
	}

	/** A file is written from bytes; a write that fails gives no file. */
	@Test
	public void fileFromBytesIsNullWhenTheWriteFails() throws Exception {
		File f = CmdUtils.getFileFromBytes("abc".getBytes(), "target/cmdutils-bytes.bin");
		assertEquals("abc", new String(Files.readAllBytes(f.toPath())));
		f.delete();
		assertEquals(null, CmdUtils.getFileFromBytes("abc".getBytes(), "target/no-such-dir/x.bin"));
	}

	@Test
	public void commandSignatureIsMd5OfContentAndSecret() {
		String sign = CmdUtils.BuildMysign("{\"cmd\":1101}", "secret");
		assertTrue(CmdUtils.checkSign("{\"cmd\":1101}", sign, "secret"));
		assertCode("0012", () -> CmdUtils.checkSign("{\"cmd\":1102}", sign, "secret"));
		assertCode("0012", () -> CmdUtils.checkSign("{\"cmd\":1101}", null, "secret"));
	}

	/** The open platform signs every parameter but sign, sorted by name, keyed with s_key. */
	@Test
	public void openServiceSignatureCoversSortedParameters() {
		Map<String, String> m = new HashMap<String, String>();
		m.put("reqType", "open.MyOpenService.signIn");
		m.put("appid", "a1");
		m.put("timestamp", "");
		String sign = MD5sign.BuildMysign(m, "k", "UTF-8");
		OpenServiceKit kit = new OpenServiceKit();
		assertTrue(kit.checkSign(m, sign, "k"));
		m.put("appid", "a2");
		assertCode("0012", () -> kit.checkSign(m, sign, "k"));
	}

	/** A command sent long before or after now is refused by its time; one sent now passes. */
	@Test
	public void commandTimeOutsideTheRangeIsRefused() {
		InCmd in = new InCmd();
		in.setCmd(Context.cmd_renewtoken_in);
		in.setUtime(System.currentTimeMillis());
		assertEquals(0, CmdUtils.checkInCmd(in));
		in.setUtime(System.currentTimeMillis() - 10 * CmdUtils.time_range);
		assertEquals(Context.errcode_bad_time, CmdUtils.checkInCmd(in));
		in.setUtime(System.currentTimeMillis() + 10 * CmdUtils.time_range);
		assertEquals(Context.errcode_bad_time, CmdUtils.checkInCmd(in));
	}

	/** Page size and number are whole numbers; a decimal or exponent form is a parameter-type error. */
	@Test
	public void pageParametersAreWholeNumbers() {
		MockHttpServletRequest req = new MockHttpServletRequest();
		req.setParameter("psize", "20");
		req.setParameter("npage", "2");
		assertEquals("0000", PageUtils.getPage(req).getString("respcode"));
		req.setParameter("psize", "1.5");
		assertEquals("0010", PageUtils.getPage(req).getString("respcode"));
		req.setParameter("psize", "20");
		req.setParameter("npage", "1e3");
		assertEquals("0010", PageUtils.getPage(req).getString("respcode"));
	}
}
