/*
 * Tests the push server end to end. A server is started once for the class and clients are
 * connected to it through the FactorialClientInitializer pipeline, all sharing one static event
 * loop group. Each client's answers are compared with the running products of 1 to COUNT. One test
 * runs the server class in a child JVM on the configured push_port. Another polls the static
 * connection counter in PaxPushServerHandler, so its checks are relative to the count before it
 * opened a socket.
 */
package pax.netty.push;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import pax.netty.push.client.FactorialClientHandler;
import pax.netty.push.client.FactorialClientInitializer;
import sand.basic.GlobalConfig;

/**
 * The push server answering clients built by FactorialClientInitializer: gzip and the number codec on both sides.
 */
public class PushTest {
	static EventLoopGroup group = new NioEventLoopGroup();
	static Channel server;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		server = PaxPushServer.start(0);
		// The port the channel actually bound is read from its local address, and every test
		// except the child-process one connects to it.
		port = ((InetSocketAddress) server.localAddress()).getPort();
	}

	@AfterClass
	public static void stop() {
		server.close();
		group.shutdownGracefully();
	}

	static FactorialClientHandler client(int port) throws Exception {
		Bootstrap b = new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new FactorialClientInitializer());
		// sync() waits for the connect, then the handler is taken from that channel's pipeline so
		// the caller reads what that one connection received.
		return b.connect("127.0.0.1", port).sync().channel().pipeline().get(FactorialClientHandler.class);
	}

	/**
	 * Running products of 1 to COUNT, for example 1, 2, 6, 24 for the first four, which is what
	 * the server sends back one by one.
	 */
	static List<BigInteger> runningProducts() {
		List<BigInteger> l = new ArrayList<BigInteger>();
		BigInteger f = BigInteger.ONE;
		for (int i = 1; i <= FactorialClientHandler.COUNT; i++)
			l.add(f = f.multiply(BigInteger.valueOf(i)));
		return l;
	}

	static void awaitCount(int n) throws InterruptedException {
		// Up to 100 polls 50 ms apart, about 5 s, before the assertion reports the actual count.
		for (int i = 0; i < 100 && PaxPushServerHandler.count.get() != n; i++)
			Thread.sleep(50);
		assertEquals(n, PaxPushServerHandler.count.get());
	}

	@Test
	public void commandStartsServerOnThePortOfTheSettings() throws Exception {
		int settings = Integer.parseInt(GlobalConfig.readProperty("push_port"));
		// Same JVM binary and classpath, running PaxPushServer's main so it reads the port from
		// the settings itself; inheritIO shows the child's output here.
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), PaxPushServer.class.getName()).inheritIO().start();
		try {
			FactorialClientHandler c = null;
			// The child needs time to bind, so connecting is retried every 100 ms, and the last
			// failure is rethrown after 101 attempts.
			for (int i = 0; c == null; i++) {
				try {
					c = client(settings);
				} catch (Exception e) {
					if (i == 100)
						throw e;
					Thread.sleep(100);
				}
			}
			List<BigInteger> answers = c.getAnswers(5000);
			// 3628800 is 10!, the final running product.
			assertEquals(new BigInteger("3628800"), answers.get(answers.size() - 1));
		} finally {
			// In finally so a failed assertion never leaves the child server holding the settings
			// port.
			p.destroy();
		}
	}

	@Test
	public void clientSendsOneToNAndGetsTheFactorialLast() throws Exception {
		assertEquals(runningProducts(), client(port).getAnswers(5000));
	}

	@Test
	public void twoClientsAtOnceGetTheirOwnProducts() throws Exception {
		FactorialClientHandler a = client(port), b = client(port);
		assertEquals(runningProducts(), a.getAnswers(5000));
		assertEquals(runningProducts(), b.getAnswers(5000));
	}

	@Test
	public void closingClientIsCountedOff() throws Exception {
		int before = PaxPushServerHandler.count.get();
		// A plain socket with no client pipeline, so only opening and closing the connection moves
		// the counter.
		Socket s = new Socket("127.0.0.1", port);
		awaitCount(before + 1);
		s.close();
		awaitCount(before);
	}
}
