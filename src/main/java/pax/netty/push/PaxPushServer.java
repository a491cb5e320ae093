/*
 * Starts a Netty TCP server whose per-connection pipeline gzips the byte stream and, inside that,
 * frames numbers before handing them to PaxPushServerHandler. start binds and returns the
 * listening channel without blocking. Closing that channel shuts both event loop groups down, and
 * main simply blocks until that close.
 */
package pax.netty.push;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.compression.ZlibCodecFactory;
import io.netty.handler.codec.compression.ZlibWrapper;

import org.apache.log4j.Logger;

import sand.basic.GlobalConfig;

/**
 * 推送服务:在设置 push_port 的端口上监听,管道与客户端(FactorialClientInitializer)相同:
 * gzip 压缩、数字编解码,每个连接一个 PaxPushServerHandler
 */
public class PaxPushServer {

	static Logger logger = Logger.getLogger(PaxPushServer.class);

	/**
	 * 在端口上启动服务(0 为任选端口),返回监听的 channel;channel 关闭时释放线程
	 */
	public static Channel start(int port) throws InterruptedException {
		// One boss thread accepts connections; the worker group, sized by Netty's default, handles
		// their I/O.
		final EventLoopGroup boss = new NioEventLoopGroup(1);
		final EventLoopGroup worker = new NioEventLoopGroup();
		ServerBootstrap b = new ServerBootstrap();
		b.group(boss, worker).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					public void initChannel(SocketChannel ch) {
						ChannelPipeline pipeline = ch.pipeline();
						// Order matters: inbound bytes are gunzipped before BigIntegerDecoder sees
						// them, and frames leaving NumberEncoder pass back through the gzip
						// encoder, which sits nearer the socket.
						pipeline.addLast(ZlibCodecFactory.newZlibEncoder(ZlibWrapper.GZIP));
						pipeline.addLast(ZlibCodecFactory.newZlibDecoder(ZlibWrapper.GZIP));
						pipeline.addLast(new BigIntegerDecoder());
						pipeline.addLast(new NumberEncoder());
						pipeline.addLast(new PaxPushServerHandler());
					}
				});
		// sync waits for the bind and rethrows its failure, e.g. a port already in use.
		Channel ch = b.bind(port).sync().channel();
		ch.closeFuture().addListener(f -> {
			boss.shutdownGracefully();
			worker.shutdownGracefully();
		});
		logger.info("push server listening on " + ch.localAddress());
		return ch;
	}

	public static void main(String[] args) throws Exception {
		// The port comes from the push_port setting, with 9090 passed as the default; a
		// non-numeric value throws NumberFormatException.
		int port = Integer.parseInt(GlobalConfig.readProperty("push_port", "9090"));
		start(port).closeFuture().sync();
	}
}
