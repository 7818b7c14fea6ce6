package eu.galriro.check.framework.scanner.ambiguous_language;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.NonNull;

/** Utilities to resolve ambiguous languages based on the UniformPath and the file content. */
public final class AmbiguousLanguageResolutionUtils {

    /**
     * If languages are ambiguous, which one do we prefer. This is needed for C/C++ files as they are sometimes
     * ambiguous, and we then prefer looking at the content of the file to decide. Also, the KUBERNETES parser is not
     * selective, so it would also match YAML files, so we prefer to use other languages over Kubernetes.
     */
    private static final List<ELanguage> AMBIGUOUS_LANGUAGES_PRIORITY_LIST = Arrays.asList(ELanguage.C, ELanguage.CPP,
            ELanguage.MATLAB, ELanguage.OBJECTIVE_C, ELanguage.OBJECTIVE_CPP, ELanguage.LINE, ELanguage.KUBERNETES);

    /**
     * Word-bounded Visual Basic keywords in a .cls file select VB; without a match the file falls
     * back to LINE. The \W on both sides requires a non-word character before and after, so a
     * keyword at the very start or end of the content does not match.
     */
    private static final Pattern VISUAL_BASIC_CONTENT_PATTERN = Pattern
            .compile("\\W(End Module|End Sub|imports|Dim|BEGIN)\\W");

    /**
     * Suffixes are compared against the lower-cased element name, so entries must stay lower case.
     * Multi-part suffixes such as ".ecuextract.variant" work because the check is endsWith, not an
     * extension lookup.
     */
    private static final String[] KNOWN_TEXT_FILE_EXTENSIONS = {
            ".csv", ".txt", ".html", ".ecuextract", ".ecuextract.variant", ".arxml", ".ecuconfig"
    };

    /** We read the first 200 characters and then search for ASCII chars and compare their ratio. */
    private static final Pattern ASCII_CHARACTER_PATTERN = Pattern.compile("\\p{ASCII}");

    /** Pattern to check for usage of include/import in Objective-C. */
    private static final Pattern OBJECTIVE_C_INCLUDE_MATCHER = Pattern.compile("(^|\\n)\\s*#(include|import)\\s");

    /**
     * Gets the language that corresponds to a UniformPath and the content of the file. This is needed since one file
     * extension can map to multiple languages, e.g. .c files could be either pure C or C++ and we want to select the
     * correct language to parse the file.
     *
     * @param uniformPath    that can help to identify a language.
     * @param fileContent    the file content to read from.
     * @param configuredLanguages the languages that are configured for this analysis.
     * @return the language if it could be identified or null if there is no parsable language in this file.
     */
    public static ELanguage getLanguageFromUniformPath(Set<ELanguage> configuredLanguages,
            String uniformPath, String fileContent) {
        // The element name is lower-cased before any check, so extension matching and the
        // known-text suffixes are case-insensitive ("A.CPP" is treated like "a.cpp").
        String elementName = UniformPathUtils.getElementName(uniformPath);
        elementName = elementName.toLowerCase();

        // A name without a dot has no extension to look up. Only here are the configured languages
        // consulted before the content-independent fallbacks.
        if (!elementName.contains(".")) {
            // no name, i.e. might be an extension-less file/Dockerfile
            if (isLikelyBinaryContent(fileContent)) {
                // A null return means "do not parse this file"; callers must handle null rather
                // than a fallback language.
                logErrorAboutBinaryContent(uniformPath);
                return null;
            }

            // no extension, thus no matching language
            if (configuredLanguages.size() == 1) {
                // only 1 (configured) language, so go for it
                return configuredLanguages.stream().findAny().get();
            }

            // we do not support ambiguous line files, thus this should be C/C++ or YAML
            // as YAML is now cloned into the LINE language, we decide for C/C++.
            // most files without extension are actually scripts and thus C-style comments
            // are more helpful than no comments at all.
            if (configuredLanguages.contains(ELanguage.CPP)) {
                // CPP is chosen only if it is configured. Otherwise TEXT is returned even when
                // other languages are configured.
                return ELanguage.CPP;
            }

            return ELanguage.TEXT;
        }

        // This runs before the extension lookup, so these suffixes map to LINE even if some
        // language claims the extension.
        if (StringUtils.endsWithOneOf(elementName, KNOWN_TEXT_FILE_EXTENSIONS)) {
            // well-known text files that will never benefit from line detection
            return ELanguage.LINE;
        }

        String extension = UniformPathUtils.getExtension(elementName);
        // A dot is known to be present at this point, so an extension is expected to exist.
        CCSMAssert.isNotNull(extension);

        // .cls is resolved here, before the generic extension lookup, so any language registered
        // for .cls is never chosen through that lookup.
        if (extension.equals(".cls")) {
            if (VISUAL_BASIC_CONTENT_PATTERN.matcher(fileContent).find()) {
                return ELanguage.VB;
            }

            // default fallback for .cls files is "lines of code".
            return ELanguage.LINE;
        }

        Set<ELanguage> languagesForFileExtension = ELanguage.getAllLanguagesForExtension(extension);
        if (languagesForFileExtension.isEmpty()) {
            // The binary check applies only to unknown extensions and to extension-less files.
            // Known extensions are never rejected as binary.
            return determineLanguageForUnknownFileExtension(uniformPath, fileContent);
        }

        // A single mapped language is returned even when it is not configured. The configured set
        // matters only once the extension is ambiguous.
        if (languagesForFileExtension.size() == 1) {
            return CollectionUtils.getAny(languagesForFileExtension);
        }

        return decideForLanguage(configuredLanguages, fileContent, languagesForFileExtension);
    }

