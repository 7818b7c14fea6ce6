package org.solmerio.engine.index.dependencies.hana_view;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler class that extracts all resource URIs and table ids from the Hana views.
 */
class HanaDependencyExtractionHandler extends DefaultHandler {

	private static final String XML_ATTRIBUTE_COLUMN_OBJECT_NAME = "columnObjectName";
	private static final String XML_ATTRIBUTE_ID = "id";
	private static final String XML_ATTRIBUTE_RESOURCE_URI = "resourceUri";
	private static final String XML_ATTRIBUTE_SCHEMA_NAME = "schemaName";
	private static final String XML_ATTRIBUTE_TYPE = "type";

	private static final String SOURCE_OBJECT_TYPE_DATA_BASE_TABLE = "DATA_BASE_TABLE";
	private static final String SOURCE_OBJECT_TYPE_TABLE_FUNCTION = "TABLE_FUNCTION";
	
	private static final String XML_ELEMENT_COLUMN_OBJECT = "columnObject";
	private static final String XML_ELEMENT_DATA_SOURCE = "DataSource";
	private static final String XML_ELEMENT_RESOURCE_URI = "resourceUri";
	private static final String XML_ELEMENT_TARGET_VARIABLE = "targetVariable";

	/**
	 * Whether we are currently within a <code>DataSource</code> element.
	 */
	private boolean isInDataSourceElement = false;

	/**
	 * Tracks the referenced resource URIs. Maps resource URI types to the
	 * resource URIs of that type.
	 */
	private final Map<String, Set<String>> referencedResourceUris = new HashMap<>();

	/**
	 * Tracks the referenced table id.
	 */
	private final Set<String> referencedTableIds = new HashSet<>();

	/**
	 * Tracks the current type of the data source, variable or resource URI
	 */
	private String type = null;

	/**
	 * Tracks any enclosed character data if we are currently within a resource
	 * URI element.
	 */
	private StringBuilder resourceUriText = null;

	/**
	 * Tracks the table name while parsing a corresponding data source and it's
	 * elements
	 * */
	private String tableName = null;

	/** Handle start element events. */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {

		if (XML_ELEMENT_DATA_SOURCE.equals(qName)) {
			type = attributes.getValue(XML_ATTRIBUTE_TYPE);
			if (SOURCE_OBJECT_TYPE_DATA_BASE_TABLE.equals(type)) {
				// Starts as the data source id; a nested columnObject element may replace it.
				tableName = attributes.getValue(XML_ATTRIBUTE_ID);
			}
			isInDataSourceElement = true;

		} else if (XML_ELEMENT_RESOURCE_URI.equals(qName) && isInDataSourceElement) {
			// A fresh builder opens text collection; characters() appends until the closing
			// element.
			resourceUriText = new StringBuilder();

		} else if (XML_ELEMENT_COLUMN_OBJECT.equals(qName) && isInDataSourceTypeDataBaseTable()) {
			// Either attribute may be missing; updateTableName falls back to the id or omits the
			// schema.
			String schemaName = attributes.getValue(XML_ATTRIBUTE_SCHEMA_NAME);
			String columnObjectName = attributes.getValue(XML_ATTRIBUTE_COLUMN_OBJECT_NAME);
			updateTableName(schemaName, columnObjectName);

		} else if (XML_ELEMENT_TARGET_VARIABLE.equals(qName)) {
			String resourceUri = attributes.getValue(XML_ATTRIBUTE_RESOURCE_URI);
			if (resourceUri != null) {
				// Not limited to data sources; type is whatever the enclosing DataSource set, or
				// null outside one.
				addResourceUriForType(type, resourceUri);
			}
		}
	}

	/**
	 * Non-null only between a DATA_BASE_TABLE DataSource start and its end.
	 */
	private boolean isInDataSourceTypeDataBaseTable() {
		return this.tableName != null;
	}

	private void updateTableName(String schemaName, String columnObjectName) {

		// tableName is non-null here because callers check isInDataSourceTypeDataBaseTable first.
		if (StringUtils.isEmpty(columnObjectName)) {
			columnObjectName = tableName;
		}

		// a leading namespace such as /NAMESPACE/TABLE becomes !NAMESPACE!TABLE
		tableName = columnObjectName.replaceFirst("^/(\\w+)/", "!$1!");

		// Ids containing :: get no schema prefix. For example, schema S with /NS/TAB yields
		// S/!NS!TAB.
		if (!tableName.contains("::") && (!StringUtils.isEmpty(schemaName))) {
			tableName = schemaName + '/' + tableName;
		}
	}

	/** Handle character data events. */
	@Override
	public void characters(char[] ch, int start, int length) {
		if (resourceUriText != null) {
			// SAX may deliver one text node in several chunks, so they are concatenated.
			resourceUriText.append(ch, start, length);
		}
	}

	/** Handle end element events. */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (XML_ELEMENT_RESOURCE_URI.contentEquals(qName)) {
			// resource URI elements outside of a data source are not collected
			if (resourceUriText != null) {
				addResourceUriForType(type, resourceUriText.toString());
				resourceUriText = null;
			}
		} else if (XML_ELEMENT_DATA_SOURCE.equals(qName)) {
			// Each DataSource contributes at most one table id, and all its state is cleared for
			// the next one.
			isInDataSourceElement = false;
			if(tableName != null) {
				referencedTableIds.add(tableName);
				tableName = null;
			}			
            type = null;
		}
	}

	/**
	 * Returns the set of all referenced table ids.
	 */
	public Set<String> getReferencedTableIds() {
		// The live set is returned, not a copy.
		return referencedTableIds;
	}

	/**
	 * Returns the map of all referenced resource URIs. The keys in that map
	 * link to the resource URI types.
	 */
	public Map<String, Set<String>> getReferencedResourceUris() {
		return referencedResourceUris;
	}

	/**
	 * Only TABLE_FUNCTION is accepted; any other type, including null, throws.
	 */
	public static String convertTypeForTableFunctions(String resourceUriType) {
		if (resourceUriType.equals(SOURCE_OBJECT_TYPE_TABLE_FUNCTION)) {
			return ".hdbtablefunctions.";
		} else {
			throw new IllegalArgumentException("The type " + resourceUriType + " is not expected here");
		}
	}

	private void addResourceUriForType(String type, String resourceUri) {
		referencedResourceUris.computeIfAbsent(type, k -> new HashSet<>()).add(resourceUri);
	}
}
