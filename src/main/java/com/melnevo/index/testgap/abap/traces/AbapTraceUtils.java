/*
 * Reads an ABAP coverage table dump in which each "item" element is one row. Each row becomes a
 * ScovIdFeature built from its OBJNAME, CLASS, TYPE and NAME columns, and its PB_CNT_CUM value is
 * added to that feature's total.
 */
package com.melnevo.index.testgap.abap.traces;

import com.melnevo.index.testgap.abap.AbapTableDumpXmlHandler;
import com.melnevo.index.testgap.abap.ScovIdFeature;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Utils to process ABAP traces. */
public final class AbapTraceUtils {

	/**
	 * Element names are matched to these constants ignoring case; child elements with other names
	 * are not kept in the record map.
	 */
	private enum EColumns {
		PROGNAME, OBJTYPE, OBJNAME, TYPE, NAME, CLASS, PB_CNT_CUM, PB_RBX_CUM, PB_CNT_CUR, PB_RBX_CUR
	}

	private static ScovIdFeature createFeature(Map<EColumns, String> record) {
		return new ScovIdFeature(record.get(EColumns.OBJNAME), record.get(EColumns.CLASS), record.get(EColumns.TYPE),
				record.get(EColumns.NAME));
	}

	/** Parses an XML report with execution counts and returns a map of them. */
	public static Map<ScovIdFeature, Long> readExecutionCounts(Reader xmlContent) throws SolmeRioException {
		Map<ScovIdFeature, Long> entries = new HashMap<>();
		// The callback fills entries during parseSAX, so the map is complete only once parsing
		// returns.
		AbapTableDumpXmlHandler<EColumns> parser = new AbapTableDumpXmlHandler<>(EColumns.class, "item", record -> {
			// A missing or non-numeric PB_CNT_CUM throws NumberFormatException, which is
			// reported as a parse error below.
			long count = Long.parseLong(record.get(EColumns.PB_CNT_CUM));
			// Rows for the same feature are summed: counts 3 and 4 give a total of 7.
			entries.merge(createFeature(record), count, Long::sum);
		});
		try {
			XMLUtils.parseSAX(new InputSource(xmlContent), parser);
			return entries;
		} catch (SAXException | IOException | NumberFormatException e) {
			throw new SolmeRioException("Unable to parse report", e);
		}
	}

	private AbapTraceUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}
}
