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
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Tests the REST client ({@link Retrofit}) against the running server, a local port that refuses connections and a
 * local server that limits the request rate.
 */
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
				if (Arrays.stream(caller.getStackTrace())
						.anyMatch(frame -> frame.getMethodName().equals("defaultSleep"))) {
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

	/**
	 * A server that answers 429 with a Retry-After header given as an HTTP date is asked again after that
	 * date, and the client gets the answer of the second call.
	 */
	@Test
	void retriesAfterRateLimitWithHttpDate() throws Exception {
		String version = RunningServer.get().getAsAdmin("v5.8/version").body();
		AtomicInteger calls = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = version.getBytes(StandardCharsets.UTF_8);
			if (calls.incrementAndGet() == 1) {
				exchange.getResponseHeaders().add("Retry-After", DateTimeFormatter.RFC_1123_DATE_TIME
						.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(1)));
				exchange.sendResponseHeaders(429, -1);
			} else {
				exchange.getResponseHeaders().add("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/";
			ServiceApiInfo info = Retrofit.executeServiceCall(
					Retrofit.builder(url).create(IRemoteBackupExportApi.class).getMelnevoVersion()).orElseThrow();
			assertEquals(EServiceApiVersion.CURRENT_VERSION.getVersionNumber(), info.getApiVersion());
			assertEquals(2, calls.get());
		} finally {
			server.stop(0);
		}
	}

	private static int closedPort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
