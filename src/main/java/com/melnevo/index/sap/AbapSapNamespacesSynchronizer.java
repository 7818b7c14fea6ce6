/*
 * Analysis step that selects files named sap.namespaces from the delta's added or changed keys and
 * reads their text from the token element index. It parses one namespace per data line and adds
 * the union to the global SAP namespace index. A file counts only if it starts with the fixed
 * title line and its CSV header is exactly the single NAMESPACE column. Otherwise the file is
 * logged and contributes nothing. isSapNamespacesFile applies a similar check to raw bytes for
 * LINE-language files.
 */
package com.melnevo.index.sap;

import org.solmerio.engine.index.core.annotations.DeltaSource;
import org.solmerio.engine.index.core.annotations.EIndexAccessMode;
import org.solmerio.engine.index.core.annotations.GlobalIndexAccess;
import org.solmerio.engine.index.core.annotations.IndexAccess;
import org.solmerio.engine.index.core.KeyDelta;
import com.melnevo.core.analysis.trigger.ChangeProcessorAnalysisStep;
import com.melnevo.core.utils.CSVParserBase;
import org.solmerio.engine.index.util.CsvStringListParser;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.string.StringUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Processes any uploaded sap.namespaces files and stores the parsed namespaces in the {@link SapNamespaceIndex}.
 */
public class AbapSapNamespacesSynchronizer extends ChangeProcessorAnalysisStep {

    private static final Logger LOGGER = LogManager.getLogger();

    /** The name of the namespaces file. */
    public static final String SAP_NAMESPACES_FILE_NAME = "sap.namespaces";

    /** The title line of the namespaces file. */
    public static final String SAP_NAMESPACES_FORMAT_TITLE_LINE = "Melnevo SAP namespaces format v1.";

    /** The column header line of the namespaces file. */
    public static final String SAP_NAMESPACES_FILE_COLUMN_HEADER = "NAMESPACE";

    /**
     * Supplies the keys added or changed in this run; execute reads only those, so a deleted file
     * removes no namespaces.
     */
    @DeltaSource(BasicTokenElementIndex.class)
    private KeyDelta delta;

    @IndexAccess(EIndexAccessMode.READ_ONLY)
    private BasicTokenElementIndex inputIndex;

    /**
     * Written only through addNamespaces; namespaces from every run accumulate, and none are
     * removed here.
     */
    @GlobalIndexAccess(EIndexAccessMode.READ_WRITE)
    private SapNamespaceIndex sapNamespaceIndex;

    @Override
    public void execute() throws StorageException {
        // Matches by element name only, so a sap.namespaces file in any directory counts.
        List<String> changedFiles = CollectionUtils.filter(delta.getAddedOrChangedKeysAsStrings(),
                it -> SAP_NAMESPACES_FILE_NAME.equals(UniformPathUtils.getElementName(it)));
        if (changedFiles.isEmpty()) {
            return;
        }

        Map<String, BasicTokenElementInfo> elements = inputIndex.getTokenElementsByPath(changedFiles);

        // The set merges duplicates across files, so a namespace listed in two files is stored
        // once.
        Set<String> namespaces = new HashSet<>();
        for (BasicTokenElementInfo element : elements.values()) {
            namespaces.addAll(parseNamespaces(element));
        }

        // Skips the index write when every file was empty or rejected.
        if (!namespaces.isEmpty()) {
            sapNamespaceIndex.addNamespaces(namespaces);
        }
    }

    /**
     * @return Whether the given file is interpreted as a sap.namespaces file.
     */
    public static boolean isSapNamespacesFile(ELanguage language, String uniformPath, byte[] content) {
        // Checks the language, the file name and that the content begins with the title line's
        // bytes, so a file with any other first line is not treated as a namespaces file.
        return ELanguage.LINE == language && SAP_NAMESPACES_FILE_NAME.equals(UniformPathUtils.getElementName(uniformPath)) && ByteArrayUtils
                .isPrefix(
                        StringUtils.stringToBytes(SAP_NAMESPACES_FORMAT_TITLE_LINE), content);
    }

    /**
     * Parses all namespaces contained in the given sap.namespaces file. Returns an empty set if any error occurs during parsing.
     */
    @VisibleForTesting
    static Set<String> parseNamespaces(BasicTokenElementInfo element) {
        if (!element.getText().startsWith(SAP_NAMESPACES_FORMAT_TITLE_LINE)) {
            LOGGER.warn("SAP namespaces file {} has an unexpected title line. Ignoring it.", element.getUniformPath());
            return Set.of();
        }

        // The title line is configured as a comment line, so the parser skips it and reads the
        // following line as the header.
        CsvStringListParser parser = new CsvStringListParser(
                new CSVParserBase.Configuration().setCommentLinePattern("^" + SAP_NAMESPACES_FORMAT_TITLE_LINE));
        try {
            parser.parse(new StringReader(element.getText()));
        } catch (IOException e) {
            LOGGER.error("Failed to parse SAP namespaces file {}.", element.getUniformPath(), e);
            return Set.of();
        }

        // split(";") on a header without semicolons yields the one-element list [NAMESPACE], so
        // only a single column named NAMESPACE passes.
        if (!parser.getHeader().equals(Arrays.asList(SAP_NAMESPACES_FILE_COLUMN_HEADER.split(";")))) {
            LOGGER.warn("SAP namespaces file {} has unexpected column headers. Ignoring it.", element.getUniformPath());
            return Set.of();
        }

        Set<String> namespaces = new HashSet<>();
        for (List<String> lineParts : parser) {
            if (lineParts.isEmpty()) {
                continue;
            }
            // Only the first column is used. Values are trimmed and lower-cased, so " /ABC/ "
            // becomes "/abc/", and blank values are dropped.
            String namespace = lineParts.getFirst().strip().toLowerCase();
            if (!namespace.isEmpty()) {
                namespaces.add(namespace);
            }
        }
        return namespaces;
    }
}
