package com.melnevo.core.mail;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.index.schema.GlobalStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Sends e-mails through the SMTP server configured in the server options ({@link SmtpServerOptions}), adding the
 * custom header and footer ({@link CustomMailOption}).
 */
public class MailSender {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Timeout of connecting and reading in milliseconds. */
	private static final int TIMEOUT_MILLIS = 30_000;

	/** The line separator of SMTP. */
	private static final String CRLF = "\r\n";

	/** Returns the option whether notification mails are sent. */
	public static MailNotificationOption getNotificationOption(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(MailNotificationOption.OPTION_NAME,
				MailNotificationOption.class, serverOptionIndex);
	}

	/** Returns the configured SMTP server. */
	public static SmtpServerOptions getSmtpServerOptions(ServerOptionIndex serverOptionIndex)
			throws StorageException {
		return ServerOptionRegistry.getInstance().getServerOption(SmtpServerOptions.OPTION_NAME,
				SmtpServerOptions.class, serverOptionIndex);
	}

	/** Sends an HTML mail to the recipients through the server configured in the given storage. */
	public void sendHtmlMail(List<String> recipients, String subject, String htmlContent,
			GlobalStorageSystem globalStorageSystem) throws MailException, StorageException {
		sendMail(recipients, subject, htmlContent, true, globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
	}

	/** Sends a plain text mail to the recipients through the server configured in the given storage. */
	public void sendTextMail(List<String> recipients, String subject, String textContent,
			GlobalStorageSystem globalStorageSystem) throws MailException, StorageException {
		sendMail(recipients, subject, textContent, false,
				globalStorageSystem.openGlobalIndex(ServerOptionIndex.class));
	}

	/** Sends the mail with the configured header and footer. */
	private static void sendMail(List<String> recipients, String subject, String content, boolean html,
			ServerOptionIndex serverOptionIndex) throws MailException, StorageException {
		if (recipients.isEmpty()) {
			return;
		}
		SmtpServerOptions server = getSmtpServerOptions(serverOptionIndex);
		if (!server.isConfigured()) {
			throw new MailException("No mail server is configured (server option " + SmtpServerOptions.OPTION_NAME
					+ ").");
		}
		CustomMailOption custom = ServerOptionRegistry.getInstance().getServerOption(CustomMailOption.OPTION_NAME,
				CustomMailOption.class, serverOptionIndex);
		String separator = html ? "<br>" : "\n";
		StringBuilder body = new StringBuilder();
		if (!StringUtils.isEmpty(custom.header)) {
			body.append(custom.header).append(separator);
		}
		body.append(content);
		if (!StringUtils.isEmpty(custom.footer)) {
			body.append(separator).append(custom.footer);
		}
		send(server, recipients, subject, body.toString(), html);
	}

	/** Sends the mail through the server. */
	public static void send(SmtpServerOptions server, List<String> recipients, String subject, String body,
			boolean html) throws MailException {
		for (String recipient : recipients) {
			checkAddress(recipient);
		}
		checkAddress(server.sender);
		try (Socket socket = openSocket(server)) {
			SmtpConnection connection = new SmtpConnection(socket);
			connection.expect(220);
			connection.command("EHLO " + getLocalHostName(), 250);
			if (server.security == SmtpServerOptions.ESecurity.STARTTLS) {
				connection.command("STARTTLS", 220);
				connection = new SmtpConnection(startTls(socket, server));
				connection.command("EHLO " + getLocalHostName(), 250);
			}
			if (!StringUtils.isEmpty(server.username)) {
				String credentials = "\0" + server.username + "\0" + server.password;
				connection.command("AUTH PLAIN " + base64(credentials), 235);
			}
			connection.command("MAIL FROM:<" + server.sender + ">", 250);
			for (String recipient : recipients) {
				connection.command("RCPT TO:<" + recipient + ">", 250, 251);
			}
			connection.command("DATA", 354);
			connection.write(createMessage(server.sender, recipients, subject, body, html) + CRLF + ".");
			connection.expect(250);
			connection.command("QUIT", 221);
			LOGGER.debug("Sent mail '{}' to {}", subject, recipients);
		} catch (IOException e) {
			throw new MailException("Sending the mail to " + recipients + " through " + server.host + ":"
					+ server.port + " failed: " + e.getMessage(), e);
		}
	}

	/** Opens the (possibly TLS) connection to the server. */
	private static Socket openSocket(SmtpServerOptions server) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(server.host, server.port), TIMEOUT_MILLIS);
			socket.setSoTimeout(TIMEOUT_MILLIS);
			if (server.security == SmtpServerOptions.ESecurity.SSL) {
				return startTls(socket, server);
			}
		} catch (IOException | RuntimeException e) {
			socket.close();
			throw e;
		}
		return socket;
	}

	/** Layers TLS over the connected socket; the handshake checks that the certificate matches the host name. */
	private static SSLSocket startTls(Socket socket, SmtpServerOptions server) throws IOException {
		SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket,
				server.host, server.port, true);
		SSLParameters parameters = sslSocket.getSSLParameters();
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(parameters);
		sslSocket.startHandshake();
		return sslSocket;
	}

	/** Creates the message (headers and base64 encoded body). */
	private static String createMessage(String sender, List<String> recipients, String subject, String body,
			boolean html) {
		StringBuilder message = new StringBuilder();
		message.append("From: ").append(sender).append(CRLF);
		message.append("To: ").append(String.join(", ", recipients)).append(CRLF);
		message.append("Subject: =?UTF-8?B?").append(base64(subject)).append("?=").append(CRLF);
		message.append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now()))
				.append(CRLF);
		message.append("Message-ID: <").append(UUID.randomUUID()).append('@').append(getLocalHostName())
				.append('>').append(CRLF);
		message.append("MIME-Version: 1.0").append(CRLF);
		message.append("Content-Type: ").append(html ? "text/html" : "text/plain").append("; charset=UTF-8")
				.append(CRLF);
		message.append("Content-Transfer-Encoding: base64").append(CRLF).append(CRLF);
		message.append(Base64.getMimeEncoder(76, CRLF.getBytes(StandardCharsets.US_ASCII))
				.encodeToString(body.getBytes(StandardCharsets.UTF_8)));
		return message.toString();
	}

	/** Rejects addresses that could inject SMTP commands or headers. */
	private static void checkAddress(String address) throws MailException {
		if (StringUtils.isEmpty(address) || !address.contains("@") || address.contains("\r")
				|| address.contains("\n") || address.contains("<") || address.contains(">")) {
			throw new MailException("Invalid mail address: " + address);
		}
	}

	/** Returns the name of this host for the greeting. */
	private static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getCanonicalHostName();
		} catch (IOException e) {
			return "localhost";
		}
	}

	/** Returns the UTF-8 bytes of the text in base64. */
	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/** The command/response dialog with an SMTP server. */
	private static final class SmtpConnection {

		private final BufferedReader reader;

		private final OutputStream output;

		private SmtpConnection(Socket socket) throws IOException {
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			output = socket.getOutputStream();
		}

		/** Sends the command and expects one of the response codes. */
		private void command(String command, int... expectedCodes) throws IOException {
			write(command);
			expect(expectedCodes);
		}

		/** Sends a line. */
		private void write(String line) throws IOException {
			output.write((line + CRLF).getBytes(StandardCharsets.UTF_8));
			output.flush();
		}

		/** Reads the (possibly multi-line) response and checks its code. */
		private void expect(int... expectedCodes) throws IOException {
			StringBuilder response = new StringBuilder();
			String line;
			do {
				line = reader.readLine();
				if (line == null) {
					throw new IOException("The mail server closed the connection");
				}
				response.append(line).append('\n');
			} while (line.length() > 3 && line.charAt(3) == '-');
			int code;
			try {
				code = Integer.parseInt(line.substring(0, Math.min(3, line.length())));
			} catch (NumberFormatException e) {
				throw new IOException("Unexpected response of the mail server: " + response.toString().trim());
			}
			for (int expectedCode : expectedCodes) {
				if (code == expectedCode) {
					return;
				}
			}
			throw new IOException("The mail server answered: " + response.toString().trim());
		}
	}

	/** Signals that a mail could not be sent. */
	public static class MailException extends Exception {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public MailException(String message) {
			super(message);
		}

		/** Constructor. */
		public MailException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
