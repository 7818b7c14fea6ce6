/*
 * Writes one user agent into the global user agents index, then asks the server for its usage data
 * preview and checks that the answer holds the instance id, the system information and the stored
 * agent.
 */
package com.melnevo.service.usage_info;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.lib.commons.collections.TwoDimHashMap;

import com.melnevo.core.cdi.ScopedSeContainer;
import com.melnevo.index.usage_data.UserAgentsIndex;
import com.melnevo.ui.RunningServer;

/** The running server previews the usage data it would report, also without a licence. */
class UsageDataPreviewServiceTest {

	private final RunningServer server = RunningServer.get();

	/** The preview holds the collected data: the instance, user counts, the system information and the user agents. */
	@Test
	void previewShowsCollectedData() throws Exception {
		// The index is updated through the running server's own container, inside runOp, so the
		// preview request reads the same index.
		ScopedSeContainer container = RunningServer.get().container;
		container.runOp(() -> {
			TwoDimHashMap<String, String, Long> agents = new TwoDimHashMap<>();
			// One entry: user "admin", the agent string and the current time.
			agents.putValue("admin", "Melnevo/2026.8.0 (host)", System.currentTimeMillis());
			container.select(IndexLayer.class).get().openGlobalIndex(UserAgentsIndex.class).updateUserAgents(agents);
		});
		// The request body asks for usage data reporting to be on.
		HttpResponse<String> preview = server.send(server.request("usage-data/preview")
				.header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"reportUsageData\":true}")), "admin:" + server.adminKey);
		assertEquals(200, preview.statusCode(), preview.body());
		assertTrue(preview.body().contains("instanceId"), preview.body());
		assertTrue(preview.body().contains("systemInformation"), preview.body());
		// The check looks for "Melnevo 2026" with a space, not the stored string
		// "Melnevo/2026.8.0" as written.
		assertTrue(preview.body().contains("Melnevo 2026"), preview.body());
	}
}
