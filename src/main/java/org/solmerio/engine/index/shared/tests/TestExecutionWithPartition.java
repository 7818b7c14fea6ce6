package org.solmerio.engine.index.shared.tests;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.persistence.index.PartitionAndPath;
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
}
