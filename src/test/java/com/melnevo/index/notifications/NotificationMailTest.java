package com.melnevo.index.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.melnevo.service.reports.AnalyzedProject;
import com.melnevo.ui.RunningServer;
import com.melnevo.ui.ServerWorker;

import local.smtp.LocalSmtpServer;

/** The notification trigger mails the author of an analysed commit about the findings it added. */
class NotificationMailTest {

	/**
	 * A user with a mail address who may view the project commits a disabled test after the first analysis; the mail
	 * server refuses the notification while the server's mail account has a wrong password. After the password is
	 * mended, the next commit is analysed and its notification arrives at the SMTP stand-in with its finding.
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

		try (LocalSmtpServer smtp = LocalSmtpServer.start(0, "melnevo:mail-Pass1", Files.createTempDirectory("mails"))) {
			assertEquals(204, setMailServer(server, smtp, "wrong").statusCode());
			project.commit("RefusedTest", "notify-dev@example.com", System.currentTimeMillis() - 60_000);
			ServerWorker.runJobs("notify-mail", 500);
			assertEquals(List.of(), smtp.getMails());

			assertEquals(204, setMailServer(server, smtp, "mail-Pass1").statusCode());
			project.commit("NotifyTest", "notify-dev@example.com", System.currentTimeMillis());
			ServerWorker.runJobs("notify-mail", 500);
			assertEquals(1, smtp.getMails().size(), smtp.getMails().toString());
			LocalSmtpServer.Mail mail = smtp.getMails().getFirst();
			assertEquals("notify-dev@example.com", mail.to());
			assertTrue(mail.text().contains("Hello No Tify")
					&& mail.text().contains("Avoid disabled JUnit tests (NotifyTest.java:5)")
					&& !mail.text().contains("RefusedTest"), mail.text());
		}
	}

	/** Sets the SMTP stand-in as the server's mail server, with its account and the given password. */
	private static HttpResponse<String> setMailServer(RunningServer server, LocalSmtpServer smtp, String password)
			throws Exception {
		return server.send(server.request("options/server/mail.options").header("Content-Type", "application/json")
				.PUT(BodyPublishers.ofString("{\"host\":\"localhost\",\"port\":" + smtp.getPort() + ",\"username\":"
						+ "\"melnevo\",\"password\":\"" + password + "\",\"sender\":\"melnevo@example.com\"}")),
				"admin:" + server.adminKey);
	}
}
