package com.melnevo.index.findings.abaplint;

import com.melnevo.index.configuration.tools.ABAPLintConfiguration;
import com.melnevo.index.findings.UpdaterUtils;

import eu.galriro.check.framework.core.option.CheckMappingAndCheckOptionTSVUtils;
import eu.galriro.check.framework.core.option.EToolCheckOptionType;
import eu.galriro.check.framework.core.option.ToolCheckOption;
import eu.galriro.check.framework.core.registry.CheckMapping;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.io.ProcessUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.jetbrains.annotations.VisibleForTesting;

import tools.jackson.databind.JsonNode;

/**
 * Updates the required check definitions for ABAPLint. This should only be run when a new ABAPLint version is
 * supported.
 */
public class ABAPLintUpdater {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String PACKAGE_DIRECTORY = "server/com.melnevo.index/";

    private static final String CLASS_RESOURCE_DIRECTORY =
            "src/main/resources/com/melnevo/index/configuration/tools/";

    private static final Path CHECK_MAPPINGS_TSV =
            prefixWithPackageDirectoryIfNeeded(CLASS_RESOURCE_DIRECTORY + "abaplint/check-mappings.tsv");

    private static final Path CHECK_OPTIONS_TSV =
            prefixWithPackageDirectoryIfNeeded(CLASS_RESOURCE_DIRECTORY + "abaplint/check-options.tsv");

    /**
     * Default as provided by abaplint for an empty configuration.
     */
    private static final Path DEFAULT_CONFIGURATION_JSON = prefixWithPackageDirectoryIfNeeded(
            "src/testFixtures/resources/com/melnevo/index/findings/abaplint/default-config.json");

    /**
     * Contains the default values of the check options supplied by the ABAPLint JSON schema.
     */
    private static final String CHECKS_OPTIONS_DEFAULT_VALUES = "abaplint/check-options-default-values.tsv";

    /**
     * Describes the correct package to the location of check-descriptions.
     */
    private static final String CHECK_DESCRIPTIONS_DIRECTORY = "check-descriptions" + "/" + "abaplint/";

    /**
     * Relative path to the abaplint installation directory.
     */
    private static final String ABAP_LINT_INSTALL_DIRECTORY = "tools/abaplint/";

    /**
     * The ABAPLint JSON schema URL
     */
    public static final String ABAP_LINT_SCHEMA_URL = "https://schema.abaplint.org/schema.json";

    /**
     * Maps each check ID to the name of its definition within the JSON schema (e.g. "IXXX").
     */
    private static final Map<String, String> CHECK_ID_BY_SCHEMA_REFERENCE = new HashMap<>();

    /**
     * Entry point to the ABAPLint updater. Uses the ABAPLint JSON schema as a source to update the check mappings and
     * check options stored within a TSV. Also creates an empty configuration by installing ABAPLint via PNPM and
     * invoking PNPM default-config.
     */
    @SuppressWarnings("unused")
    public static void main(String... arguments) throws IOException, JsonSerializationException {
        // The schema is fetched once and feeds both the mappings and the options, so both files
        // describe the same schema.
        JsonNode abapLintJsonSchema = UpdaterUtils.downloadJsonSchemaFromUrl(ABAP_LINT_SCHEMA_URL, false);
        // Mappings must be generated before options: generateCheckMappings fills
        // CHECK_ID_BY_SCHEMA_REFERENCE, which generateCheckOptions and the description generator
        // iterate. Run in the other order, no options would be produced.
        CheckMappingAndCheckOptionTSVUtils.writeCheckMappingsToFile(CHECK_MAPPINGS_TSV,
                generateCheckMappings(abapLintJsonSchema));
        String defaultConfigurationJson = readDefaultConfigurationFromAbapLint();
        // The default configuration is written to the test fixture as well as used below, so tests
        // can read the same JSON without running PNPM.
        FileSystemUtils.writeFileUTF8(DEFAULT_CONFIGURATION_JSON, defaultConfigurationJson);
        CheckMappingAndCheckOptionTSVUtils.writeCheckOptionsToFile(CHECK_OPTIONS_TSV,
                generateCheckOptions(abapLintJsonSchema, defaultConfigurationJson));

        // Descriptions are generated only for the check IDs found in the current schema, so checks
        // that were dropped get no new description.
        ABAPLintRuleDescriptionGenerator.generateDescriptions(CHECK_ID_BY_SCHEMA_REFERENCE.keySet(),
                prefixWithPackageDirectoryIfNeeded(CHECK_DESCRIPTIONS_DIRECTORY), true);
    }

