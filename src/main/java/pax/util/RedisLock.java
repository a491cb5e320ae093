package pax.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import redis.clients.jedis.Jedis;

import sand.basic.Global;

import tool.cache.RedisCache;

/**
 * Lock held in Redis, where the key's value is the expiry time in milliseconds. Only lock and
 * unlock are implemented.
 */
public class RedisLock implements Lock {

	static int account = 0;

	long locktimeout = 1000;

	long waittimeout = 2000;

	String lockkey;

	public RedisLock(String key) {
		this.lockkey = key;
	}

	private AtomicBoolean state = new AtomicBoolean(false);

	// The expiry this thread stored when it took the lock; unlock deletes only that value.
	private ThreadLocal<String> held = new ThreadLocal<String>();

	@Override
	public void lock() {
		Jedis jedis = RedisCache.getInstance().getJedis();
		try {
			long now = System.currentTimeMillis();
			// The lock expires locktimeout + 1 ms after the attempt that takes it, 1001 ms by default.
			long expires = now + locktimeout + 1;
			String expiresStr = String.valueOf(expires);
			// 锁的值为过期时间戳，已过期的锁可以被抢占
			while (jedis.setnx(lockkey, expiresStr) != 1) {
				String currentValueStr = jedis.get(lockkey);
				// The holder's expiry has passed, so the lock may be taken over.
				if (currentValueStr != null && Long.parseLong(currentValueStr) < now) {
					// GETSET swaps in the new expiry atomically. Only the contender that gets back
					// the stale value has taken the lock. Any other contender sees the fresh value
					// and keeps waiting.
					String oldValueStr = jedis.getSet(lockkey, expiresStr);
					if (oldValueStr != null && Long.parseLong(oldValueStr) < now) {
						break;
					}
				}
				try {
					// Waits 100 ms between attempts.
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				now = System.currentTimeMillis();
				expires = now + locktimeout + 1;
				expiresStr = String.valueOf(expires);
			}
			held.set(expiresStr);
		} finally {
			if (jedis != null) {
				// Closing the connection in finally releases it even when parsing the stored value
				// throws.
				jedis.close();
			}
		}
	}

	@Override
	public void lockInterruptibly() throws InterruptedException {

	}

	@Override
	public boolean tryLock() {
		return false;
	}

	@Override
	public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
		return false;
	}

	@Override
	public void unlock() {
		Jedis jedis = RedisCache.getInstance().getJedis();
		try {
			long now = System.currentTimeMillis();
			String currentValueStr = jedis.get(lockkey);
			// The key is deleted only while it still holds this thread's expiry and that is ahead.
			// Once it has expired, or another caller has taken it over, the key is left in place.
			if (currentValueStr != null && currentValueStr.equals(held.get()) && Long.parseLong(currentValueStr) > now) {
				jedis.del(lockkey);

			}
		} finally {
			if (jedis != null) {
				jedis.close();
			}
		}

	}

	@Override
	public Condition newCondition() {
		// Conditions are not supported. This returns null.
		return null;
	}

	/**
	 * Demo: increments and decrements a shared counter while holding the lock on the given key.
	 */
	public static void sayhello(String key) {
		RedisLock lock = new RedisLock(key);
		lock.lock();
		try {
			account ++ ;
			System.out.println(Thread.currentThread().getName() + " locking ..." + account);
			System.out.println("Hello world!" +account);
			System.out.println(Thread.currentThread().getName() + " unlocking ..." + account);
			account -- ;
		} finally {
			lock.unlock();
		}

	}

	public static void main(String[] args) {
		Global.redis_ip = "192.168.1.198";
		ExecutorService executorService = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() * 2);
		for (int i = 0; i < 120; i++) {
			executorService.execute(new Runnable() {
				@Override
				public void run() {
					RedisLock.sayhello("10");
					RedisLock.sayhello("10");
					RedisLock.sayhello("10");
				}

			});
		}
	}

}
