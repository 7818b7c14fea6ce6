/*
 * Serves an HTML page, to callers with the administrative services permission, that documents each
 * index in the global storage system and in each primary project's storage system. generateHtml
 * writes the page frame, addHead adds metadata and inline CSS, and addBody covers the global
 * schema and then each project's schema through writeStoreDocumentation. For each index class the
 * Java source is looked up in the bundle directories given by the bc parameter. The page shows the
 * first documentation comment found there, or a note that none was found.
 */
package com.melnevo.service.documentation;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.scanner.ScannerUtils;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.DirectoryOnlyFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/** Provides a readable documentation of the used indexes. */
@Hidden
@Path("indexdoc.html")
public class IndexDocService extends ApiBase {

	/**
	 * Bundle collections (paths) used as source for documentation, provided via {@code bc} request parameter.
	 */
	@QueryParam("bc")
	@Parameter(description = "Paths to the bundle collections used for source lookup. If none are provided, "
			+ "or the source code for an index is not found in the provided bundles, "
			+ "no documentation for the index will be included.")
	List<String> bundleCollections;

	/** Adds the legacy documentation styles to the given writer. */
	private static void insertSolmeRioDocStyles(HTMLWriter writer) {
		// The stylesheet is read from the legacydoc.css resource beside this class and inlined
		// into a style element.
		writer.openElement(EHTMLElement.STYLE);
		writer.addText(Resource.of(IndexDocService.class, "legacydoc.css").getContentAsRawString());
		writer.closeElement(EHTMLElement.STYLE);
	}

