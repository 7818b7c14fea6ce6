package org.solmerio.engine.service.resource;

import com.google.common.annotations.VisibleForTesting;
import com.melnevo.commons.MelnevoInstallationUtils;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.client.HttpClientUtils;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import com.melnevo.core.analysis.configuration.model.EAnalysisTool;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.date.DurationUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Downloads the Model Advisor documentation from the Mathworks website and creates one file for every check
 * description. These files are used as finding descriptions to override the default messages. If you want to use your
 * generated files, copy them to the "finding-descriptions" folder in the config-folder of melnevo. This makes them
 * override the default descriptions.
 */
@Path("api/debug/generate-findings-descriptions/model-advisor")
public class GenerateModelAdvisorFindingsDescriptionOverrideFilesService extends ApiBase {
	/**
	 * Default source page, also used as the base for resolving relative links when the page is
	 * read from a local file.
	 */
	private static final URI MATHWORKS_MODEL_ADVISOR_DOC_PAGE = URI
			.create("https://de.mathworks.com/help/slcheck/ref/mab-jmaab-model-advisor-checks.html");

	/** Downloads model advisor finding descriptions and stores them in files. */
	@GET
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Downloads extended finding descriptions for findings that we import from Model Advisor reports and "
			+ "stores them in a folder on disk. If the generated files are copied to the folder finding-descriptions in the "
			+ "Melnevo config, they will override the default descriptions.", tags = {
					"Debugging" })
	public String generateDescriptionFiles(
			@Parameter(description = "URL of the matlab page that contains the description of "
					+ "the model-advisor checks (page title is Model Advisor Checks for MAB and JMAAB Compliance). "
					+ "Defaults to the currently working url.") @QueryParam("doc-source-url") URI sourceUri,
			@Parameter(description = "The directory where we should write the description files to (defaults to the config directory).") @QueryParam("destination-folder") String userDefinedDestinationFolder)
			throws IOException, URISyntaxException {
		// Without doc-source-url the online documentation page is downloaded.
		if (sourceUri == null) {
			sourceUri = MATHWORKS_MODEL_ADVISOR_DOC_PAGE;
		}

		// An empty result only arises when the read or response body is null; HTTP error codes
		// already throw in getCloseableHttpResponse.
		Optional<String> htmlText = getHtmlPage(sourceUri);
		if (htmlText.isEmpty()) {
			throw new InternalServerErrorException("Could not download the website " + sourceUri
					+ ". Try to store the Webpage on the Melnevo Server and use a file url instead (e.g., doc-source-url=file:///C:/test.html on a Windows server).");
		}
		Document htmlDocument = Jsoup.parse(htmlText.get());

		List<String> writtenFiles = new ArrayList<>();

		// Each check is taken to be an h3 element with class "title"; other elements with that
		// class are skipped in the loop.
		Elements titles = htmlDocument.getElementsByClass("title");
		File targetDir = locateTargetDir(userDefinedDestinationFolder);
		for (Element titleElement : titles) {
			// The h3's parent holds the whole check section, which becomes the description.
			if (titleElement.tagName().equals("h3") && titleElement.hasParent()) {
				String checkTitle = titleElement.text();
				Element parent = titleElement.parent();
				// For file URLs, relative links are resolved against the online documentation page.
				URI linkResolvingURI = sourceUri;
				if (sourceUri.getScheme().equals("file")) {
					linkResolvingURI = MATHWORKS_MODEL_ADVISOR_DOC_PAGE;
				}
				String markdownDescription = extractDescription(parent, linkResolvingURI);
				// The file name is derived from the check title, so two checks with the same
				// cleaned title overwrite each other and the later one wins; the path is still
				// listed twice.
				File descriptionFile = overwriteFile(new File(targetDir,
						FileSystemUtils.toValidFileName(checkTitle) + ".md"), markdownDescription);
				writtenFiles.add(descriptionFile.getAbsolutePath());
			}
		}
		return "Written Files: \n" + StringUtils.concat(writtenFiles, "\n");
	}

	/**
	 * Split out so tests can capture output instead of writing to disk.
	 */
	@VisibleForTesting
	protected @NonNull File overwriteFile(File descriptionFile, String markdownDescription) throws IOException {
		FileSystemUtils.writeFile(descriptionFile, markdownDescription);
		return descriptionFile;
	}

	/**
	 * Mutates the given element: headings and id attributes are removed and links rewritten before
	 * its HTML is returned.
	 */
	private static String extractDescription(Element parent, URI uri) {
		// Remove directory (everything after the last slash) from url:
		String baseUrl = StringUtils.removeLastPart(uri.toString(), '/');

		// Removes the title heading so the description does not repeat the check name.
		parent.getElementsByTag("h3").remove();

		//IDs should not be relevant for the description so we can remove them
		parent.getElementsByAttribute("id").removeAttr("id");

		// Only links starting with ".." are rewritten; for example, for base ".../ref/page.html" a
		// link "../x.html" becomes ".../ref/../x.html".
		for (Element hrefElement : parent.getElementsByAttribute("href")) {
			String hrefLink = hrefElement.attr("href");
			// make relative links work:
			if (hrefLink.startsWith("..")) {
				// Replace the relative link with one prefixed by the base url.
				hrefElement.removeAttr("href");
				// Sets the href again after removing it so the new value is a fresh attribute.
				hrefElement.attr("href", baseUrl + "/" + hrefLink);
			}
		}

		// outerHtml keeps the parent tag itself, so the .md files contain HTML, not converted
		// markdown.
		return parent.outerHtml();
	}

	/** Find config folder. If not found, use the current working dir. */
	@VisibleForTesting
	protected @NonNull File locateTargetDir(String configPath) {
		// Precedence: explicit folder, then the directory of melnevo.properties, then the
		// working directory.
		File targetConfigDir;
		if (!StringUtils.isEmpty(configPath)) {
			targetConfigDir = new File(configPath);
		} else if (MelnevoInstallationUtils.locateConfigFile("melnevo.properties").isPresent()) {
			targetConfigDir = MelnevoInstallationUtils.locateConfigFile("melnevo.properties").get().getParentFile();
		} else {
			// we use the current working dir if we could not find a config-dir.
			targetConfigDir = new File("");
		}
		// Files always land in finding-descriptions/MODEL_ADVISOR below the chosen directory; the
		// folder is not created here.
		return new File(new File(targetConfigDir, "finding-descriptions"), EAnalysisTool.MODEL_ADVISOR.name());
	}

	/** Returns the page as a String and handles local files as well as urls. */
	@VisibleForTesting
    protected Optional<String> getHtmlPage(URI uri) throws IOException, URISyntaxException {
		// File URIs are read directly, so an offline copy of the page works without network
		// access.
		if (uri.getScheme().equalsIgnoreCase("file")) {
            File file = new File(uri);
			return Optional.ofNullable(FileSystemUtils.readFile(file));
		}

		// The response and the client built for it are closed after reading the body.
		try (CloseableHttpClient httpclient = HttpClientUtils.createHttpClient(DurationUtils.ONE_MINUTE.toMillis());
				CloseableHttpResponse response = getCloseableHttpResponse(httpclient, uri)) {
			return Optional.ofNullable(EntityUtils.toString(response.getEntity()));
		}
	}

	/**
	 * Uses empty credentials with the given client; a non-success status throws InternalServerErrorException
	 * before the response is returned.
	 */
	private static @NonNull CloseableHttpResponse getCloseableHttpResponse(CloseableHttpClient httpclient, URI uri)
			throws URISyntaxException, IOException {
		HttpClientContext context = HttpClientUtils.getContext(uri.toURL().toString(), "", "", Collections.emptyList());
		CloseableHttpResponse response = HttpClientUtils.executeGet(httpclient, uri, context);
		HttpClientUtils.checkStatusCode(response.getStatusLine(), "Webserver", uri,
				InternalServerErrorException::new);
		return response;
	}

}
