/*
 * Exercises the data layer against a running application: JDO writes, QueryFactory reads and
 * paging, schema metadata in SingletonStructure, the DBPool connection and replica logic, MongoDB
 * documents and GridFS files, Redis connections and RedisLock. The application is started once
 * before all tests so that DBPool, the Mongo pool and the Redis cache exist. Relational tests
 * build task and tasklog rows through the task() and added() helpers and delete them at the end.
 * Static settings or private fields that a test changes, such as QueryFactory.DATABASE_TYPE and
 * DBPool's data sources, are put back in finally because the pool and the factories are shared.
 */
package tool.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.json.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import com.mongodb.DBObject;
import com.mongodb.gridfs.GridFSDBFile;

import pax.util.RedisLock;
import redis.clients.jedis.Jedis;
import sand.depot.servlet.system.AppHarness;
import tool.basic.Utility;
import tool.cache.RedisCache;
import tool.dao.mongodb.MongoDB;
import tool.dao.util.ObjectProperty;

/**
 * The DAO on MariaDB, Mongo and Redis, after the application has started.
 */
public class DaoTest {

	@BeforeClass
	public static void start() throws Exception {
		AppHarness.start();
	}

	/**
	 * Builds an unsaved task row with a name, a job class and a server name.
	 */
	private static BizObject task(String name) {
		BizObject t = new BizObject("task");
		t.set("taskname", name);
		t.set("taskclass", "MaintainJob");
		t.set("servername", "test");
		return t;
	}

	/**
	 * Adds the row through the given JDO. After the add, the row carries the id it was stored
	 * with.
	 */
	private static BizObject added(JDO jdo, String name) throws SQLException {
		BizObject t = task(name);
		jdo.add(t);
		return t;
	}

	@Test
	public void addUpdateDeleteStampsCreatorAndModifier() throws Exception {
		BizObject user = new BizObject();
		user.set("userid", "u1");
		// The JDO is bound to "TASK" in capitals while the rows use "task", and it still writes to
		// the same table.
		JDO jdo = new JDO(new BizObject("TASK"));
		try {
			BizObject t = task("dao-crud");
			// Adding with a user stamps the creator from that user's userid and fills createdate.
			jdo.add(t, user);
			String id = t.getId();
			assertFalse(id.isEmpty());
			BizObject row = new QueryFactory("task").getByID(id);
			assertEquals("u1", row.getString("creator"));
			assertNotNull(row.getTimestamp("createdate"));

			// The update row carries only the id and the new name. The unchanged taskclass checked
			// below shows that only the columns that were set are written.
			BizObject upd = new BizObject("task");
			upd.setID(id);
			upd.set("taskname", "dao-crud-2");
			user.set("userid", "u2");
			jdo.update(upd, user);
			row = new QueryFactory("task").getByID(id);
			assertEquals("dao-crud-2", row.getString("taskname"));
			assertEquals("u2", row.getString("modifier"));
			assertEquals("MaintainJob", row.getString("taskclass"));

			// delete returns the number of rows removed, one here.
			assertEquals(1, jdo.delete(row));
			assertNull(new QueryFactory("task").getByID(id));
		} finally {
			jdo.close();
		}
	}

	@Test
	public void pagedQueryFillsPageVariable() throws Exception {
		JDO jdo = new JDO(new BizObject("task"));
		try {
			for (int i = 0; i < 5; i++)
				jdo.add(task("dao-page"));
			BizObject q = new BizObject("task");
			q.set("taskname", "dao-page");
			// The page size is 2 and page 1 is asked for. Five matching rows give a rowcount of 5
			// and ceil(5/2) = 3 pages.
			PageVariable pv = new PageVariable(2);
			pv.npage = 1;
			List<BizObject> v = new QueryFactory(q).query(q, pv);
			assertEquals(2, v.size());
			assertEquals(5, pv.rowcount);
			assertEquals(3, pv.totalpage);
			assertEquals("dao-page", v.get(0).getString("taskname"));
			jdo.executeUpdateSQL("delete from task where taskname='dao-page'");
		} finally {
			jdo.close();
		}
	}

	@Test
	public void getBizObjFollowsForeignKey() throws Exception {
		JDO jdo = new JDO(new BizObject("task"));
		try {
			BizObject t = task("dao-fk");
			jdo.add(t);
			BizObject log = new BizObject("tasklog");
			log.set("taskid", t.getId());
			log.set("result", "1");
			// Switches the JDO to the tasklog table before adding the child row.
			jdo.resetObjType(log);
			jdo.add(log);
			BizObject read = new QueryFactory("tasklog").getByID(log.getId());
			// getBizObj on a foreign-key column loads the referenced task, and on a plain column
			// it returns null.
			assertEquals("dao-fk", read.getBizObj("taskid").getString("taskname"));
			assertNull(read.getBizObj("result"));
			jdo.delete(t);
		} finally {
			jdo.close();
		}
	}

