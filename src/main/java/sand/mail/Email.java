/*
 * Plain holder for one outgoing mail's recipient text, subject and body; MailServer.sendMailAsyn
 * reads its three getters and sends them on its background thread.
 */
package sand.mail;

/**
 * 待发送的邮件
 */
public class Email {

	private String toAddress;

	private String subject;

	private String content;

	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
