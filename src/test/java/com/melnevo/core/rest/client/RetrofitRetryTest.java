package com.melnevo.core.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.service.admin.backup.IRemoteBackupExportApi;
import com.melnevo.service.version.EServiceApiVersion;
import com.melnevo.service.version.ServiceApiInfo;
import com.melnevo.ui.RunningServer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Tests the REST client ({@link Retrofit}) against the running server and a local port that refuses connections. */
class RetrofitRetryTest {

	/** The client reads the running server's API version, which answers without the legacy API toggle. */
	@Test
	void readsRunningServersApiVersion() throws Exception {
		String server = RunningServer.get().api.replaceFirst("api/$", "");
		ServiceApiInfo info = Retrofit.executeServiceCall(
				Retrofit.builder(server).create(IRemoteBackupExportApi.class).getMelnevoVersion()).orElseThrow();
		assertEquals(EServiceApiVersion.CURRENT_VERSION.getVersionNumber(), info.getApiVersion());
	}

	/**
	 * The default policy retries only timeouts and reset connections, so a refused connection fails at once; a policy
	 * that names refused connections retries them as often as it says before giving up.
	 */
	@Test
	void retriesRefusedConnectionAsPolicySays() throws IOException {
		String url = "http://localhost:" + closedPort();

		ServiceCallException failure = assertThrows(ServiceCallException.class, () -> Retrofit.executeServiceCall(
				Retrofit.builder(url).create(IRemoteBackupExportApi.class).getMelnevoVersion()));
		assertInstanceOf(ConnectException.class, failure.getCause());

		HttpRequestRetryPolicy retryRefused = new HttpRequestRetryPolicy(2, Duration.ofMillis(1),
				Map.of(ConnectException.class, HttpRequestRetryPolicy.RETRY_ALL_MESSAGES_FILTER));
		failure = assertThrows(ServiceCallException.class, () -> Retrofit.executeServiceCall(Retrofit.builder(url)
				.withRetryPolicy(retryRefused).create(IRemoteBackupExportApi.class).getMelnevoVersion()));
		assertTrue(failure.getCause().getMessage().endsWith("even after 2 retries"), failure.getMessage());
		assertEquals(ConnectException.class, failure.getCause().getCause().getClass());
	}

	/** A thread interrupted while waiting for a retry stops retrying and fails with the interruption. */
	@Test
	void interruptDuringRetryWaitStopsRetrying() throws Exception {
		String url = "http://localhost:" + closedPort();
		HttpRequestRetryPolicy retryRefused = new HttpRequestRetryPolicy(2, Duration.ofSeconds(2),
				Map.of(ConnectException.class, HttpRequestRetryPolicy.RETRY_ALL_MESSAGES_FILTER));
		IRemoteBackupExportApi api = Retrofit.builder(url).withRetryPolicy(retryRefused)
				.create(IRemoteBackupExportApi.class);
		Thread caller = Thread.currentThread();
		Thread interrupter = new Thread(() -> {
			// interrupts the caller once it waits before its first retry
			long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
			while (System.nanoTime() < deadline) {
				if (Arrays.stream(caller.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals("defaultSleep"))) {
					caller.interrupt();
					return;
				}
				Thread.onSpinWait();
			}
		});
		interrupter.start();
		try {
			ServiceCallException failure = assertThrows(ServiceCallException.class,
					() -> Retrofit.executeServiceCall(api.getMelnevoVersion()));
			assertInstanceOf(InterruptedIOException.class, failure.getCause());
		} finally {
			// the interceptor keeps the caller's interrupt flag set; it is cleared before waiting for the interrupter
			Thread.interrupted();
			interrupter.join();
		}
	}

	private static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