    /**
     * Generates check mappings for ABAPLint using the JSON schema (a data model for the ABAPLint configuration) as a
     * source.
     */
    @VisibleForTesting
    public static List<CheckMapping> generateCheckMappings(JsonNode schema) {
        LOGGER.info("Generating check mappings");
        Resource checkMappingsFile =
                Resource.of(ABAPLintConfiguration.class, "abaplint/check-mappings.tsv");
        // A TreeMap is used so that the retained checks come out sorted by ID, which keeps the
        // written TSV ordered from one run to the next.
        Map<String, CheckMapping> oldVersionChecksById =
                new TreeMap<>(
                        CheckMappingAndCheckOptionTSVUtils.readCheckMappingsFromTsv(checkMappingsFile, true, true));
        Map<String, CheckMapping> newVersionChecksById = extractNewCheckMappings(schema);
        List<CheckMapping> checkMappings = new ArrayList<>();

        // Check for changes between the old and new version.
        for (var entry : oldVersionChecksById.entrySet()) {
            String check = entry.getKey();
            CheckMapping existingCheckMapping = entry.getValue();

            // Only checks still present in the new schema are kept. Checks that were removed
            // upstream are dropped from the mappings without notice.
            if (newVersionChecksById.containsKey(check)) {
                // Schema-derived fields such as the title and description are taken from the new
                // version. The manually maintained readable name, category, group and default
                // enablement carry over from the existing TSV.
                checkMappings.add(
                        new CheckMapping(newVersionChecksById.get(check),
                                existingCheckMapping.getReadableCheckName(),
                                existingCheckMapping.category, existingCheckMapping.group,
                                existingCheckMapping.getEffectiveDefaultEnablement()));
            }
        }

        // Any leftover check in the new version is a new check.
        for (String check : newVersionChecksById.keySet()) {
            if (!oldVersionChecksById.containsKey(check)) {
                checkMappings.add(newVersionChecksById.get(check));
            }
        }
        return checkMappings;
    }

    /**
     * Extracts checks from the given JSON schema. The check IDs are looked up via references within the "anyOf" node.
     */
    private static Map<String, CheckMapping> extractNewCheckMappings(JsonNode schema) {
        Map<String, CheckMapping> checkMappings = new TreeMap<>();
        // This chained lookup fails with a NullPointerException if any node along the path is
        // missing from the schema.
        JsonNode checks =
                schema.get("definitions").get("IConfig")
                        .get("properties").get("rules").get("properties");

        Iterator<Map.Entry<String, JsonNode>> iterator = checks.properties().iterator();
        iterator.forEachRemaining(check -> {
            String name = check.getKey();
            // Only the first "$ref" found under "anyOf" is used, and it determines the definition
            // that holds this check's options.
            String schemaReference = check.getValue().get("anyOf").findValue("$ref").stringValue();
            String descriptionNodeText = check.getValue().get("description").asString();
            checkMappings.put(name, new CheckMapping(
                    name,
                    "TODO", /* --- The following three values need to be manually updated. --- */
                    "TODO",
                    "TODO",
                    null,
                    /* Description is in the format "Title text\ndescription text" */
                    descriptionNodeText.substring(0, descriptionNodeText.indexOf("\n")),
                    descriptionNodeText.substring(descriptionNodeText.lastIndexOf("\n") + 1),
                    /*
                     * 'isDeactivatedByDefault' will be written manually by analyzing the upstream rule descriptions
                     * in abaplint
                     */
                    false));

            // Save the check ID, to be able to process the check options in the schema.
            CHECK_ID_BY_SCHEMA_REFERENCE.put(name,
                    schemaReference.substring(schemaReference.lastIndexOf("/") + 1));
        });
        return checkMappings;
    }

