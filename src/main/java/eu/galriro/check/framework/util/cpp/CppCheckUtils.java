package eu.galriro.check.framework.util.cpp;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Utility methods for C/C++-Checks.
 */
public class CppCheckUtils {

	/** Maps from allowed namespaces to allowed type specializations for STL. */
	public static final Map<String, Set<String>> ALLOWED_SPECIALIZATIONS_BY_NAMESPACE = new HashMap<String, Set<String>>();

	static {

		// The map is a mutable public static; every reader shares this one instance.
		ALLOWED_SPECIALIZATIONS_BY_NAMESPACE.put("std", CollectionUtils.asHashSet("hash", "complex", "numeric_limits",
				"common_type", "basic_common_reference", "atomic", "shared_ptr", "weak_ptr", "istreambuf_iterator"));

	}

	/** The set of supported header file extensions. */
	public static final Set<String> HEADER_EXTENSIONS = CollectionUtils.asHashSet("h", "hh", "hpp", "hxx", "H");

	/** Tests whether uniform path is a C/C++-header. */
	public static boolean isHeaderFile(String uniformPath) {
		// The lowercase step means "H" matches only because "h" is also in the set.
		String extension = FileSystemUtils.getFileExtension(new File(uniformPath));
		return extension != null && HEADER_EXTENSIONS.contains(extension.toLowerCase());
	}

	/**
	 * Extracts text region of including all tokens from the first token to the
	 * last token of owningStartTokens
	 * 
	 * @param uniformPath       uniform path of the containing file
	 * @param methodDeclaration shallow entity, from which the signature is
	 *                          extracted
	 * @return location of the signature of the method declaration
	 */
	public static TextRegionLocation extractSignatureLocationFrom(String uniformPath, ShallowEntity methodDeclaration) {
		List<IToken> declarationTokens = methodDeclaration.ownStartTokens();

		// The region ends at the start offset of the last start token, not after its text. The
		// list must be non-empty or get throws.
		int endOffset = declarationTokens.get(declarationTokens.size() - 1).getOffset();
		// One is added to the last token's line number before it goes into the location.
		int endLine = declarationTokens.get(declarationTokens.size() - 1).getLineNumber() + 1;
		return new TextRegionLocation(uniformPath, methodDeclaration.getStartOffset(), endOffset,
				methodDeclaration.getStartLine(), endLine);
	}

}
