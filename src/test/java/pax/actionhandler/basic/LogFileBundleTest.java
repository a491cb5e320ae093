/*
 * Runs the basic action handlers end to end through AppHarness as one logged-in "system" session,
 * and checks their forwarded pages, request attributes and response bodies. Setup seeds three
 * erplog rows with id prefix lt- and clears lt.* bundle rows before logging in, and every test
 * reuses that session. Calls go through run, through licensed (which sets the static
 * Global.have_full_license flag for that one call and resets it in finally) or through the
 * multipart upload. Each of these keeps the response on the request as attribute "res". Some tests
 * write files under target, the temp directory or the bundle's properties folder, and they remove
 * or restore those files afterwards.
 */
package pax.actionhandler.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import com.mongodb.DBObject;
import com.sun.net.httpserver.HttpServer;

import pax.util.CmdUtils;
import redis.clients.jedis.JedisPool;
import sand.basic.Global;
import sand.depot.servlet.system.AppHarness;
import tool.cache.RedisCache;
import tool.dao.BizObject;
import tool.dao.DBPool;
import tool.dao.QueryFactory;

/**
 * Request logs, log files, Mongo files, Excel and the translation editor, as a logged-in user calls them.
 */
public class LogFileBundleTest {
	/**
	 * Created once in start and shared by every test, so data one test saves can be seen by
	 * another in the same run.
	 */
	private static MockHttpSession session;

	@BeforeClass
	public static void start() throws Exception {
		// Deleting the lt- and lt. rows first makes reruns start from the same data. The seed
		// gives ltList two calls, of 10 and 30, and ltOther one call of 5 under another class.
		AppHarness.sql("delete from erplog where id like 'lt-%'", "delete from bundle where item like 'lt.%'",
				"insert into erplog(id,usertime,usemethod,useclass,usetime) values('lt-1',now(),'ltList','PaxLogAH',10),"
						+ "('lt-2',now(),'ltList','PaxLogAH',30),('lt-3',now(),'ltOther','LookAH',5)");
		// Every later call is made in this session, so its pages see the system user.
		session = AppHarness.login("system");
	}

	/** Posts reqType to GeneralHandleSvt as the pages' forms do and gives back the request (its attributes) with the response. */
	static MockHttpServletRequest run(String reqType, String... params) throws Exception {
		// AppHarness.last is the request of the latest call. Storing the response on it as "res"
		// lets a test hold one object that carries both the handler's attributes and its result,
		// which res(req) reads back.
		MockHttpServletResponse res = AppHarness.post(reqType, session, params);
		AppHarness.last.setAttribute("res", res);
		return AppHarness.last;
	}

	/**
	 * Gives null for a request that did not pass through run, licensed or upload, since only those
	 * set "res".
	 */
	static MockHttpServletResponse res(MockHttpServletRequest req) {
		return (MockHttpServletResponse) req.getAttribute("res");
	}

	/** A licensed call: the licence is set for this call only. */
	static MockHttpServletRequest licensed(String reqType, String... params) throws Exception {
		// The licence flag is static and shared by the whole process. Resetting it in finally,
		// even when the call throws, keeps later unlicensed calls in any test from passing the
		// licence check by accident.
		Global.have_full_license = true;
		try {
			return run(reqType, params);
		} finally {
			Global.have_full_license = false;
		}
	}

	/** A multipart POST with one file and reqType in the body, as the upload forms send it. */
	static MockHttpServletRequest upload(String reqType, String filename, byte[] data, String... params) throws Exception {
		// Builds name/value pairs with reqType first, then the caller's pairs. For example,
		// ("basic.BundleAH.imp", "locale", "zh_CN") gives {"reqType", "basic.BundleAH.imp",
		// "locale", "zh_CN"}, so params must come in pairs.
		String[] fields = new String[params.length + 2];
		fields[0] = "reqType";
		fields[1] = reqType;
		System.arraycopy(params, 0, fields, 2, params.length);
		MockHttpServletRequest req = AppHarness.multipart("/GeneralHandleSvt", session, "file", filename, data, fields);
		// Every upload is made as a licensed call, with the same reset in finally.
		Global.have_full_license = true;
		try {
			req.setAttribute("res", AppHarness.serve(req));
		} finally {
			Global.have_full_license = false;
		}
		return req;
	}

