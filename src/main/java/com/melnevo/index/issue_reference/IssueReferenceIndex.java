package com.melnevo.index.issue_reference;

import com.melnevo.index.resource.issue_reference.IssueReference;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BinaryOperator;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * The references to work items (issues and spec items) found in the code, by the uniform path of the referencing
 * file.
 */
@Index(name = IssueReferenceIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = { IssueReference.class })
public class IssueReferenceIndex extends SerializationBasedValueIndexBase<ArrayList<IssueReference>>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "issue-references";

	/** Constructor. */
	public IssueReferenceIndex(IStore store) {
		super(store);
	}

	/** Returns the references of the file (empty if there are none). */
	public List<IssueReference> getIssueReferences(String uniformPath) throws StorageException {
		ArrayList<IssueReference> references = getValue(uniformPath);
		if (references == null) {
			return Collections.emptyList();
		}
		return references;
	}

	/** Returns the references of the files, with <code>null</code> for files without references. */
	public List<@Nullable ArrayList<IssueReference>> getIssueReferences(List<String> uniformPaths)
			throws StorageException {
		return getValues(uniformPaths);
	}

	/** Stores the references of the files, replacing the stored ones. */
	public void setIssueReferences(PairList<String, ArrayList<IssueReference>> referencesByPath)
			throws StorageException {
		setValues(referencesByPath);
	}

	/** Stores the references of the files, merging them with stored ones by the given function. */
	public void setOrMergeIssueReferences(PairList<String, ArrayList<IssueReference>> referencesByPath,
			BinaryOperator<ArrayList<IssueReference>> mergeFunction) throws StorageException {
		setOrMergeValues(referencesByPath, mergeFunction);
	}

	/** Removes the references of the files. */
	public void removeIssueReferences(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}
}
