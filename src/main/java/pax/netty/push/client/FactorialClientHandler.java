/*
 * Client side of the number protocol. On connect it queues 1 through COUNT and sends them in one
 * flush. It then records each BigInteger reply and closes the channel after the COUNT-th. Another
 * thread can wait for that close through a latch before taking a copy of the results.
 */
package pax.netty.push.client;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * 阶乘客户端:连上后依次发送1到COUNT,收集服务端逐个返回的累计乘积,收齐后关闭连接
 */
public class FactorialClientHandler extends SimpleChannelInboundHandler<BigInteger> {

	static Logger logger = Logger.getLogger(FactorialClientHandler.class);

	public static final int COUNT = 10;

	private final List<BigInteger> answers = new ArrayList<BigInteger>();

	private final CountDownLatch closed = new CountDownLatch(1);

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		// Writes are only buffered here; the single flush after the loop sends them together.
		for (int i = 1; i <= COUNT; i++) {
			ctx.write(BigInteger.valueOf(i));
		}
		ctx.flush();
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, BigInteger msg) {
		synchronized (answers) {
			answers.add(msg);
		}
		if (answers.size() == COUNT) {
			logger.info("factorial of " + COUNT + " is " + msg);
			ctx.close();
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		// Releases waiters in getAnswers on any close, whether it follows the full answer set, an
		// error or the peer disconnecting.
		closed.countDown();
	}

	/**
	 * 等连接关闭(最多 timeout 毫秒)后返回收到的累计乘积,最后一个即 COUNT 的阶乘
	 */
	public List<BigInteger> getAnswers(long timeout) throws InterruptedException {
		// The await result is ignored, so on timeout the partial list collected so far is
		// returned.
		closed.await(timeout, TimeUnit.MILLISECONDS);
		synchronized (answers) {
			// Returns a copy, so the caller is unaffected by replies that arrive later.
			return new ArrayList<BigInteger>(answers);
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		logger.error("", cause);
		ctx.close();
	}
}