	/**
	 * Gives null when the handler set no objList attribute.
	 */
	static List<?> objList(MockHttpServletRequest req) {
		return (List<?>) req.getAttribute("objList");
	}

	@Test
	public void logListNeedsLicenceAndFiltersByMethodAndDate() throws Exception {
		// A licensed listLicense call first makes sure an erplog row with usemethod listLicense
		// exists for the filtered lists below.
		licensed("basic.LicenseAH.listLicense");
		assertTrue(res(run("basic.PaxLogAH.list")).getForwardedUrl().contains(sand.actionhandler.system.ActionHandler.LICENSE_DENY));
		// Today as start date, with a far-future end date, covers the row just written. The second
		// query, limited to two days in 2000, must come back empty, which shows the date range is
		// applied.
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		MockHttpServletRequest req = licensed("basic.PaxLogAH.list", "erplog$usemethod", "listLicense", "dateColumn", "usertime",
				"startdate", today, "enddate", "2999-01-01");
		assertEquals("/template/basic/erplog/erpLogList.jsp", res(req).getForwardedUrl());
		assertFalse(objList(req).isEmpty());
		// Each row returned must carry the usemethod given in erplog$usemethod, so that parameter
		// works as a filter.
		for (Object o : objList(req))
			assertEquals("listLicense", ((DBObject) o).get("usemethod"));
		req = licensed("basic.PaxLogAH.list", "erplog$usemethod", "listLicense", "dateColumn", "usertime", "startdate", "2000-01-01",
				"enddate", "2000-01-02");
		assertTrue(objList(req).isEmpty());
	}

	@Test
	public void logViewShowsLoginsWithThePlaceOfTheirIp() throws Exception {
		licensed("basic.LicenseAH.listLicense");
		// Any listLicense row will do; its _id is passed back to the view as objId.
		DBObject log = (DBObject) objList(licensed("basic.PaxLogAH.list", "erplog$usemethod", "listLicense")).get(0);
		MockHttpServletRequest req = licensed("basic.PaxLogAH.viewErpLog", "objId", log.get("_id").toString());
		assertEquals("/template/basic/erplog/erpLogView.jsp", res(req).getForwardedUrl());
		assertEquals(log.get("_id"), ((DBObject) req.getAttribute("obj")).get("_id"));
		DBObject login = (DBObject) objList(req).get(0);
		assertEquals("127.0.0.1", login.get("login_ip"));
		assertEquals("本机地址", login.get("login_address"));
		// IpSeeker reads qqwry.dat from the webapp folder directly. With that data a private
		// 192.168 address gives the LAN text, and a public address gives an empty string.
		assertEquals("局域网 对方和您在同一内部网", tool.ip.IpSeeker.getInstance(new File("src/main/webapp/qqwry.dat").getAbsolutePath()).getAddress("192.168.1.20"));
		assertEquals("", tool.ip.IpSeeker.getInstance(new File("src/main/webapp/qqwry.dat").getAbsolutePath()).getAddress("8.8.8.8"));
	}

	@Test
	public void statCountsCallsAndAverageTimePerMethod() throws Exception {
		// The two seeded ltList rows should group into a single row: totalnum 2, and avgtime 20
		// from (10 + 30) / 2. Without a filter, at least the ltList and ltOther groups come back.
		MockHttpServletRequest req = licensed("basic.PaxLogAH.statErpLog", "usemethod", "ltList");
		assertEquals("/template/basic/erplog/erpLogStat.jsp", res(req).getForwardedUrl());
		BizObject row = (BizObject) objList(req).get(0);
		assertEquals(1, objList(req).size());
		assertEquals("ltList", row.getString("method"));
		assertEquals("2", row.getString("totalnum"));
		assertEquals("20", row.getString("avgtime"));
		assertTrue(objList(licensed("basic.PaxLogAH.statErpLog")).size() >= 2);
	}

	/**
	 * Reads the logged call count of one method through the stat handler, and gives 0 when the
	 * method has no group yet.
	 */
	static int calls(String method) throws Exception {
		List<?> l = objList(licensed("basic.PaxLogAH.statErpLog", "usemethod", method));
		return l.isEmpty() ? 0 : Integer.parseInt(((BizObject) l.get(0)).getString("totalnum"));
	}