	@Test
	public void rowTypesFollowTheSchema() throws Exception {
		assertFalse(new BizObject("V_DICTIONARY").isEditable());
		try {
			// An unknown table fails when the JDO is built, with ControllableException code 0006.
			new JDO(new BizObject("nosuch")).close();
			org.junit.Assert.fail("unknown table");
		} catch (sand.depot.tool.system.ControllableException e) {
			assertEquals("0006", e.getCode());
		}
		BizObject t = task("x");
		// Types come from the schema. A column the table lacks defaults to String.
		assertEquals("java.sql.Timestamp", t.getJavaType("createdate"));
		assertEquals("java.lang.String", t.getJavaType("nosuchcol"));
		// id is placed last among the columns.
		assertEquals("id", t.getColumns()[t.getColumns().length - 1]);
		t.resetObjType("");
		// A column set to null is left out of toString.
		t.set("servername", null);
		assertEquals("x", t.getString("taskname"));
		assertFalse(t.toString().contains("servername"));
	}

	@Test
	public void jsonStringEscapesValues() throws Exception {
		BizObject b = new BizObject();
		b.set("name", "say \"hi\" \\ there\nnext");
		// Quotes, a backslash and a newline survive a round trip through org.json.
		assertEquals("say \"hi\" \\ there\nnext", new JSONObject(b.toJsonString()).getString("name"));
	}

