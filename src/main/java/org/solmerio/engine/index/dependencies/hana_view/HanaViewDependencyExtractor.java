/*
 * Extracts the dependencies of a Hana view XML file. It parses the content with
 * HanaDependencyExtractionHandler, maps each collected resource URI and table id to a type name
 * through HanaViewDependenciesUtils, and records every literal occurrence of the raw reference as
 * a location. Parsing stores its results in the two instance fields, so extractDependencies must
 * call parseXmlContent before reading them. The result is a single TypeDependencies keyed by the
 * name derived from the file's uniform path.
 */
package org.solmerio.engine.index.dependencies.hana_view;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.DependencyExtractionIndexes;
import org.solmerio.engine.index.dependencies.DependencyExtractionSettings;
import org.solmerio.engine.index.dependencies.IDependencyExtractor;
import org.solmerio.engine.index.dependencies.ITypeLookupEnvironment;
import com.melnevo.index.dependencies.TypeDependencies;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.string.LineOffsetConverter;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HanaViewDependencyExtractor implements IDependencyExtractor {

	/**
     * Regular expression part matching the end of an attribute value or text node: either a quote or a "<" preceded
     * by optional whitespace.
     */
    private static final String ATTRIBUTE_OR_TEXT_NODE_END = "(?:\"|\\s*<)";

    /**
	 * Mapping of resource URI types to resource URIs.
	 */
	private Map<String, Set<String>> referencedResourceUris;

	/**
	 * Set of table ids.
	 */
	private Set<String> referencedTableIds;

	@Override
	public List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo,
			DependencyExtractionIndexes dependencyExtractionIndexes, ITypeLookupEnvironment typeLookupEnvironment,
			DependencyExtractionSettings parameterObject) throws SolmeRioException {
		
		String content = tokenElementInfo.getText();

		ListMap<String, ElementLocation> referencedTypes = new ListMap<String, ElementLocation>();
		LineOffsetConverter offsetConverter = new LineOffsetConverter(content);

		String uniformPath = tokenElementInfo.getUniformPath();

		parseXmlContent(content);

		// A resource URI is kept only if third-party dependencies are included or the lookup
		// environment knows the type. resourceUriToTypeName throws for URIs that match neither of
		// its patterns. For table-id notation, it throws IllegalArgumentException when the type is
		// not TABLE_FUNCTION.
		for (String resourceUriType : referencedResourceUris.keySet()) {
			for (String resourceUri : referencedResourceUris.get(resourceUriType)) {
				String referencedTypeName = HanaViewDependenciesUtils.resourceUriToTypeName(resourceUri, resourceUriType);
				if (parameterObject.includeThirdPartyDependencies
						|| typeLookupEnvironment.isKnownType(referencedTypeName)) {
					referencedTypes.addAll(referencedTypeName,
							getLocations(uniformPath, content, resourceUri, offsetConverter));
				}
			}
		}

		for (String tableId : referencedTableIds) {
			String referencedTypeName = HanaViewDependenciesUtils.tableIdToTypeName(tableId,
					parameterObject.includeThirdPartyDependencies);
			// Table ids without "::" do not match the table id pattern and come back as null
			// unless third-party dependencies are included, in which case the raw id is kept.
			if (referencedTypeName == null) {
				continue;
			}
			referencedTypes.addAll(referencedTypeName,
					getLocations(uniformPath, content, tableId, offsetConverter));
		}

		// Throws SolmeRioException if the uniform path has no "/" before the file name or the file
		// name has no extension.
		String ownTypeName = HanaViewDependenciesUtils.uniformPathToTypeName(uniformPath);
		return Arrays.asList(new TypeDependencies(ownTypeName, referencedTypes));
	}

	private void parseXmlContent(String content) throws SolmeRioException {
		try {
			// The handler fills its collections during the parse, and its getters hand those same
			// collections to the fields. SAX and IO failures are wrapped in SolmeRioException.
			HanaDependencyExtractionHandler handler = new HanaDependencyExtractionHandler();
			XMLUtils.parseSAX(new InputSource(new StringReader(content)), handler);
			referencedResourceUris = handler.getReferencedResourceUris();
			referencedTableIds = handler.getReferencedTableIds();
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Error while parsing XML content", e);
		}
	}

	/**
	 * Compute all locations of the given dependency
	 *
	 * @param rawDependencyReference such as "/my.package/Views/my_view".
	 * 								 Will be matched literally.
	 */
	private static Set<TextRegionLocation> getLocations(String uniformPath, String content,
			String rawDependencyReference, LineOffsetConverter offsetConverter) {
		Set<TextRegionLocation> locations = new HashSet<TextRegionLocation>();

		// Quoting makes the reference match literally. Requiring a following quote or "<" (after
		// optional whitespace) limits hits to whole attribute values or text nodes, so
		// "/a/Views/v" is not found inside "/a/Views/v2".
		Matcher matcher = Pattern.compile(Pattern.quote(rawDependencyReference) + ATTRIBUTE_OR_TEXT_NODE_END)
				.matcher(content);
		while (matcher.find()) {
			int startOffset = matcher.start();
			// The end offset leaves out the terminator matched by ATTRIBUTE_OR_TEXT_NODE_END, so
			// the region covers only the reference: a 10-character reference found at offset 50
			// spans 50 to 60.
			int endOffset = startOffset + rawDependencyReference.length();
			locations.add(new TextRegionLocation(uniformPath, uniformPath,
					startOffset, endOffset, offsetConverter.getLine(startOffset),
					offsetConverter.getLine(endOffset)));
		}
		return locations;
	}
}
