package com.melnevo.service.resource;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.ParsedAbapElementPath;
import eu.galriro.check.framework.abap.UniqueAbapElementName;

/**
 * Builds links that open ABAP code imported from an SAP system in the ABAP Development Tools (ADT) of the IDE, in the
 * form {@code adt://<system id>/sap/bc/adt/<object path>#start=<line>,0}.
 */
public final class AdtUrlAnnotator {

	/** The ADT resource paths of the object types, with {@code %s} for the object name. */
	private static final Map<EAbapObjectType, String> RESOURCE_PATHS = Map.ofEntries(
			Map.entry(EAbapObjectType.PROG, "programs/programs/%s/source/main"),
			Map.entry(EAbapObjectType.CLAS, "oo/classes/%s/source/main"),
			Map.entry(EAbapObjectType.INTF, "oo/interfaces/%s/source/main"),
			Map.entry(EAbapObjectType.TYPE, "ddic/typegroups/%s/source/main"),
			Map.entry(EAbapObjectType.DOMA, "ddic/domains/%s"),
			Map.entry(EAbapObjectType.DTEL, "ddic/dataelements/%s"),
			Map.entry(EAbapObjectType.STRU, "ddic/structures/%s/source/main"),
			Map.entry(EAbapObjectType.TABL, "ddic/tables/%s/source/main"),
			Map.entry(EAbapObjectType.TTYP, "ddic/tabletypes/%s"),
			Map.entry(EAbapObjectType.VIEW, "ddic/views/%s"),
			Map.entry(EAbapObjectType.DDLS, "ddic/ddl/sources/%s/source/main"),
			Map.entry(EAbapObjectType.DDLX, "ddic/ddlx/sources/%s/source/main"),
			Map.entry(EAbapObjectType.DCLS, "acm/dcl/sources/%s/source/main"),
			Map.entry(EAbapObjectType.SRVD, "ddic/srvd/sources/%s/source/main"),
			Map.entry(EAbapObjectType.BDEF, "bo/behaviordefinitions/%s/source/main"));

	/** The ADT include names of the local class includes of a class pool, by the suffix of their include name. */
	private static final Map<String, String> CLASS_INCLUDES = Map.of("CCDEF", "definitions", "CCIMP",
			"implementations", "CCMAC", "macros", "CCAU", "testclasses");

	private AdtUrlAnnotator() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Returns the ADT link to the given line (1-based, line 1 if null) of the ABAP file in the SAP system with the
	 * given id.
	 *
	 * @throws SolmeRioException
	 *             if the file is no ABAP object that can be opened in ADT
	 */
	public static URI getAdtResourceUrl(TokenElementInfo tokenElementInfo, String systemId, @Nullable Integer line)
			throws SolmeRioException {
		String uniformPath = tokenElementInfo.getUniformPath();
		UniqueAbapElementName elementName = new ParsedAbapElementPath(uniformPath).getObject();
		String objectName = elementName.getObjectName();
		String includeName = AbapUtils.convertFileNameToAbapName(UniformPathUtils.getElementName(uniformPath), true);
		String resourcePath;
		switch (elementName.getObjectType()) {
		case FUGR -> resourcePath = "functions/groups/" + encode(objectName) + "/includes/" + encode(includeName)
				+ "/source/main";
		case PROG -> resourcePath = includeName.equals(objectName) ? "programs/programs/" + encode(objectName)
				+ "/source/main" : "programs/includes/" + encode(includeName) + "/source/main";
		case CLAS -> resourcePath = "oo/classes/" + encode(objectName) + CLASS_INCLUDES.entrySet().stream()
				.filter(entry -> includeName.endsWith(entry.getKey())).map(entry -> "/includes/" + entry.getValue())
				.findFirst().orElse("/source/main");
		default -> {
			String pattern = RESOURCE_PATHS.get(elementName.getObjectType());
			if (pattern == null) {
				throw new SolmeRioException("Cannot open " + uniformPath + " in ADT: unsupported object type "
						+ elementName.getObjectType());
			}
			resourcePath = String.format(pattern, encode(objectName));
		}
		}
		int startLine = line == null ? 1 : Math.max(1, line);
		return URI.create("adt://" + systemId.strip().toUpperCase(Locale.ROOT) + "/sap/bc/adt/" + resourcePath
				+ "#start=" + startLine + ",0");
	}

	/** Encodes an ABAP name for the URI path (lower case, namespace slashes escaped). */
	private static String encode(String name) {
		return URLEncoder.encode(name.toLowerCase(Locale.ROOT), StandardCharsets.UTF_8);
	}
}
