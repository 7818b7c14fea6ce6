/*
 * Maps each file path of the project to a digest of its text, then wraps that map with the
 * project's public id. The paths and texts come from the token element index, read as of the end
 * timestamp on the snapshot branch.
 */
package com.melnevo.index.admin.instance_comparison.snapshot.contributions.project;

import com.melnevo.index.resource.ContainerInfo;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/** Collects the paths of the files of the project with the hashes of their content. */
public class FilePathsComparisonContributor extends ProjectComparisonContributorBase {

	/** The name of this contributor. */
	public static final String CONTRIBUTOR_NAME = "File Paths";

	/** Constructor. */
	public FilePathsComparisonContributor(IComparisonContributorContext.ProjectContext context) {
		super(context);
	}

	@Override
	public FilePathsComparisonContribution createComparisonInput() throws StorageException {
		Map<String, String> contentHashByFilePath = new HashMap<>();
		for (Pair<String, TokenElementInfo> file : TokenElementIndex.open(getProjectStorageSystem(), readAtEnd())
				.getAllTokenElements()) {
			// A path listed twice keeps the digest of its last occurrence, because put replaces
			// the earlier value.
			contentHashByFilePath.put(file.getFirst(), ContainerInfo.calculateContentDigest(file.getSecond().getText()));
		}
		return new FilePathsComparisonContribution(CONTRIBUTOR_NAME, getProject(), contentHashByFilePath);
	}
}
