/*
 * Stores TestHistoryEntry objects in a branched keyed-object index whose ids are kept as integers.
 * convertIdToBytes turns an id string into an int through the store's abbreviator and encodes that
 * int as bytes. convertBytesToId reads the int at the given offset and unabbreviates it back to
 * the string.
 */
package com.melnevo.index.tests;

import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.Index;
import org.solmerio.engine.persistence.index.keyed.BranchedKeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.io.ByteArrayUtils;

/**
 * Index over test execution history. Queries on this index:
 * <ul>
 * <li>{@code $sys/session/My Test Suite.someTest } --> {@link TestHistoryEntry} per build up to given build
 * </ul>
 */
@Index(name = "test-execution-history", options = {
        EStorageOption.BRANCHED,
        EStorageOption.COMPRESSED,
        EStorageOption.ABBREVIATE_STRINGS
})
public class TestHistoryIndex extends BranchedKeyedObjectIndexBase<TestHistoryEntry>
        implements IProjectIndex, IQueryableTestHistoryIndex {

    /** Name of this index. */
    public static final String INDEX_NAME = "test-execution-history";

    /** Describer instance. */
    public static final IKeyedObjectDescriber<TestHistoryEntry> DESCRIBER = new TestDescriber();

    /** Constructor. */
    public TestHistoryIndex(IStore store) {
        // Every instance shares the static DESCRIBER.
        super(store, DESCRIBER);
    }

    /** {@inheritDoc} */
    @Override
    protected byte[] convertIdToBytes(String id) throws StorageException {
        // The abbreviator maps each id string to an int, so every stored key has a fixed width.
        return ByteArrayUtils.intToByteArray(store.getAbbreviator().abbreviate(id));
    }

    /** {@inheritDoc} */
    @Override
    protected String convertBytesToId(byte[] id, int offset) throws StorageException {
        // Reverses convertIdToBytes, reading the int at the offset and mapping it back through the
        // same abbreviator.
        return store.getAbbreviator().unabbreviate(ByteArrayUtils.getIntFromByteArray(id, offset));
    }

}
