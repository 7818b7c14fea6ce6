package org.solmerio.engine.index.repository;

import com.melnevo.index.repository.RepositoryChangeEntry;

import com.google.common.annotations.VisibleForTesting;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.annotations.StepParameter;
import com.melnevo.index.report.EReportFormat;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.filesystem.AntPatternUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Repository content updater part handling language and report mappings. */
public class RepositoryContentUpdaterMappingSupport {
   /** Language mapping parameter name */
   public static final String LANGUAGE_MAPPING_PARAMETER = "language-mapping";

   /** Report mapping parameter name */
   public static final String REPORT_MAPPING_PARAMETER = "report-mapping";

   /** Configured language parameter name. */
   public static final String CONFIGURED_LANGUAGE_PARAMETER = "configured-language";

   private static final String[] KNOWN_TEXT_FILE_EXTENSIONS = {".csv", ".txt", ".html", ".cls", ".ecuextract",
         ".ecuextract.variant", ".arxml", ".ecuconfig"};

   private static final EnumSet<ELanguage> OBJECTIVE_C_AND_MATLAB = EnumSet.of(ELanguage.OBJECTIVE_C, ELanguage.MATLAB);
   private static final EnumSet<ELanguage> OBJECTIVE_C_AND_CPP = EnumSet.of(ELanguage.OBJECTIVE_C, ELanguage.CPP);

   private static final Pattern ASCII_CHARACTER_PATTERN = Pattern.compile("\\p{ASCII}");

   /** Parameter mapping uniform path patterns to import langauges. */
   @StepParameter(value = LANGUAGE_MAPPING_PARAMETER, optional = true)
   private final PairList<String, ELanguage> languageMapping = new PairList<>();

   /** Compiled language mappings. */
   private PairList<Pattern, ELanguage> compiledLanguageMapping;

   /** Parameter mapping regex patterns to report formats. */
   @StepParameter(value = REPORT_MAPPING_PARAMETER, optional = true)
   private final PairList<String, EReportFormat> reportMapping = new PairList<>();

   /** Compiled report mappings. */
   private PairList<Pattern, EReportFormat> compiledReportMapping;

   @StepParameter(value = CONFIGURED_LANGUAGE_PARAMETER, optional = true)
   @VisibleForTesting
   final Set<ELanguage> configuredLanguages = new HashSet<>();

   private static final String[] OBJECTIVE_C_UNIQUE_KEYWORDS = {"@end", "@interface", "@property", "@protocol"};

   private static final Pattern OBJECTIVE_C_IMPORT_PATTERN = Pattern.compile("#import +[\"<](.+?)[\">]");

   /** Determine language from repository path, configuration or based on default. */
   public ELanguage determineLanguage(String uniformPath, String textContent) throws SolmeRioException {
      if (compiledLanguageMapping == null) {
         // Patterns are Ant-style and matched against the full uniform path.
         compiledLanguageMapping = languageMapping.mapFirst(
               s -> AntPatternUtils.convertPatternSafe(s, false));
      }

      // The first matching mapping wins, so the order of the parameter entries matters.
      for (int i = 0; i < compiledLanguageMapping.size(); i++) {
         Pattern pattern = compiledLanguageMapping.getFirst(i);
         if (pattern.matcher(uniformPath).matches()) {
            return compiledLanguageMapping.getSecond(i);
         }
      }

      return getLanguageFromUniformPath(configuredLanguages, uniformPath, textContent);
   }

   /**
    * Returns the language as which to import the given <code>uniformPath</code>.
    */
   public static ELanguage getLanguageFromUniformPath(Set<ELanguage> configuredLanguages,
                                                      String uniformPath, String textContent) {
      String elementName = UniformPathUtils.getElementName(uniformPath);
      elementName = elementName.toLowerCase();

      // Names without a dot, such as extensionless headers, are imported as CPP.
      if (!elementName.contains(".")) {
         return ELanguage.CPP;
      }

      // Checked before the extension lookup, so multi-part endings like ".ecuextract.variant" are
      // caught as whole suffixes.
      if (StringUtils.endsWithOneOf(elementName, KNOWN_TEXT_FILE_EXTENSIONS)) {
         return ELanguage.LINE;
      }

      String extension = UniformPathUtils.getExtension(elementName);
      CCSMAssert.isNotNull(extension);
      Set<ELanguage> languages = ELanguage.getAllLanguagesForExtension(extension);

      if (languages.isEmpty()) {
         return determineLanguageForUnknownFileExtension(uniformPath, textContent);
      }

      // A single known language needs no content check.
      if (languages.size() == 1) {
         return CollectionUtils.getAny(languages);
      }

      // Only ambiguous extensions reach this point; the configured languages narrow the choice.
      Set<ELanguage> languageCandidates = CollectionUtils.intersectionSet(languages, configuredLanguages);

      if (!languageCandidates.isEmpty()) {
         return decideForLanguage(languageCandidates, textContent);
      }

      // With no configured candidate, the path-based default decides.
      return ELanguage.fromPath(elementName);
   }