	/** Generates a readable documentation of the used indexes. */
	@GET
	@Produces("text/html")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Provides a readable documentation of the used indexes.",
			description = "Returns a HTML page explaining all indexes in use. "
					+ "This requires a source distribution, if documentation of the indexes should be included.")
	public String getPage() {
		return generateHtml();
	}

	/** Adds the body based on the used resources. */
	private void addBody(HTMLWriter writer) {
		try {
			// Global indexes come first, then one section per project.
			writer.addClosedTextElement(EHTMLElement.H1, "Global indexes");
			writeStoreDocumentation(getGlobalStorageSystem(), bundleCollections, writer);

			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class);
			List<PublicProjectId> projects = projectIndex.getAllPrimaryPublicProjectIds();
			// Without projects only a notice is added; the global section above is still kept.
			if (projects.isEmpty()) {
				writer.addClosedTextElement(EHTMLElement.H1,
						"No projects found! Please create a project to get information on local indexes.");
			} else {
				for (PublicProjectId projectId : projects) {
					writer.addClosedTextElement(EHTMLElement.H1, "Project indexes for " + projectId);
					writeStoreDocumentation(serviceInfo.getIndexLayer().openProjectStorageSystem(projectId),
							bundleCollections, writer);
				}
			}
		} catch (StorageException e) {
			// A storage failure while reading any schema aborts the whole page with a server error
			// rather than returning part of it.
			throw new InternalServerErrorException(e);
		}
	}

	/** Generates the documentation in form of an unordered list and writes it to the given writer. */
	private static void writeStoreDocumentation(SchemaAwareStorageSystem store, List<String> bundlesDirectories,
			HTMLWriter writer) throws StorageException {
		IndexSchema schema = store.getSchema();

		// Entry names are sorted so the sections appear in a stable order between requests.
		for (String key : CollectionUtils.sort(schema.getEntryNames())) {
			writer.addClosedTextElement(EHTMLElement.H2, key);
			writer.openElement(EHTMLElement.UL);

			SchemaEntry entry = schema.getEntry(key);

			// Each list holds the index class followed by one item per storage option name.
			writer.addClosedTextElement(EHTMLElement.LI, "Class: " + entry.getIndexClass());

			for (EStorageOption option : entry.getStorageOptions()) {
				writer.addClosedTextElement(EHTMLElement.LI, option.name());
			}

			writer.closeElement(EHTMLElement.UL);

			// Source lookup runs for every entry, scanning the bundle directories again each time.
			String doc = extractSourceDoc(entry.getIndexClass(), bundlesDirectories.toArray(new String[0]));
			writer.addClosedTextElement(EHTMLElement.P, doc);
		}
	}

	/**
	 * Searches for the source of the given class and extracts the comment at the start as documentation. Searches the
	 * given list of directories. Each directory must contain sub directories with the source distribution of a bundle.
	 * If not found return text stating that.
	 */
	private static String extractSourceDoc(String indexCanonicalClassName, String[] sourceDistributionDirectories) {
		// For com.example.FooIndex the relative path is src/com/example/FooIndex.java, resolved
		// inside each bundle subdirectory.
		String packageSuffix = "src/" + indexCanonicalClassName.replace('.', '/') + ".java";
		for (String bundleDirectory : sourceDistributionDirectories) {
			File bd = new File(bundleDirectory);
			if (!bd.isDirectory()) {
				// Any given path that is not a directory fails the whole request with a not-found
				// error, even if a later directory would match.
				throw new NotFoundException("Not a directory: " + bundleDirectory);
			}
			// Only direct subdirectories are tried; the first readable match returns, in the order
			// listFiles yields them.
			for (File bundleDir : bd.listFiles(new DirectoryOnlyFilter())) {
				File possibleSource = new File(bundleDir, packageSuffix);
				if (possibleSource.canRead()) {
					return extractHeaderComment(possibleSource);
				}
			}
		}
		// Also returned when no directories are given.
		return "No source code found!";
	}

	/** Extracts the header comment from a Java file and returns the inside. */
	private static String extractHeaderComment(File file) {
		List<IToken> tokens;
		try {
			// The file is tokenized as Java so the comment is recognized as a token, not by text
			// matching.
			tokens = ScannerUtils.getTokens(FileSystemUtils.readFile(file), ELanguage.JAVA, file.getAbsolutePath());
		} catch (IOException e) {
			// A read failure is shown as text in the page instead of failing the request.
			return "I/O error: " + e.getMessage();
		}
		for (IToken token : tokens) {
			// Only the first documentation comment in the file is used, whichever declaration it
			// precedes.
			if (token.getType() == ETokenType.DOCUMENTATION_COMMENT) {
				String contents = LanguageProperties.of(ELanguage.JAVA).getCommentContent(token.getText());
				List<String> contentLines = StringUtils.splitLinesAsList(contents);
				// Lines whose trimmed text starts with @, such as tag lines, are dropped before
				// the rest is joined.
				List<String> docLines = CollectionUtils.filter(contentLines, line -> !line.trim().startsWith("@"));
				return StringUtils.concat(docLines);
			}
		}
		return "No documentation found!";
	}

	/** Generates HTML and returns it as String. */
	private String generateHtml() {
		StringWriter stringWriter = new StringWriter();
		HTMLWriter htmlWriter = new HTMLWriter(new PrintWriter(stringWriter));
		htmlWriter.addStdHeader();

		htmlWriter.openElement(EHTMLElement.HTML);

		htmlWriter.openElement(EHTMLElement.HEAD);
		addHead(htmlWriter);
		htmlWriter.closeElement(EHTMLElement.HEAD);

		htmlWriter.openElement(EHTMLElement.BODY);
		addBody(htmlWriter);
		htmlWriter.closeElement(EHTMLElement.BODY);
		htmlWriter.closeElement(EHTMLElement.HTML);

		// Closing the writer before toString ensures all written output has reached the
		// StringWriter.
		htmlWriter.close();
		return stringWriter.toString();
	}

	/** Generates the head part of the HTML page. */
	private static void addHead(HTMLWriter htmlWriter) {

		// Declares the page as UTF-8 XHTML in a meta element.
		htmlWriter.addClosedElement(EHTMLElement.META, EHTMLAttribute.HTTP_EQUIV, "content-type",
				EHTMLAttribute.CONTENT, "application/xhtml+xml; charset=UTF-8");
		htmlWriter.addClosedTextElement(EHTMLElement.TITLE, "Index Documentation");
		insertSolmeRioDocStyles(htmlWriter);
	}
}
