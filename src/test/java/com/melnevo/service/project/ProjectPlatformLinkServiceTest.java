package com.melnevo.service.project;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** The link templates of a project's connectors, asked through the running server. */
class ProjectPlatformLinkServiceTest {

	/** A plain Git connector is on no platform that commits could be linked to, so it has no templates. */
	@Test
	void gitConnectorHasNoLinkTemplates() throws Exception {
		ProjectFixture.gitProject("links");
		HttpResponse<String> links = ProjectFixture.send("GET", "projects/links/linktemplates", null);
		assertEquals(200, links.statusCode(), links.body());
		assertEquals("{}", links.body());
	}
}
