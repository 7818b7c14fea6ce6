package org.solmerio.engine.index.analysis.naming;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;

import com.melnevo.index.findings.FindingsSynchronizingAnalyzingStepBase;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/**
 * Analysis step that checks the names declared in the added or changed files of the languages with a naming
 * convention analyzer ({@link PhpNamingConventionAnalyzer}, {@link OScriptNamingConventionAnalyzer}) and synchronizes
 * the findings into the partition {@value #FINDING_PARTITION}.
 */
public class NamingConventionAnalysisStep extends FindingsSynchronizingAnalyzingStepBase {

	/** The partition of the findings index holding the naming convention findings. */
	public static final String FINDING_PARTITION = "naming-conventions";

	/** The languages whose files are checked. */
	public static final EnumSet<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.PHP, ELanguage.OSCRIPT);

	@Override
	public void execute() throws StorageException {
		List<TokenElementInfo> elements = getAddedOrChangedTokenElements(SUPPORTED_LANGUAGES);
		ListMap<String, IndexFinding> findings = new ListMap<>();
		for (NamingConventionAnalyzer analyzer : List.of(new PhpNamingConventionAnalyzer(),
				new OScriptNamingConventionAnalyzer())) {
			analyzer.analyze(CollectionUtils.filter(elements, element -> element.getLanguage() == analyzer.language));
			findings.addAll(analyzer.getFindings());
		}
		synchronizeFindings(findings, FINDING_PARTITION);
	}
}
