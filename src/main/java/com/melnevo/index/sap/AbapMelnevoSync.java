package com.melnevo.index.sap;

import java.io.Serializable;
import java.time.Instant;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.test.IndexValueClass;

/** The state of one synchronization of the ABAP projects of an SAP connection, as kept in the {@link AbapMelnevoSyncIndex}. */
@IndexValueClass
public class AbapMelnevoSync implements Serializable {

	private static final long serialVersionUID = 1L;

	private final EState state;

	/** The time of the commit created for the synchronized ABAP code, once known. */
	private final @Nullable Instant commitTime;

	/** Constructor. */
	public AbapMelnevoSync(EState state, @Nullable Instant commitTime) {
		this.state = state;
		this.commitTime = commitTime;
	}

	/** Returns the state. */
	public EState getState() {
		return state;
	}

	/** Returns the time of the commit created for the synchronized ABAP code, once known. */
	public Optional<Instant> getCommitTime() {
		return Optional.ofNullable(commitTime);
	}

	@Override
	public String toString() {
		return state + (commitTime == null ? "" : " (" + commitTime + ")");
	}

	/** The states of a synchronization. */
	public enum EState {

		/** The synchronization was requested. */
		INITIATED,

		/** The ABAP code was imported and the projects are analyzing it. */
		UPDATING,

		/** The projects have analyzed the imported code. */
		DONE,

		/** The synchronization was canceled or had nothing to import. */
		CANCELED
	}
}
