/*
 * Sends plain-text mail by speaking SMTP directly over a socket. Both public entry points go
 * through send, which reads host, port and sender from GlobalConfig on every call, so a setting
 * change applies to the next message. sendMailSyn blocks and reports success. sendMailAsyn queues
 * the work on one shared thread and drops the result, so failures show only in the log. Each SMTP
 * step writes a command and then requires a given reply code through expect; any mismatch or
 * IOException aborts the whole message.
 */
package sand.mail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

import sand.basic.GlobalConfig;

import tool.dao.BizObject;

/**
 * 以SMTP(不认证、不加密)发送邮件。服务器取配置 mail_host(默认127.0.0.1)、mail_port(默认25),
 * 发件人取 mail_from(默认 erp@localhost)。
 */
public class MailServer {

	static Logger logger = Logger.getLogger(MailServer.class);

	private static final int TIMEOUT = 10000;

	/**
	 * With one thread, queued messages go out one at a time in submission order; as a daemon
	 * thread it does not keep the JVM alive.
	 */
	private static final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "mail-sender");
		t.setDaemon(true);
		return t;
	});

	/**
	 * 同步发送,email 中取 toaddr、subject、content
	 * @return 是否发送成功
	 */
	public static boolean sendMailSyn(BizObject email) {
		return send(email.getString("toaddr"), email.getString("subject"), email.getString("content"));
	}

	/**
	 * 异步发送
	 */
	public static void sendMailAsyn(final Email email) {
		sender.execute(() -> send(email.getToAddress(), email.getSubject(), email.getContent()));
	}

	private static boolean send(String to, String subject, String content) {
		if (to == null || to.trim().equals("")) {
			logger.error("邮件发送失败:没有收件人");
			return false;
		}
		String host = setting("mail_host", "127.0.0.1");
		String from = setting("mail_from", "erp@localhost");
		int port;
		try {
			// A non-numeric mail_port falls back to port 25 instead of failing the send.
			port = Integer.parseInt(setting("mail_port", "25"));
		} catch (NumberFormatException e) {
			port = 25;
		}
		String[] rcpts = to.trim().split("[,;\\s]+");
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			// The same ten-second limit bounds the connect and every later read, so a silent
			// server ends the send with an IOException.
			socket.setSoTimeout(TIMEOUT);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			OutputStream out = socket.getOutputStream();
			expect(in, 220);
			command(out, in, "HELO localhost", 250);
			command(out, in, "MAIL FROM:<" + from + ">", 250);
			for (String rcpt : rcpts) {
				if (!rcpt.equals("")) {
					command(out, in, "RCPT TO:<" + rcpt + ">", 250);
				}
			}
			command(out, in, "DATA", 354);
			StringBuilder msg = new StringBuilder();
			msg.append("From: <").append(from).append(">\r\n");
			msg.append("To: ").append(String.join(", ", rcpts)).append("\r\n");
			msg.append("Subject: =?UTF-8?B?").append(b64(subject == null ? "" : subject)).append("?=\r\n");
			msg.append("Date: ").append(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date())).append("\r\n");
			msg.append("MIME-Version: 1.0\r\n");
			msg.append("Content-Type: text/plain; charset=UTF-8\r\n");
			msg.append("Content-Transfer-Encoding: base64\r\n\r\n");
			// The MIME encoder wraps lines at 76 characters with CRLF, and base64 has no dot, so
			// no body line can start with a dot and need dot-stuffing before the terminating line.
			String body = Base64.getMimeEncoder().encodeToString((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
			msg.append(body).append("\r\n.\r\n");
			out.write(msg.toString().getBytes(StandardCharsets.US_ASCII));
			out.flush();
			expect(in, 250);
			command(out, in, "QUIT", 221);
			logger.info("邮件已发送 " + to);
			return true;
		} catch (IOException e) {
			logger.error("邮件发送失败 " + to + " : " + e.getMessage());
			return false;
		}
	}

	private static void command(OutputStream out, BufferedReader in, String cmd, int code) throws IOException {
		out.write((cmd + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
		expect(in, code);
	}

	/**
	 * 读取应答(含多行应答),应答码不符时抛出IOException
	 */
	private static void expect(BufferedReader in, int code) throws IOException {
		String line;
		do {
			line = in.readLine();
			if (line == null) {
				throw new IOException("smtp connection closed");
			}
		} while (line.length() > 3 && line.charAt(3) == '-');
		// Multi-line replies such as "250-SIZE" then "250 OK" are read to the last line, and only
		// that line's code is compared.
		if (!line.startsWith(String.valueOf(code))) {
			throw new IOException("smtp: " + line);
		}
	}

	private static String b64(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	private static String setting(String key, String def) {
		String v = GlobalConfig.readProperty(key);
		return v == null || v.trim().equals("") ? def : v.trim();
	}
}
