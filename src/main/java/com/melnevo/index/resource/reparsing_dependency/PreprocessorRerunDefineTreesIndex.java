package com.melnevo.index.resource.reparsing_dependency;

import java.io.Serial;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.test.IndexValueClass;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

/**
 * Stores the define tree of each C/C++ file. As the source code of included files is dropped during preprocessing,
 * a file only influences the preprocessing of the files including it through its preprocessor directives; the define
 * tree is the sequence of these directives (with their lines and nesting of conditionals). A change of a file that
 * leaves its define tree unchanged therefore does not require its includers to be preprocessed again.
 */
@Index(name = PreprocessorRerunDefineTreesIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = PreprocessorRerunDefineTreesIndex.DefineTree.class)
public class PreprocessorRerunDefineTreesIndex extends SerializationBasedValueIndexBase<PreprocessorRerunDefineTreesIndex.DefineTree>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "preprocessor-rerun-define-trees";

	/** Constructor. */
	public PreprocessorRerunDefineTreesIndex(IStore store) {
		super(store);
	}

	/** Returns the define trees stored for the given paths; paths without one have no entry. */
	public Map<String, DefineTree> getDefineTrees(List<String> uniformPaths) throws StorageException {
		Map<String, DefineTree> result = new HashMap<>();
		List<@Nullable DefineTree> trees = getValues(uniformPaths);
		for (int i = 0; i < uniformPaths.size(); i++) {
			DefineTree tree = trees.get(i);
			if (tree != null) {
				result.put(uniformPaths.get(i), tree);
			}
		}
		return result;
	}

	/** Stores the define trees of the given paths. */
	public void setDefineTrees(Map<String, DefineTree> defineTreesByPath) throws StorageException {
		setValues(new PairList<>(defineTreesByPath));
	}

	/** Removes the define trees of the given paths. */
	public void removeDefineTrees(List<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/**
	 * The define tree of a file: one line per preprocessor directive ({@code <line>: <directive>}), indented by the
	 * nesting depth of conditional directives, with whitespace normalized.
	 */
	@IndexValueClass(containedInBackup = false)
	public record DefineTree(String defineTree) implements Serializable {

		@Serial
		private static final long serialVersionUID = 1L;

		/** Computes the define tree from the (unpreprocessed) tokens of a file. */
		public static DefineTree fromTokens(List<IToken> tokens) {
			StringBuilder tree = new StringBuilder();
			int depth = 0;
			for (IToken token : tokens) {
				if (token.getType() != ETokenType.PREPROCESSOR_DIRECTIVE
						&& token.getType() != ETokenType.PREPROCESSOR_INCLUDE) {
					continue;
				}
				String directive = token.getText().replace("\\\r\n", " ").replace("\\\n", " ").replaceAll("\\s+", " ")
						.strip();
				String keyword = directive.replaceFirst("^#\\s*", "").split("[\\s(]", 2)[0];
				if (keyword.startsWith("endif") || keyword.startsWith("el")) {
					depth = Math.max(0, depth - 1);
				}
				tree.append(token.getLineNumber() + 1).append(": ").append("  ".repeat(depth)).append(directive)
						.append('\n');
				if (keyword.startsWith("if") || keyword.startsWith("el")) {
					depth++;
				}
			}
			return new DefineTree(tree.toString());
		}
	}
}
