package org.solmerio.engine.index.dependencies.abap.ddic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.UniqueAbapElementName;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.index.dependencies.DependencyExtractorBase;
import com.melnevo.index.dependencies.TypeDependencies;
import org.solmerio.engine.index.dependencies.abap.AbapDependencyCollection;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * DDIC elements dependency extractor which extract elements matches specific DDIC patterns.
 * 
 */
public class AbapDdicDependencyExtractor extends DependencyExtractorBase {
	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Commented annotations found with this pattern will be conciliated and exclusively accepted as annotations
	 * (meaning valid line starting with @)
	 */
	private static final Pattern ANNOTATION_PATTERN = Pattern.compile("(?m)^[^@]*@(.*?)\\s*$");

	/** Pattern to extract the content inside the braces of the {@code define} statement. */
	private static final Pattern DEFINITION_CONTENT_PATTERN = Pattern
			.compile("(?s)(?m)^.*define\\s+\\w+\\s+\\S+\\s*\\{(.*)\\}\\s*");

	/** Pattern to extract the semicolon-terminated definition statements inside the definition content */
	private static final Pattern DEFINTIION_STATMENT_SPLIT_PATTERN = Pattern.compile("([^;]*);");

	/** Kinds of data elements and table types that refer to built-in types */
	private static final Set<String> BUILT_IN_TYPE_KINDS = new HashSet<>(
			Arrays.asList(new String[] { "any", "object", "data", "pre_defined" }));

	/** Used during text extraction */
	private String elementText;

	/** Used during analysis */
	private AbapDependencyCollection dependencyCollection;

	/**
	 * Extracts the dependencies based on the associated DDIC elements.
	 * 
	 * @param tokenElementInfo
	 *            The information about how the element starts and ends
	 */
	@Override
	protected List<TypeDependencies> extractDependencies(TokenElementInfo tokenElementInfo) throws StorageException {
		// Per-element state lives in fields and is replaced on each call, so it must not be shared
		// by overlapping calls.
		dependencyCollection = new AbapDependencyCollection(uniformPath, settings, typeLookupEnvironment,
				abapThirdPartyPathsIndex);
		// Must be set before parsing and before getTextAtRegion, which both read this field.
		this.elementText = tokenElementInfo.getText();
		UniqueAbapElementName ownElementName = AbapUtils.createElementNameFromPath(uniformPath);
		// Statement offsets refer to the filtered text. filterAnnotations keeps the length
		// unchanged, so the same offsets index elementText in getTextAtRegion.
		List<DdicFieldDefinitionStatement> definitionStatements = parseDdicSource();

		// The object type from the path decides which fields yield dependencies; other types still
		// return one entry with no dependencies.
		switch (ownElementName.getObjectType()) {
		case TABL:
		case STRU:
			extractDependenciesFromTableOrStructure(definitionStatements);
			break;
		case DOMA:
			extractDependenciesFromDomain(definitionStatements);
			break;
		case DTEL:
			extractDependencyFromDataElementsOrRowTypes(definitionStatements, "type");
			break;
		case TTYP:
			extractDependencyFromDataElementsOrRowTypes(definitionStatements, "row_type");
			break;
		case VIEW:
			extractDependencyFromViews(definitionStatements);
			break;
		default:
			break;
		}

		return Collections.singletonList(
				new TypeDependencies(ownElementName.getUniqueName(), dependencyCollection.getDependencies()));
	}

	private List<DdicFieldDefinitionStatement> parseDdicSource() {
		List<DdicFieldDefinitionStatement> definitionStatements = new ArrayList<DdicFieldDefinitionStatement>();
		String filteredText = filterAnnotations(this.elementText);

		// matches() must cover the whole text. With DOTALL the greedy group runs from the first
		// "{" after "define word token" to the last "}".
		Matcher m = DEFINITION_CONTENT_PATTERN.matcher(filteredText);
		// Unparseable sources give an empty list and therefore no dependencies, not an error.
		if (!m.matches()) {
			LOGGER.warn(uniformPath + " is not a ABAP DDIC content.");
			return definitionStatements;
		}

		String content = m.group(1);
		// Split offsets are relative to the content group and are shifted by this to refer to the
		// filtered text.
		int contentOffset = m.start(1);
		// Only ";"-terminated pieces match, so trailing text after the last semicolon is dropped;
		// group 1 excludes the semicolon.
		m = DEFINTIION_STATMENT_SPLIT_PATTERN.matcher(content);
		while (m.find()) {
			definitionStatements.add(
					new DdicFieldDefinitionStatement(uniformPath, filteredText, m.start(1) + contentOffset, m.end(1) + contentOffset));
		}

		return definitionStatements;

	}

	/**
	 * Replaces the tagged annotations content with underscores to keep locations intact
	 * 
	 * @param unfilteredText
	 *            text to search in
	 * @return the text with annotation contents replaced by underscores
	 */
	/* package */ static String filterAnnotations(String unfilteredText) {
		// Per line, group 1 is everything after the first "@" up to trailing whitespace.
		Matcher matcher = ANNOTATION_PATTERN.matcher(unfilteredText);
		StringBuilder filteredText = new StringBuilder();
		int currentOffset = 0;
		while (matcher.find()) {
			// Text is copied unchanged up to each annotation body, which is replaced by the same
			// number of underscores. Example: "  @foo : bar" becomes "  @_________" (9
			// underscores), with the length kept.
			filteredText.append(unfilteredText.substring(currentOffset, matcher.start(1)));
			filteredText.append(StringUtils.fillString(matcher.group(1).length(), '_'));
			currentOffset = matcher.end(1);
		}
		// With no match, the input is returned unchanged.
		filteredText.append(unfilteredText.substring(currentOffset));
		return filteredText.toString();
	}

