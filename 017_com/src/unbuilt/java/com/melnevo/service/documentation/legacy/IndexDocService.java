/*
 * Renders an HTML page describing the index schema of the global storage system, followed by the
 * schema of each project's storage system, with one section per key in the project index. The base
 * class builds the page skeleton and calls getTitle and addBody. addBody passes each storage
 * system to writeStoreDocumentation. For each schema entry that method lists the index class and
 * its storage options. It then looks for the class's Java source under the directories given in
 * the bc query parameter and prints its first documentation comment, with lines starting with "@"
 * removed.
 */
package com.melnevo.service.documentation.legacy;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.LanguageProperties;
import eu.galriro.check.framework.scanner.ScannerUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.DirectoryOnlyFilter;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.StringUtils;

/** Documents the index layout of all local and global indexes. */
@Path("indexdoc.html")
public class IndexDocService extends LegacyDocServiceBase {

	/** Paths to the bundle collections used for source lookup. */
	@QueryParam("bc")
	@Parameter(description = "Paths to the bundle collections used for source lookup. If none are provided, or the source "
			+ "code for an index is not found in the provided bundles, no documentation for the index will "
			+ "be included.")
	List<String> bundleCollections;

	/**
	 * Default service method.
	 */
	@GET
	@Produces("text/html")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Operation(summary = "Provides a readable documentation of the used indexes.", description = "Returns a HTML page explaining all indexes in use. This requires a source distribution, if documentation of the "
			+ "indexes should be included.")
	public String getPage() {
		return generateHtml();
	}

	@Override
	protected String getTitle() {
		return "Index Documentation";
	}

	@Override
	protected void addBody(HTMLWriter writer) {
		try {
			writer.addClosedTextElement(EHTMLElement.H1, "Global indexes");

			// The global store is written first, so its entries appear under the "Global indexes"
			// heading before any project heading.
			writeStoreDocumentation(getGlobalStorageSystem(), bundleCollections, writer);

			ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);
			// Project ids are the keys of the global project index, and each id gives one project
			// section; an empty key list produces a single notice heading instead.
			List<String> projectIds = projectIndex.getAllKeys();

			if (projectIds.isEmpty()) {
				writer.addClosedTextElement(EHTMLElement.H1,
						"No projects found! Please add a project to get information on local indexes.");
			} else {
				for (String id : projectIds) {
					writer.addClosedTextElement(EHTMLElement.H1, "Project indexes for " + id);

					writeStoreDocumentation(getServiceInfo().getIndexLayer().openProjectStorageSystem(id),
							bundleCollections, writer);
				}
			}
		} catch (StorageException e) {
			// A StorageException from opening or reading any store stops the whole page; wrapping
			// it makes JAX-RS answer with HTTP 500.
			throw new InternalServerErrorException(e);
		}
	}

	/**
	 * Writes documentation about the entries contained in the given storage
	 * system.
	 */
	private static void writeStoreDocumentation(SchemaAwareStorageSystem storageSystem,
			List<String> bundleCollections, HTMLWriter writer) {
		IndexSchema schema = storageSystem.getSchema();
		// Entry names are sorted, so headings come out in a fixed order whatever order the schema
		// keeps them in.
		for (String name : CollectionUtils.sort(schema.getEntryNames())) {
			writer.addClosedTextElement(EHTMLElement.H2, name);

			writer.openElement(EHTMLElement.UL);
			SchemaEntry entry = schema.getEntry(name);

			writer.addClosedTextElement(EHTMLElement.LI, "Class: " + entry.getIndexClass());
			for (EStorageOption option : entry.getStorageOptions()) {
				writer.addClosedTextElement(EHTMLElement.LI, option.name());
			}
			writer.closeElement(EHTMLElement.UL);

			// When no bc parameter is sent, the list is empty, the search loop does nothing and
			// the paragraph reads "No source code found!".
			writer.addClosedTextElement(EHTMLElement.P,
					extractSourceDoc(entry.getIndexClass(), bundleCollections.toArray(new String[0])));
		}
	}

	/** Tries to locate and extract the documentation comment for the class. */
	private static String extractSourceDoc(String indexClass, String[] bundleCollections) {
		// Example: index class a.b.Foo gives the suffix src/a/b/Foo.java, which is resolved
		// against each immediate subdirectory of every bundle collection.
		String suffix = "src/" + indexClass.replace('.', '/') + ".java";

		for (String bundleCollection : bundleCollections) {
			File file = new File(bundleCollection);
			if (!file.isDirectory()) {
				// This is checked only when an entry is being documented, and only until a
				// readable source is found. A bad path therefore fails the page with 404 only when
				// an earlier collection had no match.
				throw new NotFoundException("Not a directory: " + bundleCollection);
			}

			// The first readable match wins, so earlier collections take precedence; the JDK does
			// not guarantee the order of listFiles within a collection.
			for (File bundleDirectory : file.listFiles(new DirectoryOnlyFilter())) {
				File sourceFile = new File(bundleDirectory, suffix);
				if (sourceFile.canRead()) {
					return extractHeaderComment(sourceFile);
				}
			}
		}

		return "No source code found!";
	}

	/** Extracts the header comment of the given file. */
	private static String extractHeaderComment(File sourceFile) {
		List<IToken> tokens;
		try {
			tokens = ScannerUtils.getTokens(FileSystemUtils.readFile(sourceFile), ELanguage.JAVA,
					sourceFile.getAbsolutePath());
		} catch (IOException e) {
			// A read failure becomes the paragraph text instead of failing the page.
			return "I/O error: " + e.getMessage();
		}

		for (IToken token : tokens) {
			// Only the first documentation comment token in the file is used, whatever declaration
			// it stands before.
			if (token.getType() == ETokenType.DOCUMENTATION_COMMENT) {
				String text = LanguageProperties.of(ELanguage.JAVA).getCommentContent(token.getText());
				List<String> lines = StringUtils.splitLinesAsList(text);
				// Lines that start with "@" after trimming, such as tag lines, are dropped before
				// the remaining lines are joined.
				lines = CollectionUtils.filter(lines, line -> !line.trim().startsWith("@"));
				return StringUtils.concat(lines);
			}
		}

		// Reached when the source file holds no documentation comment at all.
		return "No documentation found!";
	}
}
