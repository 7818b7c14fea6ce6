/*
 * Command-line tool that expands a repository's commit tree through a Git connection and prints
 * each node's revision, sorted by revision string and optionally followed by its parent revisions.
 * With the graph option and a debug dump path, it first writes the dump's pre-label and post-label
 * commit trees as Graphviz dot files into the dump directory. When a debug dump is loaded, it
 * compares the printed form of the result with the dump's stored post-insert tree. On a mismatch,
 * it prints the stored tree and validates each processed node.
 */
package com.melnevo.index.repository.git.labeling;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterators;
import com.melnevo.core.committree.CommitTreeRevision;
import org.solmerio.engine.index.repository.committree.ICommitTree;
import com.melnevo.core.committree.ICommitTreeNode;
import org.solmerio.engine.index.shared.RepositoryException;
import com.melnevo.index.repository.git.GitCommandLineToolBase;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.debug_dump.dump.EGitRepositoryDumpState;
import com.melnevo.index.repository.git.debug_dump.replay.CommitGraphNodeMock;
import com.melnevo.index.repository.git.debug_dump.replay.GitDebugDumpRepositoryConnection;
import com.melnevo.index.repository.git.debug_dump.replay.GitRepositoryDebugDumpReader;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.RescheduleRequestedException;
import org.solmerio.engine.core.logging.LoggingUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.options.CommandLineBase;
import org.solmerio.lib.commons.options.Option;

/**
 * Helper tool to run the branch labeling logic without actually doing any incremental update.
 */
public class GitBranchLabeler extends GitCommandLineToolBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Show the parents of each commit. */
	private boolean showParents = false;

	/**
	 * Set by the -g option; when true, run writes the dot files before expanding the tree.
	 */
	private boolean dumpCommitTreeGraph = false;

	@Option(shortName = 'p', longName = "parents", description = "Shows commit parents in the output")
	public void showParents() {
		showParents = true;
	}

	@Option(shortName = 'g', longName = "graph", description = "Dump commit tree graphs")
	public void dumpCommitTreeGraph() {
		dumpCommitTreeGraph = true;
	}

	@Override
	protected void run() throws RepositoryException, StorageException {
		if (dumpCommitTreeGraph) {
			// Without a dump path, -g aborts the whole run, not just the graph output.
			if (debugDumpPath == null) {
				LOGGER.error("Cannot read commit trees, because debug dump path is not set!");
				return;
			}
			try {
				dumpXdotCommitTree(
						GitRepositoryDebugDumpReader.readCommitTree(debugDumpPath, EGitRepositoryDumpState.PRE_LABEL),
						EGitRepositoryDumpState.PRE_LABEL.toString());
				dumpXdotCommitTree(
						GitRepositoryDebugDumpReader.readCommitTree(debugDumpPath, EGitRepositoryDumpState.POST_LABEL),
						EGitRepositoryDumpState.POST_LABEL.toString());
			} catch (IOException e) {
				// The IOException is wrapped as a StorageException to fit the exceptions run
				// declares.
				throw new StorageException(e);
			}

		}

		GitRepositoryConnection connection = createGitRepositoryConnection();
		Stopwatch watch = Stopwatch.createStarted();
		ICommitTree commitTree;
		try {
			commitTree = this.expandCommitTree(connection, false);
		} catch (RescheduleRequestedException e) {
			// A reschedule request is rethrown as a RepositoryException, so the tool stops instead
			// of retrying.
			throw new RepositoryException(e);
		}
		// For a debug-dump connection, the tree held by the connection replaces the expanded one,
		// so the output reflects the dump replay.
		if (connection instanceof GitDebugDumpRepositoryConnection) {
			commitTree = ((GitDebugDumpRepositoryConnection) connection).getCommitTree();
		}
		// Sorting by revision string gives a deterministic order, and the sanity check sorts and
		// formats the same way so both sequences line up.
		commitTree.getAllNodes().stream()
				.sorted(Comparator.comparing(x -> x.getRevision().getRevision()))
				.map(this::formatNodeForOutput)
				.forEach(CommandLineBase::printInfo);
		this.performSanityCheck(commitTree);
		// The timer also covers printing and the sanity check; for example, 2500 ms prints as 2.5
		// sec.
		printInfo("Processing took " + watch.elapsed().toMillis() / 1000.0 + " sec");
	}

	private void performSanityCheck(ICommitTree commitTree) {
		if (debugDumpPath == null) {
			// only sanity check if a debug dump was loaded
			return;
		}
		ICommitTree originalPostLabelCommitTree = GitRepositoryDebugDumpReader
				.readCommitTree(debugDumpPath, EGitRepositoryDumpState.POST_INSERT_COMMIT_TREE_NODES);

		// The comparison is on formatted strings, so without -p only revisions are compared and
		// differing parents go unnoticed.
		if (Iterators.elementsEqual(
				commitTree.getAllNodes().stream()
						.sorted(Comparator.comparing(x -> x.getRevision().getRevision())).map(this::formatNodeForOutput)
						.iterator(),
				originalPostLabelCommitTree.getAllNodes().stream()
						.sorted(Comparator.comparing(x -> x.getRevision().getRevision())).map(this::formatNodeForOutput)
						.iterator())) {
			return;
		}
		// After the stored tree is printed, each processed node is validated individually.
		printInfo(
				"Difference in branch labeling detected! This is probably due to an internal error in the import/processing of the debug dump. " +
						"Please create a bug ticket.\n");
		printInfo("Original tree:");
		originalPostLabelCommitTree.getAllNodes().stream()
				.sorted(Comparator.comparing(x -> x.getRevision().getRevision()))
				.map(this::formatNodeForOutput)
				.forEach(CommandLineBase::printInfo);

		// validate each node of the processed tree
		for (ICommitTreeNode node : commitTree.getAllNodes()) {
			((CommitGraphNodeMock) node).validate();
		}
	}

	private String formatNodeForOutput(ICommitTreeNode node) {
		String output = node.getRevision().toString();
		if (showParents) {
			// Parents follow on separate lines indented two spaces: node A with parents B and C
			// gives "A\n  B\n  C", and a parentless node gets a trailing newline.
			output += "\n" + node.getParentRevisions().stream()
					.map(parent -> "  " + parent.toString())
					.collect(Collectors.joining("\n"));
		}
		return output;
	}

	public static void main(String[] args) throws Exception {
		LoggingUtils.initLogger();
		execute(GitBranchLabeler::new, args);
	}

	private void dumpXdotCommitTree(ICommitTree tree, String state) throws IOException {
		StringWriter stringWriter = new StringWriter();
		PrintWriter writer = new PrintWriter(stringWriter);

		// The set removes duplicate edges, each pointing from parent to child; edges are written
		// in set iteration order, so line order in the file can vary.
		Set<String> edges = new HashSet<>();
		for (ICommitTreeNode node : tree.getAllNodes()) {
			addEdges(edges, node);
		}

		writer.println("digraph \"" + state + "\" {");
		for (String edge : edges) {
			writer.println(edge);
		}
		writer.println("}");
		writer.close();

		// The file name is commit-trees_ plus the dump state's string form plus .dot, so pre-label
		// and post-label output go to separate files.
		FileSystemUtils.writeFileUTF8(debugDumpPath.resolve("commit-trees_" + state + ".dot"), stringWriter.toString());
	}

	private static void addEdges(Set<String> edges, ICommitTreeNode node) {
		for (CommitTreeRevision parent : node.getParentRevisions()) {
			edges.add("\"" + parent + "\" -> \"" + node.getRevision() + "\"");
		}
	}
}
