package org.solmerio.engine.index.run.worker;

import java.util.List;

import com.melnevo.core.analysis.trigger.IPostTriggerAction;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.lib.commons.collections.PairList;

/** Container for the result of a job execution. */
public class JobExecutionResult {

	/** The current job result. */
	private final EJobResult result;

	/** The result commit (may be null). */
	private final CommitDescriptor outputCommit;

	/** The produced deltas. */
	private final PairList<String, Long> outputDeltas;

	/** The actions the trigger requested from the scheduler. */
	private final List<IPostTriggerAction> postTriggerActions;

	/** Constructor. */
	public JobExecutionResult(EJobResult result) {
		// Chains to the next constructor with no output commit, which in turn supplies an empty
		// delta list.
		this(result, null);
	}

	/** Constructor. */
	public JobExecutionResult(EJobResult result, CommitDescriptor outputCommit) {
		this(result, outputCommit, null);
	}

	/** Constructor. */
	public JobExecutionResult(EJobResult result, CommitDescriptor outputCommit,
			PairList<String, Long> outputDeltas) {
		this(result, outputCommit, outputDeltas, List.of());
	}

	/** Constructor. */
	public JobExecutionResult(EJobResult result, CommitDescriptor outputCommit,
			PairList<String, Long> outputDeltas, List<IPostTriggerAction> postTriggerActions) {
		this.result = result;
		this.postTriggerActions = List.copyOf(postTriggerActions);
		this.outputCommit = outputCommit;
		// A null delta list becomes an empty one, so getOutputDeltas never returns null and
		// callers need no null check.
		if (outputDeltas == null) {
			this.outputDeltas = new PairList<>();
		} else {
			this.outputDeltas = outputDeltas;
		}
	}

	/** Get the job result. */
	public EJobResult getResult() {
		return result;
	}

	/** Get the result commit. */
	public CommitDescriptor getOutputCommit() {
		return outputCommit;
	}

	/** Get the delta ids. */
	public PairList<String, Long> getOutputDeltas() {
		return outputDeltas;
	}

	/** Get the actions the trigger requested from the scheduler. */
	public List<IPostTriggerAction> getPostTriggerActions() {
		return postTriggerActions;
	}

	/** Whether the project was deleted. */
	public boolean isDeleted() {
		// Only COMPLETED_WITH_PROJECT_DELETION counts; every other result, including the error
		// results, reports false.
		return result == EJobResult.COMPLETED_WITH_PROJECT_DELETION;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "JobExecutionResult{" + "result=" + result + ", outputCommit=" + outputCommit + ", outputDeltas="
				+ outputDeltas + '}';
	}

	/** The job result type. */
	public enum EJobResult {
		/** Successful execution without any abnormalities. */
		COMPLETED_SUCCESSFULLY,

		/** The project was deleted. */
		COMPLETED_WITH_PROJECT_DELETION,

		/** The job encountered an error. */
		COMPLETED_WITH_ERROR,

		/** The job encountered an unrecoverable error. */
		COMPLETED_WITH_UNRECOVERABLE_ERROR,

		/** A job result requesting a reschedule. */
		RESCHEDULE_REQUESTED
	}

}
