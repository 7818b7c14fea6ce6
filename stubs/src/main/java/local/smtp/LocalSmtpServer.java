/*
 * Stand-in for a mail server (SMTP) that the program's notification mails go through, which cannot be had on this
 * machine. It hands the SMTP dialog on to SubEthaSMTP's server, on localhost: a sender must log in (AUTH PLAIN or
 * LOGIN) with the account the server was started with before it may send, another account is refused with 535, as a
 * mail server that requires authentication does (and printed). Every mail it receives is kept, in memory and as
 * "<number>.eml" in a folder, and printed: sender, recipient, subject and the decoded text.
 */
package local.smtp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import org.subethamail.smtp.auth.EasyAuthenticationHandlerFactory;
import org.subethamail.smtp.auth.LoginFailedException;
import org.subethamail.smtp.server.SMTPServer;

import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.internet.MimeMessage;

/** A small SMTP server on localhost that keeps and prints the mails it receives. */
public final class LocalSmtpServer implements AutoCloseable {

	/** A received mail: envelope sender and recipient, subject and decoded text. */
	public record Mail(String from, String to, String subject, String text) {
	}

	private final Path folder;

	private final List<Mail> mails = new ArrayList<>();

	private final SMTPServer server;

	private LocalSmtpServer(int port, String credential, Path folder) {
		this.folder = folder;
		int colon = credential.indexOf(':');
		String user = credential.substring(0, colon);
		String password = credential.substring(colon + 1);
		server = SMTPServer.port(port).bindAddress(InetAddress.getLoopbackAddress()).requireAuth(true)
				.authenticationHandlerFactory(new EasyAuthenticationHandlerFactory((name, secret, context) -> {
					if (!user.equals(name) || !password.equals(secret)) {
						System.out.println("Login of " + name + " refused");
						throw new LoginFailedException();
					}
				})).messageHandler((context, from, to, data) -> receive(from, to, data)).build();
	}

	/**
	 * Starts a server on the given port of localhost (0: a free one) that accepts mails from the account
	 * {@code user:password} and keeps them in the folder.
	 */
	public static LocalSmtpServer start(int port, String credential, Path folder) throws IOException {
		Files.createDirectories(folder);
		LocalSmtpServer smtp = new LocalSmtpServer(port, credential, folder);
		smtp.server.start();
		return smtp;
	}

	/** Starts the server with the arguments port, {@code user:password} and mail folder, until it is killed. */
	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.err.println("Usage: LocalSmtpServer <port> <user:password> <folder for the received mails>");
			System.exit(2);
		}
		LocalSmtpServer smtp = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
		System.out.println("SMTP stand-in at localhost:" + smtp.getPort() + " keeping the mails in " + args[2]);
	}

	/** Returns the port the server listens on. */
	public int getPort() {
		return server.getPortAllocated();
	}

	/** Returns the mails received so far. */
	public synchronized List<Mail> getMails() {
		return List.copyOf(mails);
	}

	@Override
	public void close() {
		server.stop();
	}

	/** Keeps, stores and prints a received mail. */
	private synchronized void receive(String from, String to, byte[] data) {
		Mail mail;
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(data));
			mail = new Mail(from, to, String.valueOf(message.getSubject()), String.valueOf(message.getContent()));
			try (Stream<Path> stored = Files.list(folder)) {
				Files.write(folder.resolve((stored.count() + 1) + ".eml"), data);
			}
		} catch (MessagingException | IOException e) {
			throw new IllegalStateException("The mail from " + from + " can't be read: " + e.getMessage(), e);
		}
		mails.add(mail);
		System.out.println("Mail from " + from + " to " + to + "\nSubject: " + mail.subject() + "\n\n" + mail.text()
				+ "\n");
	}
}
