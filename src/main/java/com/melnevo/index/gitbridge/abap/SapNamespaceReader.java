package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.PrintWriter;

import org.solmerio.lib.commons.filesystem.ZipFile;

/**
 * Reads the SAP namespaces and writes them line by line to the given PrintWriter.
 */
public class SapNamespaceReader extends AbapExportXmlTableReaderBase<SapNamespaceReader.ESapNamespaceFields> {

	/** The target writer */
	private final PrintWriter writer;

	/** The XML elements and attributes to be extracted from the XML table file */
	enum ESapNamespaceFields {
		/**
		 * Each ITEM record yields one NAMESPACE line.
		 */
		ITEM, NAMESPACE
	}

	/** Constructor. */
	private SapNamespaceReader(PrintWriter writer) {
		super(ESapNamespaceFields.class);
		this.writer = writer;
	}

	/**
	 * Reads all SAP namespaces from the given ZIP file and writes them to the given writer.
	 */
	public static void readFromZipAndWriteCsv(String inputFilename,
											  ZipFile zipFile, PrintWriter outputWriter) throws GitBridgeException {
		new SapNamespaceReader(outputWriter).readRecords(zipFile, inputFilename);
	}

	@Override
	protected ESapNamespaceFields getRecordElement() {
		return ESapNamespaceFields.ITEM;
	}

	@Override
	protected void processRecord() {
		// A missing namespace child is printed by PrintWriter as the text "null".
		writer.print(getChildText(ESapNamespaceFields.NAMESPACE));
		// A fixed "\n" keeps the output line ending independent of the platform.
		writer.print("\n");
	}
}
