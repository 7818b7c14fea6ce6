package com.melnevo.core.log.ai;


import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The log of the interactions with AI models of a project. */
@Index(name = ProjectAiLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class ProjectAiLogIndex extends LogIndexBase<ShortAiLog, DetailedAiLog> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "project-ai-log";

	/** Constructor. */
	public ProjectAiLogIndex(IStore store) {
		super(store);
	}
}