    /**
     * Generates check options for ABAPLint using the JSON schema (a data model for the ABAPLint configuration) as a
     * source.
     */
    @VisibleForTesting
    public static List<ToolCheckOption> generateCheckOptions(JsonNode schema, String defaultConfigurationJson)
            throws IOException {
        LOGGER.info("Generating check options");
        List<ToolCheckOption> options = new ArrayList<>();
        // This map is static and filled by extractNewCheckMappings, so it is empty unless
        // generateCheckMappings has already run in this JVM. It is also never cleared between
        // runs.
        for (var checkIdAndSchemaReference : CHECK_ID_BY_SCHEMA_REFERENCE.entrySet()) {
            Iterator<Map.Entry<String, JsonNode>> optionsIterator =
                    schema.get("definitions").get(checkIdAndSchemaReference.getValue())
                            .get("properties").properties().iterator();
            optionsIterator.forEachRemaining(optionNode -> {
                // "exclude" and "severity" are skipped because they are not exposed as check
                // options.
                if (!optionNode.getKey().equals("exclude")
                        && !optionNode.getKey().equals("severity")) {
                    options.add(
                            extractCheckOptionWithoutDefaultValue(optionNode,
                                    checkIdAndSchemaReference.getKey()));
                }
            });
        }

        // Default values are added in a second pass, after every option has been collected, and
        // are filled in on the same objects.
        setCheckOptionsDefaultValues(options, defaultConfigurationJson);
        return options;
    }

    private static ToolCheckOption extractCheckOptionWithoutDefaultValue(
            Map.Entry<String, JsonNode> option, String checkId) {
        String description = "";
        // STRING is the fallback when the schema gives no type.
        EToolCheckOptionType type = EToolCheckOptionType.STRING;
        JsonNode descriptionNode = option.getValue().get("description");
        JsonNode typeNode = option.getValue().get("type");
        if (descriptionNode != null) {
            // Newlines are replaced with spaces so that a description stays on one line in the
            // TSV.
            description = descriptionNode.asString().replace("\n", " ");
        }
        if (typeNode != null) {
            if (typeNode.asString().equalsIgnoreCase("number")) {
                type = EToolCheckOptionType.INTEGER;
            } else if (typeNode.asString().equalsIgnoreCase("array")) {
                // Items are either typed as "object" or given as a reference; both are treated as JSON.
                JsonNode optionTypeNode = option.getValue().get("items")
                        .get("type");
                // If an option is declared as "array", it must have an "items" node; otherwise the
                // lookup fails.
                if ((optionTypeNode != null && "object".equals(optionTypeNode.stringValue())) || option.getValue()
                        .get("items").get("$ref") != null) {
                    type = EToolCheckOptionType.JSON;
                } else {
                    type = EToolCheckOptionType.STRING_LIST;
                }
            } else {
                // Any other schema type, such as "string" or "boolean", must match an
                // EToolCheckOptionType constant in upper case, or valueOf throws an
                // IllegalArgumentException.
                type = EToolCheckOptionType.valueOf(typeNode.asString().toUpperCase());
            }
        }
        String optionId = ABAPLintConfigurationFileUtils.prefixCheckOptionId(checkId, option.getKey());
        // The prefixed option ID is used as both the option ID and the display name. The default
        // value is left null here and filled in by setCheckOptionsDefaultValues.
        return new ToolCheckOption(checkId, optionId, optionId, description, type, null);
    }

