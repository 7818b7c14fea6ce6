package com.melnevo.index.binary_size.common_substrings;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Stores the string literals of each file analyzed for substring clones (see {@link CommonSubstringsAnalysisStep}),
 * so that the clone detection, which compares the literals of all files, does not have to read all files again.
 */
@Index(name = StringLiteralSubstringCloneIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = { ArrayList.class,
				StringLiteralSubstringCloneIndex.StringLiteral.class })
public class StringLiteralSubstringCloneIndex
		extends SerializationBasedValueIndexBase<ArrayList<StringLiteralSubstringCloneIndex.StringLiteral>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "string-literal-substring-clones";

	/** Constructor. */
	public StringLiteralSubstringCloneIndex(IStore store) {
		super(store);
	}

	/** Stores the string literals of the files. */
	public void setLiterals(PairList<String, ArrayList<StringLiteral>> literalsByPath) throws StorageException {
		setValues(literalsByPath);
	}

	/** Removes the string literals of the files. */
	public void removeLiterals(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns the string literals of all files. */
	public PairList<String, ArrayList<StringLiteral>> getAllLiterals() throws StorageException {
		return getAllEntries();
	}

	/**
	 * A string literal.
	 *
	 * @param content
	 *            the text between the quotes (with escape sequences as written)
	 * @param rawStartOffset
	 *            the offset of the first character of the content in the file
	 * @param startLine
	 *            the (1-based) line of the literal
	 * @param endLine
	 *            the (1-based) last line of the literal
	 */
	@IndexValueClass
	public record StringLiteral(String content, int rawStartOffset, int startLine, int endLine)
			implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;
	}
}