    /**
     * For a file with multiple languages for a file extension, intersects with the configured languages and decides
     * which language to use.
     * <ul>
     *      <li>If no match is found, we default to the lowest ordinal in the Enum.</li>
     *      <li>Otherwise the decision is made based on the file content and the priority of the remaining
     *      candidates.</li>
     * </ul>
     *
     * @param configuredLanguages which apply to this analysis
     * @param fileContent the file contents
     * @param languagesForFileExtension all languages resolved with the file extension
     * @return the decided language, either directly identified or default to lowest ordinal
     */
    private static ELanguage decideForLanguage(Set<ELanguage> configuredLanguages, String fileContent,
            Set<ELanguage> languagesForFileExtension) {
        // The intersection may hold several languages. Those go on to content-based resolution.
        Set<ELanguage> languageCandidates = CollectionUtils.intersectionSet(languagesForFileExtension,
                configuredLanguages);
        // The fallback ignores configuration and takes the smallest enum ordinal, so reordering
        // ELanguage constants changes this result.
        if (languageCandidates.isEmpty()) {
            // None of the languages for this extension is configured, so we just take the first
            // according to its Enum ordinal
            return languagesForFileExtension.stream().sorted().findFirst()
                    .orElseThrow(() -> new AssertionError("Expected languagesForFileExtension to not be empty"));
        }

        // candidates are a subset of languagesForFileExtension and of the configured languages at the same time
        return decideForAmbiguousLanguage(languageCandidates, fileContent);
    }

    /** Extension is unknown thus we have to guess based on content. */
    private static ELanguage determineLanguageForUnknownFileExtension(String uniformPath, String fileContent) {
        if (isLikelyBinaryContent(fileContent)) {
            logErrorAboutBinaryContent(uniformPath);
            return null;
        }
        // Default to lines of code (i.e. no comment detection for unknown languages)
        return ELanguage.LINE;
    }

    private static void logErrorAboutBinaryContent(String uniformPath) {
        LogManager.getLogger().error(
                "Ignoring file with unsupported extension and likely binary content: " + uniformPath +
                        ". If this file is a valid code file that should be analyzed, please use an explicit language" +
                        " mapping in the connector configuration.");
    }