    /**
     * Reads the check option default values from the TSV file, grouped by check id and then by option name.
     */
    private static Map<String, Map<String, Object>> getCheckOptionsDefaultValuesFromFile() throws IOException {
        Map<String, Map<String, Object>> result = new HashMap<>();

        Resource resource =
                Resource.of(ABAPLintConfiguration.class,
                        CHECKS_OPTIONS_DEFAULT_VALUES);

        List<String> lines = resource.getLines();
        // This relies on the resource having a header row, and on getLines returning a mutable
        // list.
        lines.remove(0); // Remove the heading of the TSV

        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] parts = line.split("\t");

            // Lines that do not have exactly three tab-separated fields fail the assertion, so a
            // value containing a tab is rejected.
            CCSMAssert.isTrue(parts.length == 3,
                    "Each line must indicate the check id, its option and a default value.");

            String checkId = parts[0].trim();
            if (!result.containsKey(checkId)) {
                result.put(checkId, new HashMap<>());
            }

            // Values are stored as raw trimmed strings. If a check option appears twice, the later
            // line overwrites the earlier one.
            result.get(checkId).put(parts[1].trim(), parts[2].trim());
        }

        return result;
    }

    /**
     * Invokes PNPM within tools/abaplint/ to install ABAPLint and to receive the default configuration. Requires the
     * installation of PNPM.
     */
    private static String readDefaultConfigurationFromAbapLint() throws IOException {
        File installDirectory = prefixWithPackageDirectoryIfNeeded(ABAP_LINT_INSTALL_DIRECTORY).toFile();
        ProcessBuilder installProcess = new ProcessBuilder("pnpm", "install").directory(installDirectory);
        // The install must finish before default-config runs, because that script relies on the
        // installed packages.
        ProcessUtils.executeOrThrow(installProcess, null, -1, IOException::new);

        ProcessBuilder defaultConfigProcess =
                new ProcessBuilder("pnpm", "default-config").directory(installDirectory);
        String stdout =
                ProcessUtils.executeOrThrow(defaultConfigProcess
                        , null, -1, IOException::new)
                        .getStdout();

        // PNPM can print warnings and install output before the JSON, so the raw stdout cannot be
        // used directly.
        return extractDefaultConfigurationJson(stdout);
    }

    /**
     * Given the PNPM output for 'pnpm default-config', this extracts the actual JSON with the default configuration.
     *
     * @param pnpmOutput raw PNPM output text. This can contain warnings and installation information.
     * @return The default configuration as JSON, which is relevant to find the default check option values
     */
    @VisibleForTesting
    static String extractDefaultConfigurationJson(String pnpmOutput) throws IOException {
        // The JSON is assumed to start at the first "{". Any braces that appear in earlier log
        // lines would break this.
        int jsonStart = pnpmOutput.indexOf("{");
        if (jsonStart < 0) {
            throw new IOException("ABAPLint printed no default configuration JSON. " + "Standard output: '" + pnpmOutput + "'");
        }
        // Everything from that brace to the end is returned, so any output printed after the JSON
        // is kept as well.
        return pnpmOutput.substring(jsonStart);
    }

    /**
     * Reads the default configuration JSON for ABAP Lint to set the default values that were used when the check
     * options were generated
     */
    private static void setCheckOptionsDefaultValues(List<ToolCheckOption> optionsWithoutDefaultValues,
                                                     String defaultConfigurationJson) throws IOException {
        try {
            ABAPLintConfigurationFileUtils.setDefaultValuesForCheckOptions(defaultConfigurationJson,
                    optionsWithoutDefaultValues, getCheckOptionsDefaultValuesFromFile());
        } catch (JsonSerializationException e) {
            throw new IOException("Error during deserialization of ABAPLint check options default values.", e);
        }
    }

    private static Path prefixWithPackageDirectoryIfNeeded(String path) {
        // The tool can be run either from the repository root or from the module directory. Paths
        // are resolved relative to whichever of these is the working directory.
        if (System.getProperty("user.dir").endsWith("com.melnevo.index")) {
            return Path.of(path);
        }

        return Path.of(PACKAGE_DIRECTORY, path);
    }
}
