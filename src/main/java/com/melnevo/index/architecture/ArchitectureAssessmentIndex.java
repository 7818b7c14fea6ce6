package com.melnevo.index.architecture;

import java.util.Collection;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Stores the assessment of each architecture by the uniform path of the architecture file. */
@Index(name = ArchitectureAssessmentIndex.INDEX_NAME, options = { EStorageOption.BRANCHED,
		EStorageOption.COMPRESSED }, valueClasses = ArchitectureAssessmentInfo.class)
public class ArchitectureAssessmentIndex extends SerializationBasedValueIndexBase<ArchitectureAssessmentInfo>
		implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "architecture-assessment";

	/** Constructor. */
	public ArchitectureAssessmentIndex(IStore store) {
		super(store);
	}

	/** Returns the assessment of the architecture or {@code null}. */
	public @Nullable ArchitectureAssessmentInfo getAssessment(String uniformPath) throws StorageException {
		return getValue(uniformPath);
	}

	/** Stores the assessments of the given architectures. */
	public void setAssessments(PairList<String, ArchitectureAssessmentInfo> assessments) throws StorageException {
		setValues(assessments);
	}

	/** Removes the assessments of the given architectures. */
	public void removeAssessments(Collection<String> uniformPaths) throws StorageException {
		removeValues(uniformPaths);
	}

	/** Returns the paths of all assessed architectures. */
	public List<String> getAllAssessmentUniformPaths() throws StorageException {
		return getAllKeys();
	}
}
