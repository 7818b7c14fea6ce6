/*
 * Converts a historized key-value store into a branched store whose history is one chain of
 * commits on a single synthetic branch. migrate wraps both stores in compression, empties the
 * output, and scans every input key. It groups the keys by the timestamp stored in each key, then
 * replays the groups in sorted timestamp order, one commit per timestamp, each pointing to the
 * previous commit as parent. Every value passes through TimestampToCommitDescriptorMigrator on its
 * way in, which rewrites serialized commit-info timestamps into CommitDescriptor objects naming
 * BRANCH_NAME.
 */
package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.Arrays;

import com.melnevo.core.migration.store.EStorageSystemVersion;
import com.melnevo.core.migration.store.IBatchStorageMigrator;
import org.solmerio.engine.index.migration.PointwiseMigratingStore;
import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.branched.BranchCommitInfoBasedBranchingLayerBase;
import org.solmerio.engine.persistence.store.branched.BranchCommitInsertingStore;
import org.solmerio.engine.persistence.store.hist.HistorizingStoreBase;
import org.solmerio.engine.persistence.store.util.CompressingStore;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.factory.IFactory;
import org.solmerio.lib.commons.io.ByteArrayUtils;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedLongField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.serialization.utils.SerializedEntityUtils;

/**
 * This migrator transforms any historized store into a branched store. The migration works in the following way:
 * <ol>
 * <li>Scan the entire input store and find all unique timestamps using {@link HistorizingStoreBase}
 * <li>Sort timestamps from oldest to newest, like the order of commits
 * <li>Re-insert keys sorted by timestamp and wrapped by {@link BranchCommitInsertingStore} to immediately
 * create the commit
 * <li>De-serialize and migrate timestamps to commit descriptors. See {@link TimestampToCommitDescriptorMigrator}.
 * </ol>
 */
public class HistorizedToBranchedMigrator implements IBatchStorageMigrator {

    /** The standardized branch name used for migrated systems. */
    private static final String BRANCH_NAME = "##ext-main-branch##";

    @Override
    @SuppressWarnings("deprecation")
    public EStorageSystemVersion getVersion() {
        return EStorageSystemVersion.STORAGE_SYSTEM_V28;
    }

    @Override
    public void migrate(IStore input, IStore output,
            IFactory<IStore, StorageException> tempStoreFactory) throws StorageException {

        // Both sides are wrapped so that values are decompressed by reverseTransformation and
        // compressed by applyTransformation. The rest of the method then only ever handles
        // uncompressed bytes.
        input = createCompressingStore(input);
        output = createCompressingStore(output);

        // The output is emptied first, so the commit chain built below is the only content of the
        // target store.
        StorageUtils.clearStore(output);

        // Several keys can share one timestamp; all of them end up in the same commit.
        ListMap<Long, byte[]> timestampsToKeys = new ListMap<>();

        // An empty prefix scans all keys. The callback is synchronized so that additions to the
        // shared map are serialized.
        input.scanKeys(new byte[0], new IKeyValueCallback() {

            @Override
            public synchronized void callback(byte[] key, byte[] value) {
                // Head keys are skipped. A key shorter than 8 bytes cannot hold a 64-bit
                // timestamp, so it is ignored as well.
                if (!HistorizingStoreBase.isHeadKey(key) && key.length >= 8) {
                    timestampsToKeys.add(HistorizingStoreBase.extractTimestampFromKey(key), key);
                }
            }
        });

        // Null for the first timestamp, so the oldest group becomes a commit without a parent.
        byte[] parentCommitName = null;
        for (long timestamp : CollectionUtils.sort(timestampsToKeys.getKeys())) {
            // The commit name is derived from the fixed branch name plus the group's timestamp, so
            // each timestamp yields its own commit name.
            byte[] commitName = BranchCommitInfoBasedBranchingLayerBase
                    .createCommitName(BRANCH_NAME, timestamp);

            // A fresh store per timestamp binds every write of this group to one commit. Writes
            // pass first through the value migrator and then into the output under commitName with
            // the given parent.
            IStore commitStore = new PointwiseMigratingStore(
                    new BranchCommitInsertingStore(output, commitName, parentCommitName),
                    new TimestampToCommitDescriptorMigrator());

            // This is updated only after the store above has captured the old value, so the next
            // group's commit chains onto this one.
            parentCommitName = commitName;

            for (byte[] key : timestampsToKeys.getCollection(timestamp)) {
                byte[] valueToMigrate = input.get(key);
                // Dropping the timestamp suffix maps every version of a logical key onto the same
                // key, and the commits then carry the history.
                byte[] migratedKey = HistorizingStoreBase.stripTimestampSuffix(key);

                // A deletion marker in the historized store becomes a removal inside this commit
                // rather than a stored value.
                if (HistorizingStoreBase.isDeletionValue(valueToMigrate)) {
                    commitStore.remove(migratedKey);
                } else {
                    commitStore.put(migratedKey, valueToMigrate);
                }
            }

        }
    }

