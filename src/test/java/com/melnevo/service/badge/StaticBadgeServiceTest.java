package com.melnevo.service.badge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/**
 * Static badges through the running server's {@link StaticBadgeService} and
 * {@link com.melnevo.service.findings.badge.StaticFindingBadgeService}, without login.
 */
class StaticBadgeServiceTest {

	/** The metric badge is an SVG of the metric's name and value in the colour of its assessment. */
	@Test
	void metricBadgeIsServedAsSvg() throws Exception {
		RunningServer server = RunningServer.get();
		HttpResponse<String> badge = server.send(
				server.request("badges/metric/static?metric=Line%20Coverage&value=87%25&color=GREEN"), null);
		assertEquals(200, badge.statusCode(), badge.body());
		assertEquals("image/svg+xml", badge.headers().firstValue("Content-Type").orElse(""));
		assertTrue(badge.body().startsWith("<svg"), badge.body());
		assertTrue(badge.body().contains(">Line Coverage</text>"), badge.body());
		assertTrue(badge.body().contains(">87%</text>"), badge.body());
		assertTrue(badge.body().contains("fill=\"#339933\""), badge.body());
	}

	/** The findings badge shows the given counts of added, changed and removed findings; a missing count is 0. */
	@Test
	void findingsBadgeShowsGivenCounts() throws Exception {
		RunningServer server = RunningServer.get();
		HttpResponse<String> badge = server.send(server.request("badges/findings/static?added=3&removed=7"), null);
		assertEquals(200, badge.statusCode(), badge.body());
		assertEquals("image/svg+xml", badge.headers().firstValue("Content-Type").orElse(""));
		assertTrue(badge.body().contains("aria-label=\"findings +3 ~0 -7\""), badge.body());
	}
}