	/**
	 * Extracts the dependency based on the table field
	 * 
	 * @param definitionStatements
	 *            List of parsed definition statements found in this type. Each line has its data locations from element
	 *            as attribute.
	 */
	private void extractDependencyFromViews(List<DdicFieldDefinitionStatement> definitionStatements)
			throws StorageException {
		for (DdicFieldDefinitionStatement fieldDefinitionStatement : definitionStatements) {
			if ("table".equals(fieldDefinitionStatement.getFieldName())) {
				addDependency(fieldDefinitionStatement.getAssignedType(), EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
			}
		}
	}

	/**
	 * Extracts the dependency based on the kind and the type field, unless the kind refers to a built-in type
	 * 
	 * @param definitionStatements
	 *            List of parsed definition statements found in this type. Each line has its data locations from element
	 *            as attribute.
	 * @param typeFieldName
	 *            Name of a field in the data element which holds the type linking to outside
	 */
	private void extractDependencyFromDataElementsOrRowTypes(List<DdicFieldDefinitionStatement> definitionStatements,
			String typeFieldName) throws StorageException {
		String kind = null;
		TextRegionLocation typeLocation = null;
		for (DdicFieldDefinitionStatement fieldDefinitionStatement : definitionStatements) {
			// If a field occurs more than once, the last occurrence wins.
			if ("kind".equals(fieldDefinitionStatement.getFieldName())) {
				kind = getTextAtRegion(fieldDefinitionStatement.getAssignedType());
			}
			if (typeFieldName.equals(fieldDefinitionStatement.getFieldName())) {
				typeLocation = fieldDefinitionStatement.getAssignedType();
			}
		}

		// The kind is compared case-insensitively with the lowercase set, and with DOMA
		// case-insensitively below.
		if (kind == null || BUILT_IN_TYPE_KINDS.contains(kind.toLowerCase(Locale.ROOT))) {
			return;
		}

		if (EAbapObjectType.DOMA.name().equalsIgnoreCase(kind)) {
			// typeLocation may still be null if the type field is absent; addDependency ignores
			// null.
			this.addDependency(typeLocation, EnumSet.of(EAbapObjectType.DOMA));
		} else {
			this.addDependency(typeLocation, EAbapObjectType.ALL_DDIC_DATA_TYPES);
		}
	}

	/**
	 * Extracts the dependency based on the table field or foreign key.
	 * 
	 * @param definitionStatements
	 *            List of parsed definition statements found in this type. Each line has its data locations from element
	 *            as attribute.
	 */
	private void extractDependenciesFromTableOrStructure(List<DdicFieldDefinitionStatement> definitionStatements)
			throws StorageException {
		for (DdicFieldDefinitionStatement definitionStatement : definitionStatements) {
			// Every statement contributes its assigned type as DTEL and its foreign-key table, if
			// any; null locations are skipped.
			this.addDependency(definitionStatement.getAssignedType(), EnumSet.of(EAbapObjectType.DTEL));
			this.addDependency(definitionStatement.getForeignKeyTable(), EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
		}
	}

	/**
	 * Extracts the dependency based on the value_table
	 * 
	 * @param definitionStatements
	 *            List of parsed definition statements found in this type. Each line has its data locations from element
	 *            as attribute.
	 */
	private void extractDependenciesFromDomain(List<DdicFieldDefinitionStatement> definitionStatements)
			throws StorageException {
		for (DdicFieldDefinitionStatement fieldDefinitionStatement : definitionStatements) {
			if ("value_table".equals(fieldDefinitionStatement.getFieldName())) {
				this.addDependency(fieldDefinitionStatement.getAssignedType(),
						EAbapObjectType.ALL_DATABASE_ENTITY_TYPES);
				// Only the first value_table is used.
				return;
			}
		}
	}

	/** Adds a dependency based on the findings within the data (and offset) */
	private void addDependency(TextRegionLocation typeLocation, EnumSet<EAbapObjectType> possibleObjectTypes)
			throws StorageException {
		if (typeLocation == null) {
			return;
		}
		String dependencyText = this.getTextAtRegion(typeLocation);
		// Types prefixed "ABAP." (any case) are built-in and never recorded.
		if (!isAbapBuiltInType(dependencyText)) {
			dependencyCollection.addDependency(dependencyText, typeLocation, possibleObjectTypes);
		}

	}

	/** Check if the first part of a type is {@code ABAP.} */
	private static boolean isAbapBuiltInType(String dependencyText) {
		return dependencyText.toUpperCase().startsWith("ABAP.");
	}

	/** Converts a {@link TextRegionLocation} into a part of the text of the current element */
	private String getTextAtRegion(TextRegionLocation location) {
		return this.elementText.substring(location.getRawStartOffset(), location.getRawEndOffset());
	}

}
