/*
 * Builds three Closure JavaScript sources as strings and registers each through
 * addGeneratedJavaScript, keyed by a file name: a perspective enum, a version constant and style
 * constants. generateFiles produces them in that order, and it stops with an IOException if
 * generated.css is not among the MelnevoCssModule resources. For the style source, each
 * ".export-NAME{...}" block in that CSS becomes a provided namespace ts.Style.NAME holding one
 * string constant per declaration.
 */
package com.melnevo.ui.base;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.jsbuild.JsBuildException;
import com.melnevo.jsbuild.export.JsClassGeneratorBase;
import com.melnevo.jsbuild.module.JavaScriptGenerationUtils;
import com.melnevo.ui.EMelnevoPerspective;
import com.melnevo.ui.css.MelnevoCssModule;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Generates utility JS classes (perspective enum, version and style constants).
 */
public class BaseFileGenerator extends JsClassGeneratorBase {

	/** Pattern to match export blocks inside generated.css */
	private static final Pattern CSS_EXPORT_PATTERN = Pattern.compile("\\.export-(.+?)\\{(.*?)}");

	/** Pattern to match attributes inside an export block */
	private static final Pattern CSS_ATTRIBUTE_PATTERN = Pattern.compile("^\\s*([-a-zA-Z0-9_]+)\\s*:\\s*(.*?)\\s*$");

	/** The JS namespace of the generated style constants. */
	private static final String STYLE_JS_NAME = "ts.Style";

	/** File name of the JS file that contains the style class */
	private static final String STYLE_JS_FILE_NAME = "Style";

	/**
	 * @param typedefsFolder
	 *            the folder to write the typedefs to.
	 */
	public BaseFileGenerator(File typedefsFolder) {
		super(typedefsFolder);
	}

	public void generateFiles() throws IOException {
		// The enum is registered under the simple name of MelnevoPerspectiveRegistry, while the
		// enum itself is named after EMelnevoPerspective.
		addGeneratedJavaScript(MelnevoPerspectiveRegistry.class.getSimpleName(), generatePerspectiveEnum());

		addGeneratedJavaScript(EMelnevoVersion.class.getSimpleName(), generateMelnevoVersionClass());
		addGeneratedJavaScript(STYLE_JS_FILE_NAME, generateStyleClass());
	}

	private static String generateStyleClass() throws IOException {
		// Takes the first resource whose name is exactly "generated.css".
		Optional<Resource> cssFile = new MelnevoCssModule().getResources().stream()
				.filter(resource -> resource.getName().equals("generated.css")).findFirst();

		if (!cssFile.isPresent()) {
			throw new IOException("Failed to load generated CSS file.");
		}

		return generateStyleFromCSS(cssFile.get().getContent());
	}

	private static String generateMelnevoVersionClass() {
		String versionName = "ts.version.EMelnevoVersion";

		// Emits a provided namespace with one typed string constant that holds
		// EMelnevoVersion.CURRENT_VERSION in single quotes.
		return "goog.provide('" + versionName + "');\n" + "/** @const \n"
				+ " @type{string} */\n" + versionName + ".CURRENT_VERSION = '"
				+ EMelnevoVersion.CURRENT_VERSION + "';\n\n";
	}

	/**
	 * Collects the descriptor of every EMelnevoPerspective value, in declaration order.
	 */
	private static String generatePerspectiveEnum() throws JsBuildException {
		List<MelnevoPerspectiveDescriptor> allPerspectiveDescriptors = Arrays.stream(EMelnevoPerspective.values())
				.map(EMelnevoPerspective::getPerspectiveDescriptor).collect(Collectors.toList());
		// One enum literal is generated per EMelnevoPerspective value, named by the descriptor's
		// getEnumLiteral.
		return JavaScriptGenerationUtils.generateEnumFromInstances(MelnevoPerspectiveDescriptor.class,
				allPerspectiveDescriptors, EMelnevoPerspective.class.getSimpleName(),
				MelnevoPerspectiveDescriptor::getEnumLiteral);
	}

	private static String generateStyleFromCSS(String css) {
		StringBuilder builder = new StringBuilder();

		// The root namespace is provided first, even when the CSS has no export blocks, so the
		// output is never empty.
		builder.append("goog.provide('" + STYLE_JS_NAME + "');").append(StringUtils.LINE_SEPARATOR).append(StringUtils.LINE_SEPARATOR);

		// Both groups are reluctant, so group 1 ends at the first "{" and group 2 ends at the
		// first "}". Without DOTALL a block must sit on one line. For example,
		// ".export-main{font-size: 12px; }" yields ts.Style.main with one constant.
		Matcher matcher = CSS_EXPORT_PATTERN.matcher(css);
		while (matcher.find()) {
			String baseName = STYLE_JS_NAME + "." + matcher.group(1);

			builder.append("goog.provide('").append(baseName).append("');").append(StringUtils.LINE_SEPARATOR)
					.append(StringUtils.LINE_SEPARATOR);

			String content = matcher.group(2);
			// Splitting on ";" leaves a trailing blank segment, such as " " in the example above,
			// which insertAttribute drops.
			for (String attribute : content.split(";")) {
				insertAttribute(attribute, baseName, builder);
			}
		}
		return builder.toString();
	}

	/** Reads one attribute of an export block and inserts it into the builder */
	private static void insertAttribute(String attribute, String baseName, StringBuilder builder) {
		// A segment matches only when it has a name of letters, digits, "-" or "_", a colon, and a
		// value. The reluctant value group plus "\s*$" trims surrounding spaces, so " font-size :
		// 12px " gives the value "12px".
		Matcher matcher = CSS_ATTRIBUTE_PATTERN.matcher(attribute);
		if (!matcher.matches()) {
			return;
		}

		builder.append("/** @type {string}" + StringUtils.LINE_SEPARATOR
				+ "  * @const */" + StringUtils.LINE_SEPARATOR);
		// The property name is group 1 passed through StringUtils.kebabCaseToCamelCase, and the
		// value is written verbatim inside single quotes.
		builder.append(baseName + "." + StringUtils.kebabCaseToCamelCase(matcher.group(1)) + " = '"
				+ matcher.group(2) + "';" + StringUtils.LINE_SEPARATOR + StringUtils.LINE_SEPARATOR);
	}
}