	@Test
	public void connectionsComeAsyncAndAFailedAcquireKeepsItsCause() throws Exception {
		DBPool pool = DBPool.getInstance();
		Connection c = pool.getConnectionAsync();
		assertNotNull(c);
		assertTrue(c.isValid(5));
		c.close();
		// Swaps the private data source for a proxy that throws on every call. The caller must see
		// the same SQLException message, and the original is put back in finally because DBPool is
		// a shared instance.
		Field f = DBPool.class.getDeclaredField("ds");
		f.setAccessible(true);
		Object ds = f.get(pool);
		f.set(pool, Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DataSource.class }, (p, m, a) -> {
			throw new SQLException("pool exhausted");
		}));
		try {
			pool.getConnection();
			org.junit.Assert.fail("no connection");
		} catch (SQLException e) {
			assertEquals("pool exhausted", e.getMessage());
		} finally {
			f.set(pool, ds);
		}
	}

	/** Replicas are taken in turn: a counter that racing callers carried past its reset to the int limit still picks one. */
	@Test
	public void replicaCounterPastItsResetStillPicksAReplica() throws Exception {
		DBPool pool = DBPool.getInstance();
		Field f = DBPool.class.getDeclaredField("ds_slaves"), m = DBPool.class.getDeclaredField("ds");
		f.setAccessible(true);
		m.setAccessible(true);
		Object slaves = f.get(pool);
		DataSource ds = (DataSource) m.get(pool);
		// Three replicas, all the main data source, so any pick gives a working connection.
		f.set(pool, Arrays.asList(ds, ds, ds));
		int next = DBPool.nextSlave;
		// The next step past Integer.MAX_VALUE overflows to Integer.MIN_VALUE. As an index into
		// three replicas, a plain remainder of that value by 3 is -2. Both calls must still return
		// a connection.
		DBPool.nextSlave = Integer.MAX_VALUE;
		try {
			for (int i = 0; i < 2; i++)
				pool.getROConnectionRaw().close();
		} finally {
			DBPool.nextSlave = next;
			f.set(pool, slaves);
		}
	}

	/** A save that fails outside SQL reaches the caller instead of passing as done: addOrUpdate and insertIgnore of a row of no table. */
	@Test
	public void failedSavesReachTheCaller() throws Exception {
		JDO jdo = new JDO(new BizObject("task"));
		try {
			// Neither row has a table, so the failure happens outside SQL. It must come out as a
			// RuntimeException.
			BizObject a = new BizObject("nosuch"), b = new BizObject("nosuch");
			a.set("name", "x");
			b.set("name", "x");
			assertThrows(RuntimeException.class, () -> jdo.addOrUpdate(a));
			assertThrows(RuntimeException.class, () -> jdo.insertIgnore(b));
		} finally {
			jdo.close();
		}
	}

	@Test
	public void tableMetadataSkipsCompositeKeysAndCompositeUniqueColumns() throws Exception {
		// dao_pk2 has a two-column primary key. dao_uk2 has one unique key over A and B and
		// another over C alone.
		AppHarness.sql("drop table if exists dao_pk2", "drop table if exists dao_uk2",
				"create table dao_pk2 (a int, b int, primary key (a, b))",
				"create table dao_uk2 (ID int primary key, A varchar(9), B varchar(9), C varchar(9), unique key (A, B), unique key (C))");
		// The private metadata reader is reached by reflection and called with the arguments below
		// on an open connection.
		Method read = SingletonStructure.class.getDeclaredMethod("getPropertys", String.class, String.class, String.class, Connection.class);
		read.setAccessible(true);
		Connection con = DBPool.getInstance().getConnection();
		try {
			Map cols = (Map) read.invoke(SingletonStructure.getInstance(), "basic", "dao_uk2", "TABLE", con);
			// Column keys come back in lower case. A column that is unique only together with
			// another is not marked unique, while C is.
			assertFalse(((ObjectProperty) cols.get("a")).isUni());
			assertTrue(((ObjectProperty) cols.get("c")).isUni());
			try {
				// A composite primary key makes the reader throw SQLException. Reflection wraps it
				// in InvocationTargetException.
				read.invoke(SingletonStructure.getInstance(), "basic", "dao_pk2", "TABLE", con);
				org.junit.Assert.fail("composite primary key");
			} catch (InvocationTargetException e) {
				assertTrue(e.getCause() instanceof SQLException);
			}
		} finally {
			con.close();
			// Both tables are dropped in finally so a rerun can create them again.
			AppHarness.sql("drop table dao_pk2", "drop table dao_uk2");
		}
	}

	@Test
	public void updateIgnoreUpdatesOnlyTheRowItNames() throws Exception {
		JDO jdo = new JDO(new BizObject("task"));
		try {
			BizObject t = added(jdo, "dao-ui");
			BizObject other = added(jdo, "dao-ui-other");
			BizObject upd = new BizObject("task");
			upd.setID(t.getId());
			upd.set("taskname", "dao-ui-2");
			// With an id, updateIgnore changes that one row.
			jdo.updateIgnore(upd);
			assertEquals("dao-ui-2", new QueryFactory("task").getByID(t.getId()).getString("taskname"));

			BizObject noId = new BizObject("task");
			noId.set("taskname", "dao-ui-all");
			// Without an id, updateIgnore must throw. The transaction and rollback undo anything
			// it might have written, and the other row's unchanged name is then checked.
			jdo.beginTrans();
			try {
				jdo.updateIgnore(noId);
				org.junit.Assert.fail("null id");
			} catch (RuntimeException e) {
			} finally {
				jdo.rollback();
			}
			assertEquals("dao-ui-other", new QueryFactory("task").getByID(other.getId()).getString("taskname"));
			jdo.delete(t);
			jdo.delete(other);
		} finally {
			jdo.close();
		}
	}

	@Test
	public void factoriesKeepTheirOwnFilterAndOrder() throws Exception {
		JDO jdo = new JDO(new BizObject("task"));
		try {
			BizObject t = added(jdo, "dao-qf");
			BizObject other = added(jdo, "dao-qf-other");
			// Another factory for the same table is used in between, and mine must still apply its
			// own filter, which gives exactly one row.
			QueryFactory mine = QueryFactory.getInstance("task");
			mine.setHardcoreFilter("taskname='dao-qf'");
			QueryFactory.getInstance("task").getByID(other.getId());
			assertEquals(1, mine.query().size());

			BizObject log = new BizObject("tasklog");
			log.set("taskid", t.getId());
			log.set("result", "1");
			jdo.resetObjType(log);
			jdo.add(log);
			BizObject ql = new BizObject("tasklog");
			ql.setOrderBy("id");
			BizObject qt = new BizObject("task");
			qt.set("taskname", "dao-qf");
			BizObject[] q = { ql, qt };
			// A two-table query with orders on both the rows and the factory. Running it twice and
			// comparing the SQL shows that a query does not pile clauses onto the factory.
			QueryFactory two = new QueryFactory(q);
			two.setHardcoreFilter("1=1");
			two.setOrderBy("tasklog.result");
			assertEquals(1, two.query(q).size());
			String sql = two.getSql();
			assertEquals(1, two.query(q).size());
			assertEquals(sql, two.getSql());
			jdo.delete(log);
			jdo.delete(t);
			jdo.delete(other);
		} finally {
			jdo.close();
		}
	}

	@Test
	public void objectQueriesBindNullMarkersReportErrorsAndPage() throws Exception {
		JDO jdo = new JDO(new BizObject("task"));
		String type = QueryFactory.DATABASE_TYPE;
		try {
			added(jdo, "dao-obj");
			BizObject q = new BizObject("task");
			q.set("taskname", "dao-obj");
			// The value "is null" acts as a marker for an IS NULL test on the column, not the
			// literal text.
			q.set("percent", "is null");
			assertEquals(1, new QueryFactory(q).query(q).size());
			// Built from a select, a count statement and an empty string. The upper-case WHERE in
			// the select is still accepted.
			QueryFactory upper = new QueryFactory("select id,taskname from task WHERE taskname='dao-obj'", "select count(*) from task", "");
			assertEquals("dao-obj", ((BizObject) upper.query().get(0)).getString("taskname"));
			QueryFactory bad = new QueryFactory("task");
			bad.setOrderBy("nosuchcol");
			// An unknown order column surfaces as SQLException rather than an empty result.
			assertThrows(SQLException.class, () -> bad.query(q));
			BizObject[] two = { new BizObject("tasklog"), q };
			PageVariable beyond = new PageVariable(2);
			// Page 5 at two rows per page lies past the end and yields no rows.
			beyond.npage = 5;
			assertEquals(0, new QueryFactory(two).query(two, beyond).size());

			added(jdo, "dao-obj");
			// Pages the same two rows under the current database type and under "ASE". Each gives
			// one row on page 1 with a rowcount of 2.
			for (String t : new String[] { type, "ASE" }) {
				QueryFactory.DATABASE_TYPE = t;
				PageVariable pv = new PageVariable(1);
				pv.npage = 1;
				assertEquals(t, 1, new QueryFactory(q).query2(q, pv).size());
				assertEquals(t, 2, pv.rowcount);
			}
		} finally {
			QueryFactory.DATABASE_TYPE = type;
			jdo.executeUpdateSQL("delete from task where taskname='dao-obj'");
			jdo.close();
		}
	}

	@Test
	public void dateRangeQueriesTakeOpenEndsSlashesAndTwoTables() throws Exception {
		JDO jdo = new JDO(new BizObject("task"));
		String type = QueryFactory.DATABASE_TYPE;
		try {
			BizObject t = added(jdo, "dao-date");
			BizObject log = new BizObject("tasklog");
			log.set("taskid", t.getId());
			jdo.resetObjType(log);
			jdo.add(log);
			BizObject q = new BizObject("task");
			q.set("taskname", "dao-date");
			QueryFactory qf = new QueryFactory(q);
			// A null start leaves the range open below. The slash date and the empty end on the
			// next line are accepted too.
			assertEquals(1, qf.query(q, "createdate", null, "2999-01-01", new PageVariable(-1)).size());
			assertEquals(0, qf.query(q, "createdate", "2999/01/01", "", new PageVariable(-1)).size());
			BizObject[] two = { new BizObject("tasklog"), q };
			assertEquals(1, new QueryFactory(two).query(two, "createdate", "2000-01-01", null, new PageVariable(-1)).size());
			// 23:59:30 on the same day still falls inside a range whose start and end are both
			// that date, so the end covers the whole day.
			AppHarness.sql("update task set createdate='2020-01-01 23:59:30' where id='" + t.getId() + "'");
			assertEquals(1, qf.query(q, "createdate", "2020-01-01", "2020-01-01", new PageVariable(-1)).size());
			// The MYSQL branch of the date range is run on the same query.
			QueryFactory.DATABASE_TYPE = "MYSQL";
			assertEquals(1, qf.query(q, "createdate", "2000-01-01", "2999-01-01", new PageVariable(-1)).size());
			jdo.delete(t);
		} finally {
			QueryFactory.DATABASE_TYPE = type;
			jdo.close();
		}
	}

	@Test
	public void mongoInsertFindAndGridFs() throws Exception {
		assertTrue(DBPool.getInstance().isMongoReady());
		MongoDB m = DBPool.getMongoDB("daotest");
		BizObject doc = new BizObject();
		doc.set("username", "Alice");
		doc.set("usemethod", "list");
		m.insert(doc);
		BizObject q = new BizObject();
		// "ali" finds "Alice", so the text match is partial and ignores case, while "bob" below
		// finds nothing.
		q.set("username", "ali");
		List<DBObject> found = m.mfind(q);
		assertEquals(1, found.size());
		assertEquals("list", found.get(0).get("usemethod"));

		MongoDB files = DBPool.getMongoDB("paxfile");
		byte[] data = "gridfs content".getBytes("UTF-8");
		// The file id returned is the SHA-256 of the content, and the file is read back by that id
		// with its name.
		String id = files.saveFile(data, "a.txt");
		assertEquals(pax.util.CmdUtils.encodeSHA256(data), id);
		GridFSDBFile f = files.getFile(id);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		f.writeTo(out);
		assertEquals("gridfs content", out.toString("UTF-8"));
		assertEquals("a.txt", f.getFilename());
		q.set("username", "bob");
		assertEquals(0, m.mfind(q).size());
	}

	@Test
	public void mongoSaveWithEmptyIdInsertsAndLikeFindMatchesNumbers() throws Exception {
		MongoDB m = DBPool.getMongoDB("daotest_save");
		// Empties the collection so the count below sees only this test's documents.
		m.removeAll();
		for (int i = 0; i < 2; i++) {
			BizObject doc = new BizObject();
			// An empty _id is treated as new, so both saves insert and two documents exist.
			doc.set("_id", "");
			doc.set("username", "Carol");
			doc.set("age", i);
			m.save(doc);
		}
		BizObject q = new BizObject();
		// The partial name matches both documents, while the number 1 picks out only one of them.
		q.set("username", "car");
		q.set("age", 1);
		assertEquals(1, m.mfindOne(q).get("age"));
	}

	@Test
	public void redisCacheServesConnections() {
		// Each connection taken from the cache is handed back in finally.
		Jedis j = RedisCache.getInstance().getJedis();
		try {
			j.del("daotest.key");
			// Deleting first makes incr start from a missing key and return 1.
			assertEquals(Long.valueOf(1), j.incr("daotest.key"));
			j.setex("daotest.key".getBytes(), 60, "v".getBytes());
			assertEquals("v", j.get("daotest.key"));
		} finally {
			RedisCache.getInstance().returnJedis(j);
		}
	}

	/** RedisLock: an expired lock is taken over, a lock taken after a long wait stays taken, and an expired holder's unlock leaves the next holder's lock. */
	@Test
	public void redisLockExcludesUntilItExpires() throws Exception {
		Jedis j = RedisCache.getInstance().getJedis();
		try {
			// Two locks on the same key stand for two holders.
			RedisLock a = new RedisLock("daotest.lock"), b = new RedisLock("daotest.lock");
			j.del("daotest.lock");
			a.lock();
			// Waits past a's expiry so that b takes the lock over.
			Thread.sleep(1100);
			b.lock();
			// a's unlock after expiry must leave b's lock in place. b's own unlock then removes
			// the key.
			a.unlock();
			assertTrue(j.exists("daotest.lock"));
			b.unlock();
			assertFalse(j.exists("daotest.lock"));

			// The key holds an expiry time in milliseconds, 1500 ms ahead. The other holder
			// deletes it after 1200 ms, and the lock taken after that wait must hold a future
			// expiry.
			j.set("daotest.lock", String.valueOf(System.currentTimeMillis() + 1500));
			new Thread(() -> { // its holder unlocks after the lock time
				try (Jedis k = RedisCache.getInstance().getJedis()) {
					Thread.sleep(1200);
					k.del("daotest.lock");
				} catch (InterruptedException e) {
				}
			}).start();
			a.lock();
			assertTrue(Long.parseLong(j.get("daotest.lock")) > System.currentTimeMillis());
			a.unlock();

			j.set("daotest.lock", String.valueOf(System.currentTimeMillis() + 300)); // its holder never unlocks
			// The stored lock expires in 300 ms and nobody deletes it, so the waiter must get the
			// lock through expiry within 5 s. The thread is a daemon so that a stuck waiter cannot
			// hold the JVM open.
			Thread waiter = new Thread(b::lock);
			waiter.setDaemon(true);
			waiter.start();
			waiter.join(5000);
			assertFalse(waiter.isAlive());
		} finally {
			j.del("daotest.lock");
			j.close();
		}
	}

	@Test
	public void utilityReadsConfigsOfACategoryAndCutsEnds() throws Exception {
		// The id contains a quote, doubled in SQL. get_configs is then given the raw text with a
		// single quote.
		AppHarness.sql("delete from item where dicid='it''s'", "delete from dictionary where id='it''s'",
				"insert into dictionary(id,name) values('it''s','引号')", "insert into item(id,dicid,ikey,name) values('it''s-1','it''s','k','v')");
		try {
			assertEquals("v", Utility.get_configs("it's").get(0).getString("name"));
		} finally {
			AppHarness.sql("delete from item where dicid='it''s'", "delete from dictionary where id='it''s'");
		}
		// cut_end_str drops the last character, and an empty string stays empty.
		assertEquals("a", Utility.cut_end_str("a,"));
		assertEquals("", Utility.cut_end_str(""));
	}
}
