package eu.galriro.check.framework.abap;

import java.util.Locale;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;

/**
 * The parts of the uniform path of an ABAP file, which lies in the directory of its object:
 * {@code <package directories>/<object type>/<object name>/<include>.abap}, e.g.
 * {@code src/ZPKG/CLAS/ZCL_X/ZCL_X========CP.abap} or {@code src/ZPKG/FUGR/ZFG/LZFGTOP.abap}. The object is the
 * directory after the type; the work tree keys each file by its include, a class or interface pool by its object
 * ({@link AbapUtils#createElementNameFromPath}).
 */
public class ParsedAbapElementPath {

	private final UniqueAbapElementName object;

	/** Parses a path; fails if it does not name an object. */
	public ParsedAbapElementPath(String uniformPath) throws SolmeRioException {
		this(uniformPath, true);
	}

	/**
	 * Parses a path. If requireObjectDirectory is not set, a path without an object type directory names the file
	 * itself (as object of unknown type); otherwise such a path fails.
	 */
	public ParsedAbapElementPath(String uniformPath, boolean requireObjectDirectory) throws SolmeRioException {
		Parser parser = new Parser(uniformPath);
		if (parser.typeIndex < 0 && (requireObjectDirectory || parser.segments.length == 0
				|| parser.segments[parser.segments.length - 1].isEmpty())) {
			throw new SolmeRioException("Not an ABAP element path: " + uniformPath);
		}
		this.object = parser.objectName();
	}

	/**
	 * Returns the name of the element the file's types and dependencies belong to: its object, as for each of its
	 * includes.
	 */
	public UniqueAbapElementName getElementName() {
		return object;
	}

	/** Returns the name of the object the file belongs to (e.g. its class or function group). */
	public UniqueAbapElementName getObject() {
		return object;
	}

	/** Returns whether the file belongs to a class or interface. */
	public boolean isClassOrInterface() {
		return EAbapObjectType.ALL_OO_TYPES.contains(object.getObjectType());
	}

	/** Returns whether the file belongs to a function group. */
	public boolean isFunctionGroup() {
		return object.getObjectType() == EAbapObjectType.FUGR;
	}

	/** Returns the name of the class or interface the file belongs to, or null. */
	public @Nullable String getClassName() {
		return isClassOrInterface() ? object.getObjectName() : null;
	}

	/** Returns the name of the function group the file belongs to, or null. */
	public @Nullable String getFunctionGroup() {
		return isFunctionGroup() ? object.getObjectName() : null;
	}

	/** Splits a path into its segments and finds the (last) segment naming an object type. */
	static final class Parser {

		private final String[] segments;

		private final int typeIndex;

		Parser(String path) {
			this.segments = path.replace('\\', '/').split("/");
			int index = -1;
			for (int i = segments.length - 2; i >= 0 && index < 0; i--) {
				if (EAbapObjectType.getValue(segments[i].toUpperCase(Locale.ROOT)) != EAbapObjectType.UNKNOWN) {
					index = i;
				}
			}
			this.typeIndex = index;
		}

		/**
		 * Returns the name of the file's element: the file name, of the object's type (unknown without one); a class's
		 * class pool include (e.g. {@code ZCL_X========CP}) and an interface's interface pool include (e.g.
		 * {@code ZIF_X========IP}), which hold the class or interface itself, name their object.
		 */
		UniqueAbapElementName elementName() {
			String include = AbapUtils.convertFileNameToAbapName(segments[segments.length - 1], true);
			if (typeIndex < 0) {
				return new UniqueAbapElementName(include, EAbapObjectType.UNKNOWN);
			}
			UniqueAbapElementName object = objectName();
			String pool = Pattern.quote(object.getObjectName()) + "=*";
			if (object.getObjectType() == EAbapObjectType.CLAS && include.matches(pool + "CP")
					|| object.getObjectType() == EAbapObjectType.INTF && include.matches(pool + "IP")) {
				return object;
			}
			return new UniqueAbapElementName(include, object.getObjectType());
		}

		/** Returns the name of the object; for a path without type directory the file's element. */
		UniqueAbapElementName objectName() {
			if (typeIndex < 0) {
				return elementName();
			}
			EAbapObjectType type = EAbapObjectType.getValue(segments[typeIndex].toUpperCase(Locale.ROOT));
			return new UniqueAbapElementName(AbapUtils.convertFileNameToAbapName(segments[typeIndex + 1],
					typeIndex + 1 == segments.length - 1), type);
		}
	}
}
