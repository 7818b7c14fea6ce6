/*
 * Shared helper that reports size statistics per store, as semicolon-separated text, either for
 * every store in a storage system's schema or for one named store. Each store gets its own fresh
 * callback, so each row holds that store's figures alone rather than a running total.
 */
package org.solmerio.engine.service.persistence;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Set;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.solmerio.engine.service.persistence.StatisticsCollectingCallback;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Base class for services providing statistics related to the sizes of stores.
 */
public abstract class StoreStatisticsServiceBase extends ApiBase {

    /**
     * Description text for subclasses whose store-name parameter is passed on as targetStoreName.
     */
    protected static final String STORE_PARAMETER_DESCRIPTION = "If set, only the store with the given name is included. By default, all stores will be included.";

    /** Produces file size statistics regarding given storage */
    protected String getStoreSizeStatistics(SchemaAwareStorageSystem storageSystem,
                                            @Nullable String targetStoreName) throws StorageException {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);

        // The header is "Name" followed by the callback's own CSV header, matching the store name
        // plus toCsvString written on each row.
        writer.println("Name;" + StatisticsCollectingCallback.CSV_HEADER);
        Set<String> storeNames = storageSystem.getSchema().getEntryNames();
        if (targetStoreName != null) {
            // A name not in the schema fails this assertion before any store is opened.
            CCSMAssert.isTrue(storeNames.contains(targetStoreName), "Store '" + targetStoreName + "' was not found.");
            // Narrows the set to the single requested store.
            storeNames = CollectionUtils.asHashSet(targetStoreName);
        }
        // Sorting gives a stable row order, for example "alpha" before "beta".
        for (String storeName : CollectionUtils.sort(storeNames)) {
            StatisticsCollectingCallback callback = new StatisticsCollectingCallback();
            // An empty prefix scans every entry of the store.
            storageSystem.openStore(storeName).scan(new byte[0], callback);
            writer.println(storeName + ";" + callback.toCsvString());
        }

        writer.close();
        return stringWriter.toString();
    }
}
