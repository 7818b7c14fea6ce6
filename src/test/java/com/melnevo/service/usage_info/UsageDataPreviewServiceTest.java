package com.melnevo.service.usage_info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** The running server previews the usage data it would report, also without a licence. */
class UsageDataPreviewServiceTest {

	private final RunningServer server = RunningServer.get();

	/** The preview holds the collected data: the instance, user counts and the system information. */
	@Test
	void previewShowsCollectedData() throws Exception {
		HttpResponse<String> preview = server.send(server.request("usage-data/preview")
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"reportUsageData\":true}")), "admin:" + server.adminKey);
		assertEquals(200, preview.statusCode(), preview.body());
		assertTrue(preview.body().contains("instanceId"), preview.body());
		assertTrue(preview.body().contains("systemInformation"), preview.body());
	}
}
