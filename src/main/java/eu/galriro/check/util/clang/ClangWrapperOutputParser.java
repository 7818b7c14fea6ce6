package eu.galriro.check.util.clang;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

/**
 * Parses the flat binary AST dump produced by the clang wrapper into a
 * {@link ClangAst}.
 * <p>
 * This is the counterpart of the serializer in the clang wrapper
 * implementation. A behavior change on either side therefore requires
 * changing the other side too.
 * <p>
 * <b>Format summary.</b> All integers are little-endian. Strings are stored
 * once in a string table and referenced by their index.
 * <p>
 * <pre>
 * header    int32 (skipped) | int32 (skipped) | int32 string count
 * strings   repeat [ int32 byteLen | UTF-8 bytes ]
 *           int32 node count
 * nodes     repeat [
 *             int32 nodeId | int32 parentId (-1 = no parent)
 *             | int32 kindStringId
 *             | uint8 flags | int32 startOffset | int32 endOffset
 *             | int32 startLine | int32 startColumn | int32 endLine
 *             | #if (flags & HAS_NAME)  int32 nameStringId
 *               #if (flags & HAS_TYPE)  int32 typeKindStringId
 *                                       int32 typeSpellingStringId
 *                                       int32 canonicalTypeStringId
 *               #if (flags & HAS_OPERATOR)  int32 operatorStringId
 *               #if (flags & HAS_SIGNATURE) uint8 variadic
 *                                        | int32 returnTypeStringId
 *                                        | int32 argumentCount
 *                                        | repeat [int32 argumentTypeStringId]
 *           ]
 * </pre>
 */
public final class ClangWrapperOutputParser {

	/** The flag bits; these need to match the wrapper's output. */
	private static final int FLAG_HAS_NAME = 1 << 0;

	private static final int FLAG_HAS_TYPE = 1 << 1;

	private static final int FLAG_HAS_OPERATOR = 1 << 2;

	private static final int FLAG_HAS_SIGNATURE = 1 << 3;

	private static final int FLAG_FROM_MAIN_FILE = 1 << 4;

	/** The parent-id marker for nodes without a parent. */
	static final int NO_PARENT = -1;

	/** Constructor. */
	private ClangWrapperOutputParser() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Parses the given binary AST dump.
	 *
	 * @param binary the raw dump
	 * @return the parsed AST model
	 */
	public static ClangAst parse(byte[] binary) {
		// Any truncated or inconsistent input surfaces as a BufferUnderflowException or
		// IndexOutOfBoundsException from the buffer or the string table.
		ByteBuffer buffer = ByteBuffer.wrap(binary).order(ByteOrder.LITTLE_ENDIAN);

		// Header. The first two fields are skipped.
		buffer.getInt();
		buffer.getInt();

		// String table. String ids directly index this list while parsing the
		// nodes below.
		int numberOfStrings = buffer.getInt();
		// A negative count makes the ArrayList constructor throw IllegalArgumentException.
		List<String> stringTable = new ArrayList<>(numberOfStrings);
		for (int i = 0; i < numberOfStrings; i++) {
			stringTable.add(readString(buffer));
		}

		int numberOfNodes = buffer.getInt();
		List<ClangAstNode> nodes = new ArrayList<>(numberOfNodes);
		for (int i = 0; i < numberOfNodes; i++) {
			nodes.add(readNode(buffer, stringTable));
		}

		// Linking runs only after all nodes are read, so a parent may appear after its child in
		// the dump.
		linkChildren(nodes);

		return new ClangAst(nodes);
	}

	/** Reads a single string from the string table section. */
	private static String readString(ByteBuffer buffer) {
		int byteLength = buffer.getInt();
		byte[] bytes = new byte[byteLength];
		buffer.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** Reads a single node from the node section. */
	private static ClangAstNode readNode(ByteBuffer buffer, List<String> stringTable) {
		ClangAstNode node = new ClangAstNode();

		node.nodeId = buffer.getInt();
		node.parentId = buffer.getInt();
		// String ids are zero-based indexes into stringTable; an out-of-range id throws
		// IndexOutOfBoundsException.
		node.kindName = stringTable.get(buffer.getInt());

		// Read as unsigned so that bit 7 cannot sign-extend into the mask tests.
		int flags = Byte.toUnsignedInt(buffer.get());
		node.startOffset = buffer.getInt();
		node.endOffset = buffer.getInt();
		node.startLine = buffer.getInt();
		node.startColumn = buffer.getInt();
		node.endLine = buffer.getInt();
		node.fromMainFile = (flags & FLAG_FROM_MAIN_FILE) != 0;

		// Optional parts in fixed order, each selected by its flag bit.
		if ((flags & FLAG_HAS_NAME) != 0) {
			node.name = stringTable.get(buffer.getInt());
		}

		if ((flags & FLAG_HAS_TYPE) != 0) {
			node.typeKindName = stringTable.get(buffer.getInt());
			node.typeSpelling = stringTable.get(buffer.getInt());
			node.canonicalType = stringTable.get(buffer.getInt());
		}

		if ((flags & FLAG_HAS_OPERATOR) != 0) {
			node.operatorSpelling = stringTable.get(buffer.getInt());
		}

		if ((flags & FLAG_HAS_SIGNATURE) != 0) {
			readSignature(buffer, stringTable, node);
		}

		return node;
	}

	/** Reads a function or method declaration's signature section. */
	private static void readSignature(ByteBuffer buffer, List<String> stringTable, ClangAstNode node) {
		// Any nonzero byte counts as variadic.
		node.variadic = Byte.toUnsignedInt(buffer.get()) != 0;
		node.returnType = stringTable.get(buffer.getInt());

		int numberOfArguments = buffer.getInt();
		for (int i = 0; i < numberOfArguments; i++) {
			// Appends to the node's existing list, preserving the argument order of the dump.
			node.argumentTypes.add(stringTable.get(buffer.getInt()));
		}
	}

	/**
	 * Links every node that has a parent to that parent and adds it to the
	 * parent's child list. Parent ids index the node list.
	 */
	private static void linkChildren(List<ClangAstNode> nodes) {
		for (ClangAstNode node : nodes) {
			if (node.parentId != NO_PARENT) {
				// This assumes a node's id equals its position in the dump; for example, parentId
				// 3 means the fourth node read.
				ClangAstNode parent = nodes.get(node.parentId);
				node.parent = parent;
				parent.children.add(node);
			}
		}
	}
}