   private static ELanguage determineLanguageForUnknownFileExtension(String uniformPath, String textContent) {
      if (isLikelyBinaryContent(textContent)) {
         LogManager.getLogger().error("Ignoring file with unsupported extension and likely binary content: " +
               uniformPath + ". If this file is a valid code file that should be analyzed, please use an explicit " +
               "language mapping in the connector configuration.");
         // Null means the file is not imported at all.
         return null;
      }
      return ELanguage.LINE;
   }

   private static boolean isLikelyBinaryContent(String textContent) {
      String startOfTextContent = StringUtils.getFirstCharacters(textContent, 200);
      // Content shorter than 200 characters is never judged binary.
      if (startOfTextContent.length() < 200) {
         // Assume that a combination of unknown file extension and short content is not binary content
         return false;
      }
      long numAsciiCharacters = ASCII_CHARACTER_PATTERN.matcher(startOfTextContent).results().count();
      // Binary when fewer than 75% of the first 200 characters are ASCII, e.g. 140 ASCII of 200 is
      // 0.70, which counts as binary.
      return (double) numAsciiCharacters / startOfTextContent.length() < 0.75;
   }

   /**
    * Decide for a language in case multiple candidates exist by looking at the <code>textContent</code>.
    */
   private static ELanguage decideForLanguage(Set<ELanguage> languageCandidates, String textContent) {
      // Exact set equality: only these two pairs are decided by content, and any other combination
      // falls to an arbitrary choice.
      if (languageCandidates.equals(OBJECTIVE_C_AND_CPP)) {
         // Decide between Objective-C and C/C++ by looking for Objective-C code
         if (isLikelyObjectiveCCode(textContent)) {
            return ELanguage.OBJECTIVE_C;
         }
         return ELanguage.CPP;
      } else if (languageCandidates.equals(OBJECTIVE_C_AND_MATLAB)) {
         // Decide between Objective-C and Matlab by looking for Objective-C code
         if (isLikelyObjectiveCCode(textContent)) {
            return ELanguage.OBJECTIVE_C;
         }
         return ELanguage.MATLAB;
      }

      return CollectionUtils.getAny(languageCandidates);
   }

   /** Returns whether the start or end of <code>textContent</code> looks like Objective-C code. */
   private static boolean isLikelyObjectiveCCode(String textContent) {
      // Check the end of the file first
      String endOfTextContent = StringUtils.getLastCharacters(textContent, 1000);
      if (containsCodeIndicatingObjectiveC(endOfTextContent)) {
         return true;
      }

      // For texts of 1000 characters or fewer the end already covered the whole text, so the start
      // is not scanned again.
      if (textContent.length() > endOfTextContent.length()) {
         // Only check the start if the content is longer than the checked end
         String beginningOfTextContent = StringUtils.getFirstCharacters(textContent, 1000);
         return containsCodeIndicatingObjectiveC(beginningOfTextContent);
      }

      return false;
   }

   /** Returns whether the <code>codeSnippet</code> contains code indicating Objective-C. */
   private static boolean containsCodeIndicatingObjectiveC(String codeSnippet) {
      // Any of the keywords or an "#import" line with quotes or angle brackets counts as
      // Objective-C.
      return StringUtils.containsOneOf(codeSnippet, OBJECTIVE_C_UNIQUE_KEYWORDS)
            || OBJECTIVE_C_IMPORT_PATTERN.matcher(codeSnippet).find();
   }

   /** Determines report format for the given changed resource based on source unit patterns. */
   public EReportFormat determineReportFormat(RepositoryChangeEntry changeEntry) throws SolmeRioException {
      return determineReportFormat(changeEntry.getRepositoryPath().toString());
   }

   /**
    * Determines report format for the given <code>repositoryPath</code> based on source
    * unit patterns.
    */
   private EReportFormat determineReportFormat(String repositoryPath) throws SolmeRioException {
      if (compiledReportMapping == null) {
         compiledReportMapping = reportMapping.mapFirst(
               s -> AntPatternUtils.convertPatternSafe(s, false));
      }

      for (int i = 0; i < compiledReportMapping.size(); i++) {
         Pattern pattern = compiledReportMapping.getFirst(i);
         // The full repository path is matched here (the language mapping matches the uniform
         // path), and the first match wins.
         if (pattern.matcher(repositoryPath).matches()) {
            return compiledReportMapping.getSecond(i);
         }
      }
      // Null means the path is not a report, which the isReportPath methods rely on.
      return null;
   }

   /** Returns whether the change entry is report. */
   public boolean isReportPath(RepositoryChangeEntry entry) throws SolmeRioException {
      return determineReportFormat(entry) != null;
   }

   /** Returns whether the path is report. */
   public boolean isReportPath(String repositoryPath) throws SolmeRioException {
      return determineReportFormat(repositoryPath) != null;
   }

}
