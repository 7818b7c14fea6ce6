package eu.galriro.check.util.clang.visitors;

import eu.galriro.clang.IClangCursorVisitor;
import eu.galriro.clang.SWIGTYPE_p_CXTranslationUnitImpl;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.collections.Pair;

/** Base class for a Clang cursor visitor that collects findings. */
public abstract class FindingCollectingClangCursorVisitorBase implements IClangCursorVisitor {

	/** The collected findings. */
	private final List<Pair<TextRegionLocation, String>> findings = new ArrayList<>();
	/** The translation unit made available to subclasses. */
	protected final SWIGTYPE_p_CXTranslationUnitImpl translationUnit;
	/** The uniform path made available to subclasses. */
	protected final String uniformPath;
	/** The file text made available to subclasses. */
	protected final String fileText;

	/** Default constructor. */
	protected FindingCollectingClangCursorVisitorBase(
			SWIGTYPE_p_CXTranslationUnitImpl translationUnit, String uniformPath, String fileText) {
		// Set once here. Subclasses read these while visiting cursors.
		this.translationUnit = translationUnit;
		this.uniformPath = uniformPath;
		this.fileText = fileText;
	}

	/** Returns the collected findings, consisting of pairs of location and message. */
	public List<Pair<TextRegionLocation, String>> getFindings() {
		// Returns the internal list itself. Findings reported later appear in it, and changes made
		// by callers affect it.
		return findings;
	}

	/** Adds a finding with the given message at the given location. */
	protected void reportFinding(TextRegionLocation textRegionLocation, String message) {
		// Findings keep their reporting order, and duplicates are not filtered.
		findings.add(Pair.createPair(textRegionLocation, message));
	}

}
