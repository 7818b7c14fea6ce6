package org.solmerio.engine.index.shared.tests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageStringAbbreviator;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A test execution together with the partition (upload) it came from, the commit of that upload and the commits of the
 * earlier uploads of the same test into the partition.
 */
@IndexValueClass(containedInBackup = true)
@ExportToTypeScript
public class TestExecutionWithPartition implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** The test execution. */
	@JsonProperty("testExecution")
	private final TestExecution testExecution;

	/** The partition the execution was uploaded to. */
	@JsonProperty("partition")
	private final String partition;

	/** The commit of the upload. */
	@JsonProperty("commit")
	private final CommitDescriptor commit;

	/** The commits of the earlier uploads of the same test into the partition. */
	@JsonProperty("previousReportCommits")
	private final List<CommitDescriptor> previousReportCommits;

	/** Constructor. */
	@JsonCreator
	public TestExecutionWithPartition(@JsonProperty("testExecution") TestExecution testExecution,
			@JsonProperty("partition") String partition, @JsonProperty("commit") CommitDescriptor commit,
			@JsonProperty("previousReportCommits") List<CommitDescriptor> previousReportCommits) {
		this.testExecution = testExecution;
		this.partition = partition;
		this.commit = commit;
		this.previousReportCommits = new ArrayList<>(previousReportCommits);
	}

	/** Returns the test execution. */
	public TestExecution getTestExecution() {
		return testExecution;
	}

	/** Returns the partition the execution was uploaded to. */
	public String getPartition() {
		return partition;
	}

	/** Returns the partition and the uniform path of the test. */
	@JsonIgnore
	public PartitionAndPath getPartitionAndPath() {
		return new PartitionAndPath(partition, testExecution.getUniformPath());
	}

	/** Returns the commit of the upload. */
	public CommitDescriptor getCommit() {
		return commit;
	}

	/** Returns the commits of the earlier uploads of the same test into the partition. */
	public List<CommitDescriptor> getPredecessorCommits() {
		return previousReportCommits;
	}

	/**
	 * Serializes this execution for storage under a key that holds its partition and path: the branches of the
	 * commits are abbreviated with the given abbreviator.
	 */
	public byte[] serialize(StorageStringAbbreviator abbreviator) throws StorageException {
		List<CommitDescriptor> commits = new ArrayList<>();
		commits.add(commit);
		commits.addAll(previousReportCommits);
		List<Integer> branches = abbreviator.abbreviate(CollectionUtils.map(commits, CommitDescriptor::getBranchName));
		byte[] execution;
		try {
			execution = SerializationUtils.serializeToByteArray(testExecution);
		} catch (IOException e) {
			throw new StorageException("Could not serialize test execution " + testExecution.getUniformPath(), e);
		}
		return SerializationUtils.serializeWith(out -> {
			out.writeInt(commits.size());
			for (int i = 0; i < commits.size(); i++) {
				out.writeInt(branches.get(i));
				out.writeLong(commits.get(i).getTimestamp());
			}
			out.writeInt(execution.length);
			out.write(execution);
		});
	}

	/** Deserializes what {@link #serialize(StorageStringAbbreviator)} wrote for the given partition and path. */
	public static TestExecutionWithPartition deserialize(byte[] value, StorageStringAbbreviator abbreviator,
			PartitionAndPath partitionAndPath) throws StorageException {
		List<Integer> branches = new ArrayList<>();
		List<Long> timestamps = new ArrayList<>();
		byte[] execution = SerializationUtils.deserializeWith(value, in -> {
			int commitCount = in.readInt();
			for (int i = 0; i < commitCount; i++) {
				branches.add(in.readInt());
				timestamps.add(in.readLong());
			}
			byte[] bytes = new byte[in.readInt()];
			in.readFully(bytes);
			return bytes;
		});
		List<CommitDescriptor> commits = new ArrayList<>();
		for (int i = 0; i < branches.size(); i++) {
			commits.add(new CommitDescriptor(abbreviator.unabbreviate(branches.get(i)), timestamps.get(i)));
		}
		try {
			TestExecution testExecution = SerializationUtils.deserializeFromByteArray(execution);
			return new TestExecutionWithPartition(testExecution, partitionAndPath.getPartition(), commits.getFirst(),
					commits.subList(1, commits.size()));
		} catch (IOException | ClassNotFoundException e) {
			throw new StorageException("Could not deserialize test execution " + partitionAndPath.getUniformPath(), e);
		}
	}
}