    /** Wraps the given store in a compressing store. */
    protected IStore createCompressingStore(IStore input) {
        // A decompression IOException is rethrown as an unchecked AssertionError, which aborts the
        // whole migration.
        return new CompressingStore(input) {

            @Override
            protected byte[] applyTransformation(byte[] value) {
                return ByteArrayUtils.compress(value);
            }

            @Override
            protected byte[] reverseTransformation(byte[] value) {
                try {
                    return ByteArrayUtils.decompress(value);
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            }
        };
    }

    /**
     * Migrates the timestamp representation to a {@link CommitDescriptor} representation. For migrated systems, we
     * add a synthetic branch.
     */
    private static class TimestampToCommitDescriptorMigrator extends SerializedValueMigratorBase {

        public TimestampToCommitDescriptorMigrator() {
            super(false);
        }

        @Override
        public EStorageSystemVersion getVersion() {
            // It has no version of its own. Because the class is private, it runs only as the
            // value migrator used inside migrate above.
            return null;
        }

        @Override
        protected void migrate(SerializedEntityPool entityPool) throws IOException {
            // A value whose pool lacks the commit-info class is not changed by this method.
            SerializedClass commitInfoClass = entityPool
                    .findClass("com.melnevo.index.external.ExternalAnalysisCommitInfo");
            if (commitInfoClass != null) {
                migrateCommitInfoClass(commitInfoClass, entityPool);
            }
        }

        private static void migrateCommitInfoClass(SerializedClass commitInfoClass,
                SerializedEntityPool entityPool) throws IOException {
            // Each instance's long timestamp is replaced by the handle of a new CommitDescriptor
            // object that carries the same timestamp. Instances are rewritten first, while the
            // field is still named timestamp.
            for (SerializedObject entity : SerializedEntityUtils.findInstancesOf(commitInfoClass, entityPool)) {
                Long timestamp = (Long) entity.getFieldValue("timestamp");
                entity.setFieldValue("timestamp", createCommitDescriptor(timestamp, entityPool));
            }

            // The shared base class is then renamed, and its timestamp field is swapped for an
            // object field named commit of type CommitDescriptor.
            SerializedClass baseClass = entityPool.findClass("org.solmerio.engine.index.shared.TimestampedObjectBase");
            baseClass.setName("org.solmerio.engine.index.shared.CommitAssociatedObjectBase");
            baseClass.removeField("timestamp");
            baseClass.addField(new SerializedObjectField("commit", SerializedObjectField
                    .createJvmNotationFromPlainClassName("org.solmerio.engine.index.shared.CommitDescriptor")));
        }

        private static int createCommitDescriptor(Long timestamp, SerializedEntityPool entityPool) throws IOException {
            int classHandle = getOrCreateCommitDescriptorClass(entityPool);
            // The value slot is sized 2, matching the two fields (timestamp and branchName) of the
            // descriptor class.
            SerializedObject commitDescriptor = new SerializedObject(classHandle,
                    Arrays.asList(new SerializedClassValues(2)), entityPool);

            // branchName holds the handle of a string object in the same pool, not the string
            // itself.
            commitDescriptor.setFieldValue("branchName",
                    new SerializedStringObject(BRANCH_NAME, entityPool).getHandle());
            commitDescriptor.setFieldValue("timestamp", timestamp);

            return commitDescriptor.getHandle();
        }

        private static int getOrCreateCommitDescriptorClass(SerializedEntityPool entityPool) {
            String name = "org.solmerio.engine.index.shared.CommitDescriptor";
            // An existing class in the pool is reused, so all descriptors created for one value
            // share a single class entry.
            SerializedClass commitDescriptorClass = entityPool.findClass(name);
            if (commitDescriptorClass == null) {
                commitDescriptorClass = new SerializedClass(name, 1, (byte) 2, entityPool);
                commitDescriptorClass.addField(new SerializedLongField("timestamp"));
                commitDescriptorClass.addField(new SerializedObjectField("branchName",
                        SerializedObjectField.createJvmNotationFromPlainClassName(String.class.getName())));
            }
            return commitDescriptorClass.getHandle();
        }
    }
}
