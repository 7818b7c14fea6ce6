package eu.galriro.check.framework.abap;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.filesystem.AntPatternUtils;

/**
 * Utility methods for ABAP objects stored as files. In file names, the slashes of namespaces (e.g.
 * {@code /NS/CL_X}) are written as exclamation marks ({@code !NS!CL_X}), since slashes separate directories.
 */
public final class AbapUtils {

	/** The encoding of ABAP source files. */
	public static final Charset ABAP_ENCODING = StandardCharsets.UTF_8;

	/** The encoding of the entry names in ABAP export ZIP files. */
	public static final String ABAP_ZIP_ENCODING = StandardCharsets.UTF_8.name();

	private AbapUtils() {
		// utility class
	}

	/** Returns whether the path is the file of an ABAP repository object (source, dictionary or CDS object). */
	public static boolean isAbapRepositoryObjectFile(String path) {
		return path.endsWith(".abap") || path.endsWith(".abap_ddic") || path.endsWith(".abap_cds");
	}

	/**
	 * Parses an SAP date ({@code yyyy-MM-dd}) and time ({@code HH:mm:ss}), as ABAP's XML serialization writes them, in
	 * the time zone.
	 */
	public static Date buildUpdateDate(String date, String time, TimeZone timeZone) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
		format.setTimeZone(timeZone);
		format.setLenient(false);
		return format.parse(date.strip() + time.strip());
	}

	/**
	 * Returns the name of the element a path refers to, e.g. {@code CLAS/CL_X} for {@code src/CLAS/CL_X/CL_X.abap} or
	 * its class pool include {@code src/CLAS/CL_X/CL_X====CP.abap}, {@code INTF/IF_X} for its interface pool include
	 * {@code src/INTF/IF_X/IF_X====IP.abap}, and {@code FUGR/LZFGTOP} for the include {@code src/FUGR/ZFG/LZFGTOP.abap}
	 * of a function group.
	 */
	public static UniqueAbapElementName createElementNameFromPath(String path) {
		return new ParsedAbapElementPath.Parser(path).elementName();
	}

	/** Formats a name as a file name: upper case, namespace slashes as exclamation marks. */
	public static String formatAbapIdentifier(String name) {
		return name.strip().toUpperCase(Locale.ROOT).replace('/', '!');
	}

	/**
	 * Converts a file name back to the ABAP name: without extension (if withExtension is set) and with namespace
	 * slashes restored.
	 */
	public static String convertFileNameToAbapName(String fileName, boolean withExtension) {
		String name = fileName;
		if (withExtension && name.lastIndexOf('.') > 0) {
			name = name.substring(0, name.lastIndexOf('.'));
		}
		return name.strip().toUpperCase(Locale.ROOT).replace('!', '/');
	}

	/** Converts a comma-separated list of ant patterns to regular expressions; fails on invalid patterns. */
	public static List<Pattern> convertAntPatternList(String antPatterns) {
		List<Pattern> result = new ArrayList<>();
		for (String pattern : antPatterns.split(",")) {
			if (!pattern.isBlank()) {
				result.add(AntPatternUtils.convertPattern(pattern.strip(), false));
			}
		}
		return result;
	}

	/** Returns whether the include holds the private section of a class (its name ends with "CI"). */
	public static boolean isPrivateSectionInclude(String includeName) {
		return isClassPoolInclude(includeName, "CI");
	}

	/** Returns whether the include holds the protected section of a class (its name ends with "CO"). */
	public static boolean isProtectedSectionInclude(String includeName) {
		return isClassPoolInclude(includeName, "CO");
	}

	/** Class pool includes are named by the class, padded with "=" to 30 characters, and a suffix. */
	private static boolean isClassPoolInclude(String includeName, String suffix) {
		String name = includeName.toUpperCase(Locale.ROOT);
		return name.endsWith("=" + suffix) || name.length() == 32 && name.endsWith(suffix);
	}
}
