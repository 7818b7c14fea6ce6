package com.melnevo.index.testgap.abap;

import com.melnevo.index.testgap.abap.structure.EBwDtpFields;
import com.melnevo.index.testgap.abap.structure.EBwQueryFields;
import com.melnevo.index.testgap.abap.structure.EBwTransformationFields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.lib.commons.string.StringUtils;

/**
 * Renames the files of SAP BW objects that are exported under their technical ids: a path segment (without extension)
 * that is the id of a transformation or data transfer process is replaced by {@code <source> -> <target>}, one that
 * is the id of a query by the query's name. Other paths stay unchanged.
 */
public class BwPathTransformation implements Function<String, String> {

	/** Separates source and target in the names of transformations and data transfer processes. */
	public static final String SOURCE_TARGET_SEPARATOR = " -> ";

	/** The readable names by technical id. */
	private final Map<String, String> namesById = new HashMap<>();

	/** Constructor. */
	public BwPathTransformation(List<Map<EBwTransformationFields, String>> transformations,
			List<Map<EBwDtpFields, String>> dtps, List<Map<EBwQueryFields, String>> queries) {
		for (Map<EBwTransformationFields, String> record : transformations) {
			addName(record.get(EBwTransformationFields.TRANID),
					record.get(EBwTransformationFields.SOURCENAME) + SOURCE_TARGET_SEPARATOR
							+ record.get(EBwTransformationFields.TARGETNAME));
		}
		for (Map<EBwDtpFields, String> record : dtps) {
			addName(record.get(EBwDtpFields.DTP),
					record.get(EBwDtpFields.SRC) + SOURCE_TARGET_SEPARATOR + record.get(EBwDtpFields.TGT));
		}
		for (Map<EBwQueryFields, String> record : queries) {
			addName(record.get(EBwQueryFields.COMPUID), record.get(EBwQueryFields.COMPID));
		}
	}

	private void addName(String id, String name) {
		if (!StringUtils.isEmpty(id) && !StringUtils.isEmpty(name)) {
			// Slashes would split the name into several path segments.
			namesById.put(id.trim(), name.trim().replace('/', '_'));
		}
	}

	@Override
	public String apply(String path) {
		String[] segments = path.split("/", -1);
		for (int i = 0; i < segments.length; i++) {
			int dot = segments[i].indexOf('.');
			String id = segments[i];
			String extension = "";
			if (dot >= 0) {
				id = segments[i].substring(0, dot);
				extension = segments[i].substring(dot);
			}
			String name = namesById.get(id);
			if (name != null) {
				segments[i] = name + extension;
			}
		}
		return String.join("/", segments);
	}
}
