package com.melnevo.core.option.user;

import com.melnevo.core.option.OptionIndexBase;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Index of the options of the users; the options of a user are stored under the user's name as category. */
@Index(name = UserOptionIndex.INDEX_NAME, options = EStorageOption.BACKUP)
public class UserOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** The index name. */
	public static final String INDEX_NAME = "user-options";

	/** Constructor. */
	public UserOptionIndex(IStore store) {
		super(store);
	}
}
