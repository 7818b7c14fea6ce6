package com.melnevo.service.testgap.upload;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the source lines of the methods from a .NET <a href=
 * "https://github.com/dotnet/runtime/blob/main/docs/design/specs/PortablePdb-Metadata.md">Portable PDB</a> file. A
 * Portable PDB is an ECMA-335 metadata blob ("BSJB") with a {@code #Pdb} stream and the debug tables {@code Document}
 * and {@code MethodDebugInformation} in its {@code #~} stream. Row <i>n</i> of the {@code MethodDebugInformation} table
 * belongs to the method with the metadata token {@code 0x06000000 | n}; its sequence points give the source lines of
 * the method.
 * <p>
 * Windows (MSF) PDBs and Mono MDB files are not supported; they are reported with a {@link PdbFormatException}.
 */
public final class PortablePdbReader {

	/** Signature of an ECMA-335 metadata root ("BSJB"). */
	private static final int METADATA_SIGNATURE = 0x424A5342;

	/** Start of a Windows PDB (multi-stream format) file. */
	private static final String WINDOWS_PDB_MAGIC = "Microsoft C/C++ MSF 7.00";

	/** Magic number at the start of a Mono MDB file (little endian). */
	private static final long MDB_MAGIC = 0x45e82623fd7fa614L;

	/** Number of the Document table. */
	private static final int DOCUMENT_TABLE = 0x30;

	/** Number of the MethodDebugInformation table. */
	private static final int METHOD_DEBUG_INFORMATION_TABLE = 0x31;

	/** Table number of the MethodDef table, which is the upper byte of method tokens. */
	private static final int METHOD_DEF_TOKEN_PREFIX = 0x06000000;

	/** The source lines of a method. */
	public record MethodSourceLines(int methodToken, String documentPath, int startLine, int endLine) {
	}

	/** Thrown if the data is no (supported) Portable PDB. */
	public static class PdbFormatException extends Exception {

		private static final long serialVersionUID = 1L;

		/** Constructor. */
		public PdbFormatException(String message) {
			super(message);
		}

		/** Constructor. */
		public PdbFormatException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/** The whole file. */
	private final ByteBuffer data;

	/** Offset and size of the streams by name. */
	private final Map<String, int[]> streams = new HashMap<>();

	private PortablePdbReader(byte[] content) {
		this.data = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Reads the source lines of all methods with sequence points from the given Portable PDB content. Methods whose
	 * sequence points are all hidden are not contained in the result.
	 */
	public static List<MethodSourceLines> readMethodSourceLines(byte[] content) throws PdbFormatException {
		checkSupportedFormat(content);
		try {
			return new PortablePdbReader(content).read();
		} catch (IndexOutOfBoundsException | java.nio.BufferUnderflowException | IllegalArgumentException e) {
			throw new PdbFormatException("The PDB file is truncated or corrupt.", e);
		}
	}

	/** Rejects the known but unsupported debug information formats with a meaningful message. */
	private static void checkSupportedFormat(byte[] content) throws PdbFormatException {
		if (content.length >= WINDOWS_PDB_MAGIC.length() && new String(content, 0, WINDOWS_PDB_MAGIC.length(),
				StandardCharsets.US_ASCII).equals(WINDOWS_PDB_MAGIC)) {
			throw new PdbFormatException(
					"Windows PDB files are not supported. Please build with portable PDBs (<DebugType>portable</DebugType>).");
		}
		if (content.length >= 8
				&& ByteBuffer.wrap(content, 0, 8).order(ByteOrder.LITTLE_ENDIAN).getLong() == MDB_MAGIC) {
			throw new PdbFormatException("Mono MDB files are not supported. Please upload portable PDB files.");
		}
		if (content.length < 4
				|| ByteBuffer.wrap(content, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() != METADATA_SIGNATURE) {
			throw new PdbFormatException("The file is no portable PDB file (missing metadata signature).");
		}
	}

	private List<MethodSourceLines> read() throws PdbFormatException {
		readStreamHeaders();
		int[] tablesStream = streams.get("#~");
		if (tablesStream == null) {
			tablesStream = streams.get("#-");
		}
		if (tablesStream == null || !streams.containsKey("#Blob")) {
			throw new PdbFormatException("The PDB file has no metadata tables or no blob heap.");
		}

		ByteBuffer tables = slice(tablesStream);
		tables.getInt(); // reserved
		tables.get(); // major version
		tables.get(); // minor version
		int heapSizes = tables.get() & 0xFF;
		tables.get(); // reserved
		long valid = tables.getLong();
		tables.getLong(); // sorted
		if ((valid & ((1L << DOCUMENT_TABLE) - 1)) != 0) {
			throw new PdbFormatException("PDB files with embedded type system tables are not supported.");
		}
		int[] rowCounts = new int[64];
		for (int table = 0; table < 64; table++) {
			if ((valid & (1L << table)) != 0) {
				rowCounts[table] = tables.getInt();
			}
		}
		if ((heapSizes & 0x20) != 0) {
			tables.getInt(); // extra data of uncompressed table streams
		}

		int guidIndexSize = (heapSizes & 0x02) != 0 ? 4 : 2;
		int blobIndexSize = (heapSizes & 0x04) != 0 ? 4 : 2;
		int documentIndexSize = rowCounts[DOCUMENT_TABLE] < 0x10000 ? 2 : 4;

		List<String> documents = new ArrayList<>();
		documents.add(null); // row ids are 1-based
		for (int row = 1; row <= rowCounts[DOCUMENT_TABLE]; row++) {
			int nameBlob = readIndex(tables, blobIndexSize);
			readIndex(tables, guidIndexSize); // hash algorithm
			readIndex(tables, blobIndexSize); // hash
			readIndex(tables, guidIndexSize); // language
			documents.add(readDocumentName(nameBlob));
		}

		List<MethodSourceLines> result = new ArrayList<>();
		for (int row = 1; row <= rowCounts[METHOD_DEBUG_INFORMATION_TABLE]; row++) {
			int document = readIndex(tables, documentIndexSize);
			int sequencePointsBlob = readIndex(tables, blobIndexSize);
			if (sequencePointsBlob == 0) {
				continue;
			}
			MethodSourceLines lines = readSequencePoints(METHOD_DEF_TOKEN_PREFIX | row, document, sequencePointsBlob,
					documents);
			if (lines != null) {
				result.add(lines);
			}
		}
		return result;
	}

	/** Reads the stream headers of the metadata root. */
	private void readStreamHeaders() {
		data.position(12);
		int versionLength = data.getInt();
		data.position(data.position() + versionLength);
		data.getShort(); // flags
		int streamCount = data.getShort() & 0xFFFF;
		for (int i = 0; i < streamCount; i++) {
			int offset = data.getInt();
			int size = data.getInt();
			StringBuilder name = new StringBuilder();
			int start = data.position();
			byte b;
			while ((b = data.get()) != 0) {
				name.append((char) b);
			}
			// names are padded to a multiple of 4 bytes (including the terminating 0)
			int consumed = data.position() - start;
			data.position(start + ((consumed + 3) & ~3));
			streams.put(name.toString(), new int[] { offset, size });
		}
	}

	/** Returns a little-endian view of the given stream. */
	private ByteBuffer slice(int[] stream) {
		return ByteBuffer.wrap(data.array(), stream[0], stream[1]).slice().order(ByteOrder.LITTLE_ENDIAN);
	}

	private static int readIndex(ByteBuffer buffer, int size) {
		if (size == 2) {
			return buffer.getShort() & 0xFFFF;
		}
		return buffer.getInt();
	}

	/** Returns a view of the content of the blob with the given index in the blob heap. */
	private ByteBuffer blob(int index) {
		int[] heap = streams.get("#Blob");
		ByteBuffer buffer = ByteBuffer.wrap(data.array(), heap[0], heap[1]).slice().order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(index);
		int length = readCompressedUnsigned(buffer);
		ByteBuffer content = buffer.slice();
		content.limit(length);
		return content.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Reads a document name blob: a separator character followed by the blob indexes of the UTF-8 encoded parts of the
	 * name.
	 */
	private String readDocumentName(int nameBlob) {
		ByteBuffer name = blob(nameBlob);
		if (!name.hasRemaining()) {
			return "";
		}
		int separator = name.get() & 0xFF;
		StringBuilder result = new StringBuilder();
		boolean first = true;
		while (name.hasRemaining()) {
			int partBlob = readCompressedUnsigned(name);
			if (!first && separator != 0) {
				result.append((char) separator);
			}
			first = false;
			if (partBlob != 0) {
				ByteBuffer part = blob(partBlob);
				byte[] bytes = new byte[part.remaining()];
				part.get(bytes);
				result.append(new String(bytes, StandardCharsets.UTF_8));
			}
		}
		return result.toString();
	}

	/**
	 * Decodes the sequence points of a method and returns the lines of the document with most sequence points, or
	 * {@code null} if the method has only hidden sequence points.
	 */
	private static MethodSourceLines readSequencePoints(int methodToken, int methodDocument, ByteBuffer points,
			List<String> documents) throws PdbFormatException {
		readCompressedUnsigned(points); // local signature
		int currentDocument = methodDocument;
		if (currentDocument == 0) {
			currentDocument = readCompressedUnsigned(points);
		}

		Map<Integer, int[]> linesByDocument = new HashMap<>();
		boolean firstRecord = true;
		boolean firstNonHidden = true;
		int startLine = 0;
		int startColumn = 0;
		while (points.hasRemaining()) {
			int ilOffsetDelta = readCompressedUnsigned(points);
			if (!firstRecord && ilOffsetDelta == 0) {
				currentDocument = readCompressedUnsigned(points);
				continue;
			}
			firstRecord = false;
			int deltaLines = readCompressedUnsigned(points);
			int deltaColumns;
			if (deltaLines == 0) {
				deltaColumns = readCompressedUnsigned(points);
			} else {
				deltaColumns = readCompressedSigned(points);
			}
			if (deltaLines == 0 && deltaColumns == 0) {
				continue; // hidden sequence point
			}
			if (firstNonHidden) {
				startLine = readCompressedUnsigned(points);
				startColumn = readCompressedUnsigned(points);
				firstNonHidden = false;
			} else {
				startLine += readCompressedSigned(points);
				startColumn += readCompressedSigned(points);
			}
			int endLine = startLine + deltaLines;
			// [count, min start line, max end line]
			int[] lines = linesByDocument.computeIfAbsent(currentDocument,
					ignored -> new int[] { 0, Integer.MAX_VALUE, Integer.MIN_VALUE });
			lines[0]++;
			lines[1] = Math.min(lines[1], startLine);
			lines[2] = Math.max(lines[2], endLine);
		}

		int bestDocument = -1;
		int[] bestLines = null;
		for (Map.Entry<Integer, int[]> entry : linesByDocument.entrySet()) {
			if (bestLines == null || entry.getValue()[0] > bestLines[0]) {
				bestDocument = entry.getKey();
				bestLines = entry.getValue();
			}
		}
		if (bestLines == null) {
			return null;
		}
		if (bestDocument <= 0 || bestDocument >= documents.size()) {
			throw new PdbFormatException("Invalid document reference " + bestDocument + " in the sequence points of method "
					+ Integer.toHexString(methodToken));
		}
		return new MethodSourceLines(methodToken, documents.get(bestDocument), bestLines[1], bestLines[2]);
	}

	private MethodSourceLines readSequencePoints(int methodToken, int methodDocument, int blobIndex,
			List<String> documents) throws PdbFormatException {
		return readSequencePoints(methodToken, methodDocument, blob(blobIndex), documents);
	}

	/** Reads an ECMA-335 compressed unsigned integer. */
	static int readCompressedUnsigned(ByteBuffer buffer) {
		int first = buffer.get() & 0xFF;
		if ((first & 0x80) == 0) {
			return first;
		}
		if ((first & 0xC0) == 0x80) {
			return ((first & 0x3F) << 8) | (buffer.get() & 0xFF);
		}
		return ((first & 0x1F) << 24) | ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFF) << 8)
				| (buffer.get() & 0xFF);
	}

	/**
	 * Reads an ECMA-335 compressed signed integer: the value is rotated left by one bit, so the sign is in the least
	 * significant bit of the encoded value.
	 */
	static int readCompressedSigned(ByteBuffer buffer) {
		int first = buffer.get() & 0xFF;
		if ((first & 0x80) == 0) {
			int raw = first & 0x7F;
			return (raw & 1) == 0 ? raw >> 1 : (raw >> 1) | 0xFFFFFFC0;
		}
		if ((first & 0xC0) == 0x80) {
			int raw = ((first & 0x3F) << 8) | (buffer.get() & 0xFF);
			return (raw & 1) == 0 ? raw >> 1 : (raw >> 1) | 0xFFFFE000;
		}
		int raw = ((first & 0x1F) << 24) | ((buffer.get() & 0xFF) << 16) | ((buffer.get() & 0xFF) << 8)
				| (buffer.get() & 0xFF);
		return (raw & 1) == 0 ? raw >> 1 : (raw >> 1) | 0xF0000000;
	}
}
