package eu.galriro.check.framework.core;

import eu.galriro.check.framework.core.phase.ECodeViewOption;
import eu.galriro.check.framework.core.phase.IExtractedValue;
import eu.galriro.check.framework.core.phase.IGlobalExtractionPhase;
import eu.galriro.check.framework.core.phase.ITokenElementContext;

import com.melnevo.wia.MelnevoIssueId;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.solmerio.engine.commons.findings.location.ElementLocation;

/**
 * Interface for classes implementing checks to give access to information of
 * their context, i.e. the entities that they will process, information about
 * other checks and run parameters.
 */
public interface ICheckContext extends ITokenElementContext {

	/**
	 * Creates a finding from a start and an end offset.
	 *
	 * @param message       message with details on the finding
	 * @param startOffset   start offset in relation to the current file
	 * @param endOffset     and offset in relation to the current file
	 * @param firstTextView the raw token text view in which the start offset of the
	 *                      location finding was found.
	 *
	 * @deprecated APPROACH DISCOURAGED as it always should reference a particular token sequence or entity
	 *             otherwise the absolute offsets can become invalid.
	 *             <p>
	 *             The 'firstTextView' determines which text representation of the file the given offsets should be
	 *             used for as different text views will have differing offsets.
	 */
	@Deprecated
	public void createFindingForOffsets(String message, int startOffset, int endOffset,
			ECodeViewOption.ETextViewOption firstTextView) throws CheckException;


	/***
	 * Returns a function, which computes an extracted value for a given entity by
	 * executing a certain phase.
	 *
	 * @throws IllegalArgumentException If the given phase is not known.
	 */
	@SuppressWarnings("rawtypes")
	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phase);

	/***
	 * Returns a function, which accesses the previously computed inverted result of
	 * a given phase.
	 *
	 * @throws IllegalArgumentException If the given phase is not known or is not
	 *                                  invertable.
	 */
	@SuppressWarnings("rawtypes")
	public <T extends IExtractedValue<D>, D extends Serializable> Function<String, List<T>> accessPhaseInvertedResult(
			Class<? extends IGlobalExtractionPhase<T, D>> phase);

	/**
	 * Execute the extraction phase described by the given
	 * {@link IGlobalExtractionPhase} class and return a list of the string
	 * representation of all computed value objects over all files.
	 *
	 * @throws IllegalArgumentException If the given phase is not known.
	 */
	@SuppressWarnings("rawtypes")
	public <T extends IExtractedValue<D>, D extends Serializable> List<String> listAllPhaseValues(
			Class<? extends IGlobalExtractionPhase<T, D>> phaseClass);


	/**
	 * Creates a finding builder for the given main location in the current file.
	 *
	 * @param message      Message describing the finding.
	 * @param mainLocation the location of the finding.
	 */
	public CheckFindingBuilderBase buildFinding(String message, ElementLocation mainLocation);

	
	/** Returns a {@link LocationBuilderBase} for the file currently checked. */
	public LocationBuilderBase buildLocation();

	/** Returns whether the current file is test code. */
	boolean isTestCode();

	/** Returns the work item with the id if it exists and is of the given type. */
	<T> Optional<T> getWorkItemForId(MelnevoIssueId id, Class<T> type) throws CheckException;
}