    /**
     * Checks whether a file is likely binary, i.e. too many non-ASCII characters. Should make sure that we don't
     * try parsing binary blobs for which we don't have proper file endings.
     */
    private static boolean isLikelyBinaryContent(String fileContent) {
        // Only the first 200 characters are sampled, so a large file is judged by its header
        // alone.
        String contentStart = StringUtils.getFirstCharacters(fileContent, 200);

        // Content shorter than 200 characters is never treated as binary, even if every character
        // is non-ASCII.
        if (contentStart.length() < 200) {
            // short text files are not treated as binary content
            return false;
        }

        long numAsciiCharacters = 0;

        Matcher matcher = ASCII_CHARACTER_PATTERN.matcher(contentStart);
        while (matcher.find()) {
            numAsciiCharacters++;
        }
        // The content is flagged as binary when fewer than 75% of the characters are ASCII. With
        // 200 sampled characters, 149 ASCII characters (0.745) count as binary and 150 (0.75) do
        // not.
        return ((double) numAsciiCharacters / contentStart.length()) < 0.75;
    }

    /**
     * Will decide for a single language from the set of listed candidates, based on language-specific patterns found
     * in the file content and the priority list of ambiguous languages.
     *
     * @param languageCandidates some candidates that parse the same file extension, or intersection thereof
     * @param fileContent        to be read from
     * @return the decided language
     */
    @VisibleForTesting
    public static ELanguage decideForAmbiguousLanguage(Set<ELanguage> languageCandidates, String fileContent) {
        // This set is mutated below (MATLAB may be removed), so callers must pass a modifiable set
        // they do not rely on afterwards.
        CCSMAssert.isNotEmpty(languageCandidates, "languageCandidates was empty");

        // we should not go for MATLAB if there is an include or import statement somewhere in a file.
        // That would be Objective-C instead.
        if (languageCandidates.contains(ELanguage.MATLAB) &&
                (languageCandidates.contains(ELanguage.OBJECTIVE_C)
                        || languageCandidates.contains(ELanguage.OBJECTIVE_CPP))) {
            // A #include or #import at the start of a line (after optional whitespace) rules out
            // MATLAB only when an Objective-C variant is also a candidate.
            Matcher matcher = OBJECTIVE_C_INCLUDE_MATCHER.matcher(fileContent);
            if (matcher.find()) {
                languageCandidates.remove(ELanguage.MATLAB);
            }
        }

        // Which scans run depends on the candidates. OBJECTIVE_CPP has no pattern of its own and
        // triggers both the CPP and OBJECTIVE_C scans.
        EnumSet<ELanguage> patternsToScanFor = determinePatternsToScanFor(languageCandidates);

        EnumSet<ELanguage> foundLanguagePatterns = scanCodeForLanguageSpecificPatterns(fileContent, patternsToScanFor);
        // Finding both Objective-C and C++ patterns implies Objective-C++. The intersection below
        // still drops OBJECTIVE_CPP if it is not a candidate.
        if (foundLanguagePatterns.containsAll(EnumSet.of(ELanguage.OBJECTIVE_C, ELanguage.CPP))) {
            foundLanguagePatterns.add(ELanguage.OBJECTIVE_CPP);
        } else if (foundLanguagePatterns.contains(ELanguage.CPP)
                && !languageCandidates.contains(ELanguage.CPP)
                && languageCandidates.contains(ELanguage.OBJECTIVE_CPP)) {
            // Objective-C++ cannot be found with our patterns. If C++ patterns were found but only Objective-C++
            // is a candidate for them, the file is expected to be Objective-C++.
            foundLanguagePatterns.add(ELanguage.OBJECTIVE_CPP);
        }
        // Patterns found for languages that are not candidates are discarded here.
        Set<ELanguage> foundLanguageCandidates = CollectionUtils.intersectionSet(languageCandidates,
                foundLanguagePatterns);

        // we prefer ObjectiveC++ for .m files if contained, as the patterns for ObjectiveC and ObjectiveCPP are
        // identical, and we would get an arbitrary (order-based) selected ObjectiveC if we do not prefer OCPP here.
        if (foundLanguageCandidates.contains(ELanguage.OBJECTIVE_CPP)) {
            // The Objective-C variants are checked before the priority list. On the list they rank
            // after C, CPP and MATLAB and would otherwise lose to those.
            return ELanguage.OBJECTIVE_CPP;
        }
        if (foundLanguageCandidates.contains(ELanguage.OBJECTIVE_C)) {
            return ELanguage.OBJECTIVE_C;
        }
        // Among found languages, list order decides. For example, CPP beats MATLAB when both
        // match.
        Optional<ELanguage> foundLanguage = AMBIGUOUS_LANGUAGES_PRIORITY_LIST.stream()
                .filter(foundLanguageCandidates::contains).findFirst();
        if (foundLanguage.isPresent()) {
            return foundLanguage.get();
        }

        // if no pattern matched, we just follow the AMBIGUOUS_LANGUAGES_PRIORITY_LIST for the original candidates
        foundLanguage = AMBIGUOUS_LANGUAGES_PRIORITY_LIST.stream()
                .filter(languageCandidates::contains).findFirst();
        // With no pattern match, the first configured candidate in list order wins, so KUBERNETES
        // is picked only when nothing earlier on the list is a candidate.
        if (foundLanguage.isPresent()) {
            return foundLanguage.get();
        }

        // A candidate not on the priority list is returned in the set's iteration order.
        return languageCandidates.stream().findFirst().get();
    }

