package com.melnevo.index.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.http.HttpRequest.BodyPublishers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.melnevo.service.reports.AnalyzedProject;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

/** The notification trigger mails the author of an analysed commit about the findings it added. */
class NotificationMailTest {

	/**
	 * A user with a mail address who may view the project commits a disabled test after the first analysis; the next
	 * jobs analyse the commit and its notification trigger mails him through the configured SMTP server.
	 */
	@Test
	void authorIsMailedAboutAddedFindings() throws Exception {
		RunningServer server = RunningServer.get();
		String admin = "admin:" + server.adminKey;
		AnalyzedProject project = AnalyzedProject.create("notify-mail", "first@example.com");
		assertTrue(ServerWorker.runJobs("notify-mail", 500) > 0);
		assertEquals(204, server.send(server.request("users/notify-dev").header("Content-Type", "application/json")
				.PUT(BodyPublishers.ofString("{\"firstName\":\"No\",\"lastName\":\"Tify\",\"emailAddress\":"
						+ "\"notify-dev@example.com\",\"password\":\"notify-Pass1\"}")), admin).statusCode());
		assertEquals(204, server.send(server.request("roles/project-role-assignments/notify-mail").header(
				"Content-Type", "application/json").POST(BodyPublishers.ofString("{\"additions\":[{\"subjectType\":"
						+ "\"USER\",\"subjectId\":\"notify-dev\",\"roleName\":\"Observer\"}],\"removals\":[]}")),
				admin).statusCode());

		try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			CompletableFuture<String> mail = CompletableFuture.supplyAsync(() -> receiveMail(smtp));
			assertEquals(204, server.send(server.request("options/server/mail.options").header("Content-Type",
					"application/json").PUT(BodyPublishers.ofString("{\"host\":\"localhost\",\"port\":"
							+ smtp.getLocalPort() + ",\"sender\":\"melnevo@example.com\"}")), admin).statusCode());
			project.commit("NotifyTest", "notify-dev@example.com", System.currentTimeMillis());
			ServerWorker.runJobs("notify-mail", 500);

			String received = mail.get(30, TimeUnit.SECONDS);
			assertTrue(received.contains("RCPT TO:<notify-dev@example.com>"), received);
			String body = new String(Base64.getMimeDecoder().decode(received.substring(received.indexOf("\r\n\r\n"))
					.trim()), StandardCharsets.UTF_8);
			assertTrue(body.contains("Hello No Tify")
					&& body.contains("Avoid disabled JUnit tests (NotifyTest.java:5)"), body);
		}
	}

	/** Answers one SMTP dialog and returns the recipient lines and the message. */
	private static String receiveMail(ServerSocket smtp) {
		try (Socket socket = smtp.accept()) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
					StandardCharsets.UTF_8));
			OutputStream out = socket.getOutputStream();
			out.write("220 test\r\n".getBytes(StandardCharsets.US_ASCII));
			StringBuilder received = new StringBuilder();
			for (String line = in.readLine(); line != null && !line.equals("QUIT"); line = in.readLine()) {
				String answer = "250 ok";
				if (line.startsWith("RCPT")) {
					received.append(line).append("\r\n");
				} else if (line.equals("DATA")) {
					out.write("354 go\r\n".getBytes(StandardCharsets.US_ASCII));
					for (String data = in.readLine(); !data.equals("."); data = in.readLine()) {
						received.append(data).append("\r\n");
					}
				}
				out.write((answer + "\r\n").getBytes(StandardCharsets.US_ASCII));
			}
			out.write("221 bye\r\n".getBytes(StandardCharsets.US_ASCII));
			return received.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
