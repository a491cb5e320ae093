package pax.netty.push.client;

import java.math.BigInteger;

import org.apache.log4j.Logger;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * 阶乘客户端:连上后依次发送1到COUNT,服务端逐个返回累计的阶乘,收齐后关闭连接
 */
public class FactorialClientHandler extends SimpleChannelInboundHandler<BigInteger> {

	static Logger logger = Logger.getLogger(FactorialClientHandler.class);

	public static final int COUNT = 10;

	private int received = 0;

	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		for (int i = 1; i <= COUNT; i++) {
			ctx.write(BigInteger.valueOf(i));
		}
		ctx.flush();
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, BigInteger msg) {
		received++;
		if (received == COUNT) {
			logger.info("factorial of " + COUNT + " is " + msg);
			ctx.close();
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		logger.error("", cause);
		ctx.close();
	}
}
