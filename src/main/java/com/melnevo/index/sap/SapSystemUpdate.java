package com.melnevo.index.sap;

import java.io.Serializable;
import java.time.Instant;
import java.util.Optional;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * This class represents a state in the sap system update lifecycle.
 *
 * <p>
 * An update of a sap system is identified by a specific updateId. SapSystemUpdate represents the different states of
 * such an update.
 */
public class SapSystemUpdate implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Represents the current state of the sap system update lifecycle.
	 */
	public enum State {
		/**
		 * The system is ready for a sap system update, which hasn't been started yet.
		 */
		INITIATED,

		/** An sap system update is ongoing. */
		UPDATING,

		/** The update has been successfully finished. */
		DONE,

		/** The update has been canceled. */
		CANCELED
	}

	/** {@link State} */
	private final State state;

	/**
	 * The commit time until when the sap system has been updated. Undefined in states {@link State#INITIATED} and
	 * {@link State#CANCELED}.
	 */
	private final Instant commitTime;

	/** Creates a {@link SapSystemUpdate} in state {@link State#INITIATED}. */
	public static SapSystemUpdate createInitited() {
		// INITIATED has no commit time yet, so null is stored.
		return new SapSystemUpdate(State.INITIATED, null);
	}

	/** Creates a {@link SapSystemUpdate} in state {@link State#UPDATING}. */
	public static SapSystemUpdate createUpdating(Instant commitTime) {
		// UPDATING is the first state that carries a commit time, so a missing one is rejected
		// here rather than surfacing later as a DONE without a time.
		CCSMAssert.isNotNull(commitTime, "Commit time must be set.");
		return new SapSystemUpdate(State.UPDATING, commitTime);
	}

	/**
	 * Creates a {@link SapSystemUpdate} in state {@link State#DONE}.
	 *
	 * @param updatingUpdate the update from which to transition.
	 */
	public static SapSystemUpdate createDone(SapSystemUpdate updatingUpdate) {
		// The commit time is carried over from the previous update; calling this on an INITIATED
		// or CANCELED update fails the assertion because those hold no time.
		Optional<Instant> commitTime = updatingUpdate.getCommitTime();
		CCSMAssert.isTrue(commitTime.isPresent(), "Commit time must be present in state DONE.");
		return new SapSystemUpdate(State.DONE, commitTime.get());
	}

	/**
	 * Creates a {@link SapSystemUpdate} in state {@link State#CANCELED}.
	 *
	 * @param updatingUpdate the update from which to transition.
	 */
	public static SapSystemUpdate createCanceled(SapSystemUpdate updatingUpdate) {
		// The previous update is not read, so any state may be canceled and the commit time is
		// dropped.
		return new SapSystemUpdate(State.CANCELED, null);
	}

	/** Returns the {@link #state}. */
	public State getState() {
		return state;
	}

	/** Returns the {@link #commitTime}. */
	public Optional<Instant> getCommitTime() {
		// The field is null in INITIATED and CANCELED, so callers get an empty Optional there.
		return Optional.ofNullable(commitTime);
	}

	/** Internal constructor. */
	private SapSystemUpdate(State state, Instant commitTime) {
		this.state = state;
		this.commitTime = commitTime;
	}

}