	/** Each request is written to erplog for the statistics, but for the methods marked @Log2DB("false"), refused or not. */
	@Test
	public void requestsAreCountedInTheStatistics() throws Exception {
		// Each calls() reading is itself a licensed statErpLog request. So the unchanged
		// statErpLog count at the end shows that neither these readings nor the refused call add
		// rows for that method, while the two listLicense calls add exactly two.
		int before = calls("listLicense"), stat = calls("statErpLog");
		licensed("basic.LicenseAH.listLicense");
		licensed("basic.LicenseAH.listLicense");
		assertEquals(before + 2, calls("listLicense"));
		assertTrue(res(run("basic.PaxLogAH.statErpLog")).getForwardedUrl().contains(sand.actionhandler.system.ActionHandler.LICENSE_DENY));
		assertEquals(stat, calls("statErpLog"));
	}

	@Test
	public void olderLogHandlerListsTheSameLogsOnItsOwnPaths() throws Exception {
		licensed("basic.LicenseAH.listLicense");
		// The older handler takes the same filter parameter but forwards to pages without the
		// /template/basic prefix.
		MockHttpServletRequest req = licensed("basic.ErpLogActionHandler.listErpLog", "erplog$usemethod", "listLicense");
		assertEquals("/erplog/erpLogList.jsp", res(req).getForwardedUrl());
		assertFalse(objList(req).isEmpty());
		assertEquals("/erplog/erpLogStat.jsp", res(licensed("basic.ErpLogActionHandler.statErpLog", "usemethod", "ltList")).getForwardedUrl());
	}

