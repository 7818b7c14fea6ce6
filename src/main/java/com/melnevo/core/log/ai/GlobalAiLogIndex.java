package com.melnevo.core.log.ai;


import org.solmerio.engine.index.core.LogIndexBase;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** The global log of the interactions with AI models. */
@Index(name = GlobalAiLogIndex.INDEX_NAME, options = EStorageOption.COMPRESSED)
public class GlobalAiLogIndex extends LogIndexBase<ShortAiLog, DetailedAiLog> implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "global-ai-log";

	/** Constructor. */
	public GlobalAiLogIndex(IStore store) {
		super(store);
	}
}
