package com.melnevo.index.portfolio;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/** Stores the portfolio overviews by their ids. */
@Index(name = PortfolioOverviewIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED },
		valueClasses = PortfolioOverviewDescriptor.class)
public class PortfolioOverviewIndex extends IndexBase implements IGlobalIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "portfolio-overviews";

	/** Constructor. */
	public PortfolioOverviewIndex(IStore store) {
		super(store);
	}

	/** Returns all portfolio overviews. */
	public List<PortfolioOverviewDescriptor> getAllPortfolioOverviews() throws StorageException {
		List<byte[]> values = new ArrayList<>();
		store.scan(new byte[0], (key, value) -> values.add(value));
		return StorageUtils.deserializeValues(values);
	}

	/** Returns the portfolio overview with the given id, if there is one. */
	public Optional<PortfolioOverviewDescriptor> getPortfolioOverview(UUID id) throws StorageException {
		return Optional.ofNullable(StorageUtils.deserialize(store.getWithString(id.toString())));
	}

	/** Stores the (identified) portfolio overview under its id, replacing a former version. */
	public void storePortfolioOverview(PortfolioOverviewDescriptor overview) throws StorageException {
		store.putWithString(Objects.requireNonNull(overview.getId()).toString(), StorageUtils.serialize(overview));
	}

	/** Removes the portfolio overview with the given id. */
	public void removePortfolioOverview(UUID id) throws StorageException {
		store.removeWithString(id.toString());
	}
}
