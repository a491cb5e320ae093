/*
 * Netty server handler that keeps a running product of the BigInteger values a connection sends
 * and replies with the new product after each one. A static counter tracks open connections and
 * prints to standard output as they open and close. Each opened channel is added to a group and
 * sent an empty string, and any error prints a stack trace and closes the channel.
 */
package pax.netty.push;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelId;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicInteger;

public class PaxPushServerHandler extends
		SimpleChannelInboundHandler<BigInteger> {
	/**
	 * Both fields belong to the instance, so a fresh handler per channel keeps each connection's
	 * product separate; reading 2, 3, then 4 replies 2, 6, 24.
	 */
	private BigInteger lastMultiplier = new BigInteger("1");
	private BigInteger factorial = new BigInteger("1");

	@Override
	public void channelRead0(ChannelHandlerContext ctx, BigInteger msg)
			throws Exception {
		// Calculate the cumulative factorial and send it to the client.
		lastMultiplier = msg;
		factorial = factorial.multiply(msg);
		ctx.writeAndFlush(factorial);
	}

	/**
	 * Static and atomic, so it counts across all handler instances and threads.
	 */
	public static AtomicInteger count = new AtomicInteger(0);
	ChannelGroup allChannels = new DefaultChannelGroup("ChannelGroups",
			GlobalEventExecutor.INSTANCE);

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		int i = count.incrementAndGet();
		System.out.print(i + " ");
		ChannelId id = ctx.channel().id();
		System.out.println(id);

		allChannels.add(ctx.channel());
		allChannels.find(id).write("");
	}

	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		int i = count.decrementAndGet();
		System.out.print("-" + i);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause)
			throws Exception {
		cause.printStackTrace();
		// Closing fires channelInactive, which lowers the connection count again.
		ctx.close();
	}
}