    /** Determines for which language-specific patterns the content should be scanned, based on the candidates. */
    private static @NonNull EnumSet<ELanguage> determinePatternsToScanFor(Set<ELanguage> languageCandidates) {
        // This returns pattern families, not candidates. CPP and OBJECTIVE_C stand for the two
        // C-like scans.
        EnumSet<ELanguage> patternsToScanFor = EnumSet.noneOf(ELanguage.class);

        if (languageCandidates.contains(ELanguage.CPP) || languageCandidates.contains(ELanguage.OBJECTIVE_CPP)) {
            patternsToScanFor.add(ELanguage.CPP);
        }

        if (languageCandidates.contains(ELanguage.OBJECTIVE_C) || languageCandidates.contains(ELanguage.OBJECTIVE_CPP)) {
            patternsToScanFor.add(ELanguage.OBJECTIVE_C);
        }

        if (languageCandidates.contains(ELanguage.MATLAB)) {
            patternsToScanFor.add(ELanguage.MATLAB);
        }

        if (languageCandidates.contains(ELanguage.KUBERNETES)) {
            patternsToScanFor.add(ELanguage.KUBERNETES);
        }

        return patternsToScanFor;
    }

    /** Scans file content for language-specific patterns that indicate a particular language. */
    private static EnumSet<ELanguage> scanCodeForLanguageSpecificPatterns(String fileContent,
            EnumSet<ELanguage> patternsToSearchFor) {
        // Skips every detector when no candidate has a pattern family.
        if (patternsToSearchFor.isEmpty()) {
            return EnumSet.noneOf(ELanguage.class);
        }

        EnumSet<ELanguage> foundLanguagePatterns = EnumSet.noneOf(ELanguage.class);

        if (patternsToSearchFor.contains(ELanguage.MATLAB) && MatlabLanguageDetector.containsLikelyMatlabCode(
                fileContent)) {
            foundLanguagePatterns.add(ELanguage.MATLAB);
        }

        // C++ and Objective-C patterns are detected by a shared C-like scan.
        if (patternsToSearchFor.contains(ELanguage.CPP) || patternsToSearchFor.contains(ELanguage.OBJECTIVE_C)) {
            // The C-like scan receives the requested families, so it can report CPP, OBJECTIVE_C
            // or both.
            foundLanguagePatterns.addAll(CLikeLanguageDetector.scanForClikeLanguagePatterns(fileContent,
                    patternsToSearchFor));
        }

        if (patternsToSearchFor.contains(ELanguage.KUBERNETES)
                && KubernetesLanguageDetector.isLikelyKubernetesContent(fileContent)) {
            foundLanguagePatterns.add(ELanguage.KUBERNETES);
        }
        return foundLanguagePatterns;
    }

    /**
     * This always throws, so the class cannot be instantiated, not even through reflection.
     */
    private AmbiguousLanguageResolutionUtils() {
        throw new UtilsInstantiationNotSupportedException();
    }
}
