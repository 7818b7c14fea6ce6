package com.melnevo.service.portfolio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.shared.ProjectInfo;

import com.melnevo.core.option.project.ProjectOptionIndex;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.ui.RunningServer;

import jakarta.enterprise.inject.spi.CDI;

/** The portfolio through the running server's {@link PortfolioOverviewService}. */
class PortfolioOverviewServiceTest {

	/**
	 * The preview of an overview without a query lists the portfolio entries configured in the projects' options: a
	 * project created through the API shows up once it has an entry, under the entry's name.
	 */
	@Test
	void portfolioListsTheConfiguredEntries() throws Exception {
		RunningServer server = RunningServer.get();
		String admin = "admin:" + server.adminKey;
		HttpResponse<String> project = server.send(server.request("projects").header("Content-Type",
				"application/json").POST(BodyPublishers.ofString("{\"name\":\"reports3-portfolio\",\"publicIds\":"
						+ "[\"reports3-portfolio\"],\"codeScopes\":[{\"name\":\"Default\",\"profile\":\"Java (default)\"}]}")),
				admin);
		assertEquals(201, project.statusCode(), project.body());
		assertFalse(preview(server).contains("reports3-portfolio"));

		IndexLayer indexLayer = CDI.current().select(IndexLayer.class).get();
		ProjectInfo info = indexLayer.resolveProject("reports3-portfolio");
		PortfolioEntryOption entry = new PortfolioEntryOption();
		entry.integrateExistingOption(null);
		ProjectOptionRegistry.getInstance().putOption("<p>", PortfolioEntryOption.OPTION_ID,
				PortfolioEntryOption.DEFAULT_ENTRY_SELECTOR, entry,
				indexLayer.openProjectIndex(info, ProjectOptionIndex.class, null));
		String body = preview(server);
		assertTrue(body.contains("reports3-portfolio") && body.contains(entry.getEntryId().toString()), body);
	}

	/** Returns the preview of an overview of the last 30 days without columns and query. */
	private static String preview(RunningServer server) throws Exception {
		HttpResponse<String> preview = server.send(server.request("portfolio-overviews/preview").header("Content-Type",
				"application/json").POST(BodyPublishers.ofString("{\"startDate\":{\"type\":\"TIMESPAN\",\"value\":30},"
						+ "\"endDate\":{\"type\":\"TIMESTAMP\",\"value\":" + System.currentTimeMillis()
						+ "},\"columns\":[],\"visuals\":[],\"query\":\"\",\"showSummaryRow\":false}")),
				"admin:" + server.adminKey);
		assertEquals(200, preview.statusCode(), preview.body());
		return preview.body();
	}
}