	@Test
	public void localeIsSetAndRead() throws Exception {
		// The default locale is saved and put back in finally, because setLocale may change the
		// process-wide default that getLocale then reports as ja_JP. That change would otherwise
		// carry over into later tests.
		Locale before = Locale.getDefault();
		try {
			assertEquals("ja_JP", res(licensed("basic.PaxLogAH.setLocale", "c", "JP", "l", "ja")).getContentAsString());
			assertEquals("ja_JP", res(licensed("basic.PaxLogAH.getLocale")).getContentAsString());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void logPageThenLiveTailGivesNewLines() throws Exception {
		assertEquals("/template/basic/admin/viewlog.jsp", res(licensed("basic.LookAH.viewlog", "filename", "businesslog")).getForwardedUrl());
		// System.nanoTime makes the mark unique to this run, so a match in the tail can only come
		// from this log write.
		String mark = "lt-mark-" + System.nanoTime();
		Logger.getLogger(LogFileBundleTest.class).info(mark);
		boolean seen = false;
		// Polls chat up to 300 times and stops at the first response that contains the mark. Every
		// response must be non-empty, and the test fails if the mark never appears.
		for (int i = 0; i < 300 && !seen; i++) {
			String line = res(licensed("basic.LookAH.chat")).getContentAsString();
			assertFalse(line.isEmpty());
			seen = line.contains(mark);
		}
		assertTrue(seen);
	}

	@Test
	public void logFileAndAnyFileDownload() throws Exception {
		String mark = "lt-look-" + System.nanoTime();
		Logger.getLogger(LogFileBundleTest.class).info(mark);
		MockHttpServletResponse res = res(run("basic.LookAH.look", "filename", "businesslog"));
		assertTrue(res.getHeader("Content-Disposition").contains("businesslog"));
		assertTrue(res.getContentAsString().contains(mark));
		// A filename that climbs out with ../ must give an empty body, so look serves only the
		// named log files. look2 takes an absolute filepath instead and serves pom.xml.
		assertEquals(0, res(run("basic.LookAH.look", "filename", "../../pom.xml")).getContentAsByteArray().length);
		assertTrue(res(run("basic.LookAH.look2", "filepath", new File("pom.xml").getAbsolutePath())).getContentAsString().contains("<artifactId>erp</artifactId>"));
	}

	@Test
	public void listFileDeletesOnlyImages() throws Exception {
		// Writes one image and one text file where listFile looks. The image must be listed and
		// gone afterwards, while the text file must survive; its delete returning true proves that
		// and also cleans it up.
		File dir = new File("target/files");
		dir.mkdirs();
		Files.write(new File(dir, "lt.png").toPath(), new byte[] { 1 });
		Files.write(new File(dir, "lt.txt").toPath(), new byte[] { 1 });
		assertTrue(res(run("basic.LookAH.listFile")).getContentAsString().contains("lt.png"));
		assertFalse(new File(dir, "lt.png").exists());
		assertTrue(new File(dir, "lt.txt").delete());
	}

	/**
	 * Stores the bytes in the named Mongo bucket under the given id and file name.
	 */
	static String saveFile(String bucket, String id, byte[] data, String name) {
		return DBPool.getMongoDB(bucket).saveFile(data, id, name);
	}

	@Test
	public void gridFsFileIsServedCachedHashedAndRemoved() throws Exception {
		// 3000 bytes of i * 7 cut to a byte, so the content is not a single repeated value. Its
		// SHA-256 serves as the file id, which lets calSha2 be checked against it.
		byte[] data = new byte[3000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		String sha2 = CmdUtils.encodeSHA256(data);
		saveFile("picfile", sha2, data, "lt.bin");
		assertTrue(java.util.Arrays.equals(data, res(run("basic.MongoFileService.getFile", "id", sha2)).getContentAsByteArray()));
		// With type paxfile the same id is looked up outside picfile, and the body is expected to
		// contain 8000 rather than the file.
		assertTrue(res(run("basic.MongoFileService.getFile", "id", sha2, "type", "paxfile")).getContentAsString().contains("8000"));
		assertTrue(java.util.Arrays.equals(data, res(licensed("basic.MongoFileService.getTheFile", "id", sha2)).getContentAsByteArray()));
		assertTrue(java.util.Arrays.equals(data, res(licensed("basic.MongoFileService.getFile2", "id", sha2)).getContentAsByteArray()));
		assertTrue(java.util.Arrays.equals(data, res(run("basic.PlmAH.download", "sha2", sha2, "type", "picfile")).getContentAsByteArray()));
		assertEquals(sha2, res(run("basic.MongoFileService.calSha2", "id", sha2, "type", "picfile")).getContentAsString());
		assertEquals("success", res(run("basic.MongoFileService.refreshFile", "id", sha2)).getContentAsString());
		// Unlicensed, removeFile answers respcode 0019 and removes nothing. Licensed, it answers
		// "success removed ", and removeMongoFile for picfile then removes the GridFS file, so
		// getFile gives null.
		assertTrue(res(run("basic.MongoFileService.removeFile", "id", sha2)).getContentAsString().contains("\"respcode\":\"0019\""));
		assertEquals("success removed ", res(licensed("basic.MongoFileService.removeFile", "id", sha2)).getContentAsString());
		assertEquals("success removed all", res(licensed("basic.MongoFileService.removeMongoFile", "id", sha2, "type", "picfile")).getContentAsString());
		assertEquals(null, DBPool.getMongoDB("picfile").getFile(sha2));
	}

	/** The merges' temp zips: a random UUID name with the temp-file number and zip suffix. */
	static java.util.Set<String> tempZips() {
		// Matches 8 hex characters, then 27 hex-or-hyphen characters (the rest of a UUID), then
		// the temp-file digits, an optional dot and zip. Counting only such names keeps other temp
		// files out of the check.
		java.util.Set<String> s = new java.util.HashSet<String>();
		for (String n : new File(System.getProperty("java.io.tmpdir")).list())
			if (n.matches("[0-9a-f]{8}-[0-9a-f-]{27}\\d+\\.?zip"))
				s.add(n);
		return s;
	}

	/** Each merge stores its zip in GridFS and leaves no temp zip behind. */
	@Test
	public void mergeZipsTheListedFilesIntoGridFs() throws Exception {
		// Snapshot taken before any merge. At the end every matching temp zip must already have
		// been there, so no merge leaves one behind.
		java.util.Set<String> before = tempZips();
		String[] ids = { "022147F858EA54631C18EF6AADCA08E8326BC66CA4E45EDBCE86F70661DB7317",
				"D34E3F38015F0320DB8523331FE83D79F50C0F40478FC26F8B8762BA3391CEC1",
				"BBF035D00CED17B7A8DE801A00196F7B5777E196E7EB56FBCDD3A441DFD3DEA4",
				"AF858E45A8E4F5B6387DF83DA0EECF49A70C91DEC1911BCF1531990F70FFDDFA",
				"CFFDF750380B9E13E1056E8C78FE4E8ED7B4D5D53C377D362850840CC9934806" };
		for (int i = 0; i < ids.length; i++)
			saveFile("paxfile", ids[i], ("part " + i).getBytes(), "part" + i + ".txt");
		// merge answers with the sha2 of the zip it stored in paxfile.
		String sha2 = res(licensed("basic.MongoFileService.merge")).getContentAsString();
		assertNotNull(DBPool.getMongoDB("paxfile").getFile(sha2));
		for (String m : new String[] { "merge", "merge2", "merge2" }) {
			// The reply is split on runs of spaces, and its second token is the GridFS id of the
			// zip. That zip must hold five entries, one per saved part. merge2 runs twice so a
			// repeated merge over the same files is checked too.
			String[] r = res(run("basic.PlmAH." + m)).getContentAsString().split(" +");
			java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(DBPool.getMongoDB("paxfile").getFile(r[1]).getInputStream());
			int n = 0;
			while (zip.getNextEntry() != null)
				n++;
			assertEquals(5, n);
		}
		// CacheService.mergeFiles is called directly with the earlier zip's sha2 and a one-id
		// list, and the file its result names must exist in paxfile.
		assertNotNull(DBPool.getMongoDB("paxfile").getFile(pax.service.CacheService.getInstance().mergeFiles(sha2, java.util.Arrays.asList(ids[0]), "paxfile").sha2));
		assertTrue(before.containsAll(tempZips()));
	}

	/** A merge that stops at a file missing from GridFS gives its Redis connection back. */
	@Test
	public void mergeOfAMissingFileReleasesItsRedisConnection() throws Exception {
		String missing = "CFFDF750380B9E13E1056E8C78FE4E8ED7B4D5D53C377D362850840CC9934806";
		// Removing the last of the five parts makes merge2 stop on it. The pool is read through
		// reflection to count borrowed connections.
		DBPool.getMongoDB("paxfile").removeFile(missing);
		java.lang.reflect.Field pool = RedisCache.class.getDeclaredField("pool");
		pool.setAccessible(true);
		JedisPool p = (JedisPool) pool.get(RedisCache.getInstance());
		int active = p.getNumActive();
		for (int i = 0; i < 3; i++)
			assertTrue(res(run("basic.PlmAH.merge2")).getContentAsString().contains("is not exists in mongodb"));
		// Three failed merges must not each keep a connection, so fewer than active + 3 may be
		// borrowed afterwards.
		assertTrue(p.getNumActive() < active + 3);
	}

	@Test
	public void plmTestHealthAndDownloaderListsFromThePlatform() throws Exception {
		// PlmAH.test answers a counter that grows by one per call.
		int n = Integer.parseInt(res(run("basic.PlmAH.test")).getContentAsString());
		assertEquals(n + 1, Integer.parseInt(res(run("basic.PlmAH.test")).getContentAsString()));
		assertTrue(res(run("basic.PlmAH.health")).getContentAsString().contains("\"respcode\":\"0000\""));
		// the platform (platform_url) answering its picklist of download nodes
		HttpServer platform = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		// A form body containing type=downloaders gets a 0000 reply listing node1, and anything
		// else gets an empty JSON object. login, login2 and login3 must each pass node1 on, and
		// the server stops in finally so the port is freed.
		platform.createContext("/GeneralHandleSvt", ex -> {
			String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] out = (form.contains("type=downloaders") ? "{\"respCode\":\"0000\",\"listdata\":[{\"id\":\"node1\",\"name\":\"http://127.0.0.1:8081\"}]}" : "{}")
					.getBytes(StandardCharsets.UTF_8);
			// The body length is sent first, so the exchange uses a fixed length.
			ex.sendResponseHeaders(200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		platform.start();
		try {
			for (String m : new String[] { "login", "login2", "login3" })
				assertTrue(res(run("basic.PlmAH." + m)).getContentAsString().contains("node1"));
		} finally {
			platform.stop(0);
		}
	}

	@Test
	public void employeeNamesExportAsXlsAndXlsImportShowsRows() throws Exception {
		MockHttpServletResponse res = res(run("basic.PoiAH.test"));
		assertTrue(res.getHeader("Content-Disposition").contains("exp1.xls"));
		// Row 0 is skipped as the header. Columns 1 and 2 of the other rows must hold "system"
		// somewhere, the logged-in user among the exported names.
		HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(res.getContentAsByteArray())).getSheetAt(0);
		boolean system = false;
		for (int r = 1; r <= sheet.getLastRowNum(); r++)
			for (int c = 1; c <= 2; c++)
				system |= "system".equals(sheet.getRow(r).getCell(c).getStringCellValue());
		assertTrue(system);
		// An in-memory workbook with a name/qty header and one row whose name contains a space and
		// whose qty is the number 12.
		ByteArrayOutputStream xls = new ByteArrayOutputStream();
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet s = wb.createSheet();
		s.createRow(0).createCell(0).setCellValue("name");
		s.getRow(0).createCell(1).setCellValue("qty");
		s.createRow(1).createCell(0).setCellValue("螺 丝");
		s.getRow(1).createCell(1).setCellValue(12);
		wb.write(xls);
		MockHttpServletRequest req = upload("basic.PoiAH.test2", "lt-import.xls", xls.toByteArray());
		assertEquals("/template/basic/testImport.jsp", res(req).getForwardedUrl());
		// Index 1 is the data row, after the header at 0. The space in the name is expected to be
		// removed, and the number must read back as "12".
		BizObject row = (BizObject) objList(req).get(1);
		assertEquals("螺丝", row.getString("name"));
		assertEquals("12", row.getString("qty"));
	}

	/**
	 * Looks up one bundle row by lang and item, and gives null when there is none.
	 */
	static BizObject bundle(String lang, String item) throws Exception {
		BizObject b = new BizObject("bundle");
		b.set("lang", lang);
		b.set("item", item);
		return new QueryFactory("bundle").getOne(b);
	}

	@Test
	public void bundleRowsAreEditedBehindTheLicence() throws Exception {
		// The unlicensed save must be denied. The licensed one shows 保存成功, stores the zh_CN value
		// and also creates an en_US row for the same item.
		assertTrue(res(run("basic.BundleAH.save", "bundle$lang", "zh_CN", "bundle$item", "lt.a", "bundle$value", "甲", "bb$item", "lt."))
				.getForwardedUrl().contains(sand.actionhandler.system.ActionHandler.LICENSE_DENY));
		MockHttpServletRequest req = licensed("basic.BundleAH.save", "bundle$lang", "zh_CN", "bundle$item", "lt.a", "bundle$value", "甲", "bb$item", "lt.");
		assertEquals("保存成功", req.getAttribute("tipInfo"));
		assertEquals("甲", bundle("zh_CN", "lt.a").getString("value"));
		assertNotNull(bundle("en_US", "lt.a"));
		assertTrue(res(licensed("basic.BundleAH.save_ajax", "bundle$lang", "zh_CN", "bundle$item", "lt.b", "bundle$value", "乙", "bb$item", "lt."))
				.getContentAsString().contains("\"respcode\":\"0000\""));
		// With the lt. filter, the zh_CN list must hold exactly lt.a and lt.b.
		req = run("basic.BundleAH.list", "locale", "zh_CN", "bundle$item", "lt.");
		assertEquals("/template/lang/list.jsp", res(req).getForwardedUrl());
		assertEquals(2, objList(req).size());
		String ida = bundle("zh_CN", "lt.a").getId();
		req = run("basic.BundleAH.show", "objId", ida);
		assertEquals("/template/lang/Oper.jsp", res(req).getForwardedUrl());
		assertEquals("甲", ((BizObject) req.getAttribute("obj")).getString("value"));
		req = run("basic.BundleAH.showit", "bundle$lang", "zh_CN", "bundle$item", "lt.b");
		assertEquals("乙", ((BizObject) req.getAttribute("obj")).getString("value"));
		assertTrue(res(run("basic.BundleAH.showit_ajax", "bundle$lang", "zh_CN", "bundle$item", "lt.b")).getContentAsString().contains("乙"));
		// Finds lt.a's rownum in the full zh_CN list. showN from it must give lt.b, and showP from
		// lt.b's rownum (one more) must give lt.a, so lt.b directly follows lt.a. In form, index 5
		// is the item, 7 the value and 9 the rownum.
		String rownum = "";
		for (Object o : objList(run("basic.BundleAH.list", "locale", "zh_CN")))
			if (((BizObject) o).getString("item").equals("lt.a"))
				rownum = ((BizObject) o).getString("rownum");
		String[] form = { "locale", "zh_CN", "bundle$lang", "zh_CN", "bundle$item", "lt.a", "bundle$value", "甲", "bundle$rownum", rownum, "bb$item", "lt." };
		assertEquals("lt.b", ((BizObject) run("basic.BundleAH.showN", form).getAttribute("obj")).getString("item"));
		form[5] = "lt.b";
		form[7] = "乙";
		form[9] = "" + (Integer.parseInt(rownum) + 1);
		assertEquals("lt.a", ((BizObject) run("basic.BundleAH.showP", form).getAttribute("obj")).getString("item"));
		// With rownums counted from 0, count - 1 is the last row, and showN from there must give
		// that same row back rather than step past the end.
		int last = QueryFactory.getOne("select count(*) n from bundle where lang='zh_CN'").getInt("n", 0) - 1;
		form[9] = "" + last;
		assertEquals("" + last, ((BizObject) run("basic.BundleAH.showN", form).getAttribute("obj")).getString("rownum"));
		assertEquals("/template/lang/Oper.jsp", res(run("basic.BundleAH.showNew")).getForwardedUrl());
		assertEquals("/template/lang/upload.jsp", res(run("basic.BundleAH.showImp")).getForwardedUrl());
		// del removes the zh_CN row of lt.b; its en_US twin is still there until del_ajax removes
		// it.
		req = licensed("basic.BundleAH.del", "objId", bundle("zh_CN", "lt.b").getId(), "locale", "zh_CN");
		assertEquals(null, bundle("zh_CN", "lt.b"));
		assertTrue(res(licensed("basic.BundleAH.del_ajax", "objId", bundle("en_US", "lt.b").getId(), "locale", "zh_CN")).getContentAsString().contains("0000"));
		assertEquals(null, bundle("en_US", "lt.b"));
	}

	@Test
	public void bundleImportThenExportWritesThePropertiesBundleReads() throws Exception {
		// Saves the zh file's bytes and whether the en file exists, so finally can restore one and
		// delete the other if the export created it.
		File dir = new File(Bundle.class.getResource("/resources/pax/").getPath());
		File zh = new File(dir, "appstore_zh_CN.properties"), en = new File(dir, "appstore_en_US.properties");
		byte[] zhBefore = Files.readAllBytes(zh.toPath());
		boolean enBefore = en.exists();
		try {
			assertTrue(res(upload("basic.BundleAH.imp", "lt.properties", "lt.imp=\\u5bfc\\u5165\nhomepage=\\u9996\\u9875\n".getBytes(), "locale", "zh_CN"))
					.getContentAsString().contains("0000"));
			assertEquals("导入", bundle("zh_CN", "lt.imp").getString("value"));
			assertTrue(res(licensed("basic.BundleAH.exp")).getContentAsString().contains("0000"));
			assertEquals("导入", new sand.basic.FileConfig(zh).readAll().get("lt.imp"));
			assertEquals("上一页", new sand.basic.FileConfig(zh).readAll().get("previous page")); // a shipped text kept as it was
			assertTrue(en.exists());
			// a key that exists, after one that the same file adds
			assertTrue(res(upload("basic.BundleAH.imp", "lt.properties", "lt.a0=\\u7532\nlt.imp=\\u4e59\n".getBytes(), "locale", "zh_CN"))
					.getContentAsString().contains("0000"));
			assertEquals("乙", bundle("zh_CN", "lt.imp").getString("value"));
		} finally {
			Files.write(zh.toPath(), zhBefore);
			if (!enBefore)
				en.delete();
			// Removes every row the two imports added or changed, homepage included.
			AppHarness.sql("delete from bundle where item in ('lt.imp','homepage','lt.a0')");
		}
	}
}
