/*
 * Wraps another checkout and, before changes are computed, writes every unsaved IDE document to
 * disk so that the delegate reads current file contents. Branch, revision and close calls go
 * straight to the delegate. Equality and hashing depend only on the wrapped delegate.
 */
package com.melnevo.ide.intellij.vcs;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.melnevo.commons.lang.ToStringHelpers;
import com.melnevo.ide.commons.vcs.ChangeSet;
import com.melnevo.ide.commons.vcs.CheckoutException;
import com.melnevo.ide.commons.vcs.ICheckout;
import com.melnevo.ide.commons.vcs.RevisionDescriptor;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Wrapper around a checkout that saves changed documents so the changes make it into the file system before
 * the changes are determined.
 */
public final class FlushingCheckoutWrapper implements ICheckout {

	@NotNull
	private final ICheckout delegateCheckout;

	public FlushingCheckoutWrapper(ICheckout delegateCheckout) {
		// A null delegate fails here with a NullPointerException instead of at the first forwarded
		// call.
		this.delegateCheckout = Objects.requireNonNull(delegateCheckout);
	}

	@Override
	public Optional<String> getCheckedOutBranch() throws CheckoutException {
		return delegateCheckout.getCheckedOutBranch();
	}

	@Override
	public List<RevisionDescriptor> getMostRecentRevisions(int limit) throws CheckoutException {
		return delegateCheckout.getMostRecentRevisions(limit);
	}

	@Override
	public ChangeSet getChanges(RevisionDescriptor sinceRevision) throws CheckoutException {
		// invokeAndWait runs the save on the IDE event thread and blocks until it is done, so the
		// delegate only reads files after unsaved editor edits are on disk.
		ApplicationManager.getApplication().invokeAndWait(() -> FileDocumentManager.getInstance().saveAllDocuments());
		return delegateCheckout.getChanges(sinceRevision);
	}

	@Override
	public void close() throws CheckoutException {
		delegateCheckout.close();
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (other == null) {
			return false;
		}

		if (getClass() != other.getClass()) {
			return false;
		}

		FlushingCheckoutWrapper that = (FlushingCheckoutWrapper) other;
		return Objects.equals(delegateCheckout, that.delegateCheckout);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(delegateCheckout);
	}

	@Override
	public String toString() {
		return ToStringHelpers.toReflectiveStringHelper(this).toString();
	}
}
