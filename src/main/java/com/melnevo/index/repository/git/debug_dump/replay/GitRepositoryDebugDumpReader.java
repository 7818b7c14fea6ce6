/*
 * Rebuilds a git connector's state from a debug dump directory. Each public method resolves one
 * file inside that directory and deserializes its JSON through readFile, and an unreadable file is
 * reported through CCSMAssert.fail followed by an IllegalStateException. readCommitGraph is the
 * one method that combines several files: it loads the pre-label node dump and the post-label
 * branch names, creates one node per dumped commit, wires the parents and then replaces the
 * successors. The commit tree is stored as Base64 text of a Java-serialized object and is decoded
 * before being cast. All methods are static and share no mutable state.
 */
package com.melnevo.index.repository.git.debug_dump.replay;

import org.solmerio.engine.index.repository.committree.IChangeRetrieverCommitTree;
import com.melnevo.index.repository.git.BranchHeadRef;
import com.melnevo.index.repository.git.CommitGraphNode;
import com.melnevo.index.repository.git.debug_dump.dump.CommitGraphNodeDump;
import com.melnevo.index.repository.git.debug_dump.dump.EGitRepositoryDumpState;
import com.melnevo.index.repository.git.debug_dump.dump.GitConnectorConfigurationDump;
import com.melnevo.index.repository.git.debug_dump.dump.GitRepositoryDebugDumper;
import com.melnevo.index.repository.git.labeling.TestCommitGraphNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.io.SerializationUtils;

import tools.jackson.databind.JavaType;

public class GitRepositoryDebugDumpReader {

	/**
	 * File names are built from a base name plus a dump state through
	 * GitRepositoryDebugDumper.constructFilename, so the reader and the dumper derive names the
	 * same way. Only the branch-name file is read in both states: the pre-label file for the
	 * connector and the post-label file as reference labels on the nodes.
	 */
	private static final String COMMIT_GRAPHS_FILE_NAME =
			GitRepositoryDebugDumper.constructFilename("commit-graphs", EGitRepositoryDumpState.PRE_LABEL);
	private static final String BRANCH_NAMES_PRE_LABEL_FILE_NAME =
			GitRepositoryDebugDumper.constructFilename("branch-names-by-commit-name", EGitRepositoryDumpState.PRE_LABEL);
	private static final String BRANCH_NAMES_POST_LABEL_FILE_NAME =
			GitRepositoryDebugDumper.constructFilename("branch-names-by-commit-name", EGitRepositoryDumpState.POST_LABEL);
	private static final String INITIAL_DEFAULT_BRANCH_ROOT_REVISION_FILE_NAME =
			GitRepositoryDebugDumper.constructFilename("initial-default-branch-root-revision",
					EGitRepositoryDumpState.PRE_LABEL);
	private static final String BRANCH_HEAD_REFS_FILE_NAME =
			GitRepositoryDebugDumper.constructFilename("branch-head-refs", EGitRepositoryDumpState.PRE_LABEL);

	/**
	 * The connector configuration is stored under a fixed name with no dump state, unlike the
	 * other files.
	 */
	public static GitConnectorConfigurationDump readConfigFile(Path debugDumpPath) {
		Path inputFilePath = debugDumpPath.resolve("connector-configuration.json");
		return readFile(inputFilePath, GitConnectorConfigurationDump.class);
	}

	/**
	 * Reads the pre-label map from commit name to branch name; the JSON must be an object whose
	 * values are strings, and it is deserialized into a HashMap.
	 */
	public static Map<String, String> readBranchesByCommitName(Path debugDumpPath) {
		Path inputFilePath = debugDumpPath.resolve(BRANCH_NAMES_PRE_LABEL_FILE_NAME);
		return readFile(
				inputFilePath,
				JsonUtils.getJsonMapper().getTypeFactory().constructMapType(HashMap.class, String.class, String.class)
		);
	}

	/**
	 * The file holds a single JSON string, which is read as a plain String.
	 */
	public static String readInitialDefaultBranchRootRevision(Path debugDumpPath) {
		Path inputFilePath = debugDumpPath.resolve(INITIAL_DEFAULT_BRANCH_ROOT_REVISION_FILE_NAME);
		return readFile(
				inputFilePath,
				JsonUtils.getJsonMapper().getTypeFactory().constructType(String.class)
		);
	}

	/**
	 * The file name depends on the requested state, so one dump can hold both a pre-label and a
	 * post-label commit tree.
	 */
	public static IChangeRetrieverCommitTree readCommitTree(Path debugDumpPath, EGitRepositoryDumpState state) {
		Path inputFilePath = debugDumpPath.resolve(
				GitRepositoryDebugDumper.constructFilename("commit-trees-serialized", state));
		try {
			// The JSON value is a Base64 string. Decoding it yields the bytes of a Java-serialized
			// object, which is then cast to IChangeRetrieverCommitTree; a dumped object of any
			// other type would throw ClassCastException here.
			String serializedCommitTree = readFile(inputFilePath, String.class);
			return (IChangeRetrieverCommitTree) SerializationUtils.deserializeFromByteArray(
					Base64.getDecoder().decode(serializedCommitTree));
		} catch (IOException | ClassNotFoundException e) {
			CCSMAssert.fail("Could not read required dump file " + inputFilePath, e);
			// The throw gives the catch branch a definite end, so the compiler needs no return
			// value after CCSMAssert.fail.
			throw new IllegalStateException();
		}
	}

	public static Map<String, CommitGraphNode> readCommitGraph(Path debugDumpPath) {
		Map<String, CommitGraphNodeDump> commitGraphNodeDump = readCommitGraphNodeDump(debugDumpPath);

		Map<String, CommitGraphNode> nodesByName = new HashMap<>();
		// The three passes run in this order because parents and successors are looked up by name
		// in nodesByName, which must already hold a node for every dumped commit. For example, if
		// B's parent is A and the map yields B before A, linking during creation would find no
		// node for A.
		createAllCommitGraphNodes(commitGraphNodeDump, nodesByName, readReferenceLabels(debugDumpPath));
		linkCommitGraphParents(commitGraphNodeDump, nodesByName);
		overwriteCommitGraphSuccessors(commitGraphNodeDump, nodesByName);

		return nodesByName;
	}

	/**
	 * The JSON array is deserialized as a Collection of BranchHeadRef, and Jackson picks the
	 * concrete collection class.
	 */
	public static Collection<BranchHeadRef> readBranchHeadRefs(Path debugDumpPath) {
		Path inputFilePath = debugDumpPath.resolve(BRANCH_HEAD_REFS_FILE_NAME);
		return readFile(
				inputFilePath,
				JsonUtils.getJsonMapper().getTypeFactory()
						.constructCollectionType(Collection.class, BranchHeadRef.class)
		);
	}

	/**
	 * Read the dumped commit graph nodes by commit name from the given directory.
	 */
	private static Map<String, CommitGraphNodeDump> readCommitGraphNodeDump(Path debugDumpPath) {
		Path inputFilePath = debugDumpPath.resolve(COMMIT_GRAPHS_FILE_NAME);

		return readFile(
				inputFilePath,
				JsonUtils.getJsonMapper().getTypeFactory().constructMapType(
						HashMap.class, String.class, CommitGraphNodeDump.class
				)
		);
	}

	/**
	 * These post-label names serve only as reference values on the nodes; each node's own branch
	 * name comes from the pre-label node dump.
	 */
	private static Map<String, String> readReferenceLabels(Path debugDumpPath) {
		Path referenceInputFilePath = debugDumpPath.resolve(BRANCH_NAMES_POST_LABEL_FILE_NAME);
		return readFile(
				referenceInputFilePath,
				JsonUtils.getJsonMapper().getTypeFactory().constructMapType(
						HashMap.class, String.class, String.class
				)
		);
	}

	/**
	 * First create all the nodes without doing anything else.
	 */
	private static void createAllCommitGraphNodes(Map<String, CommitGraphNodeDump> commitGraphNodeDump,
												 Map<String, CommitGraphNode> nodesByName,
												 Map<String, String> referenceBranchLabels) {
		for (Map.Entry<String, CommitGraphNodeDump> dumpEntry : commitGraphNodeDump.entrySet()) {
			String commitName = dumpEntry.getKey();
			CommitGraphNodeDump nodeDump = dumpEntry.getValue();

			CommitGraphNodeMock node = new CommitGraphNodeMock(
					commitName, nodeDump.message, nodeDump.commitTimestamp, nodeDump.authorTime
			);
			// set the branch name from the dump and the post-label branch name as reference
			node.setBranchName(nodeDump.branchName);
			// A commit with no entry in the post-label map gets a null reference branch name.
			node.setReferenceBranchName(referenceBranchLabels.get(nodeDump.name));
			nodesByName.put(commitName, node);
		}
	}

	/**
	 * Link parents to the nodes. Only parents are connected, no successors yet.
	 */
	private static void linkCommitGraphParents(Map<String, CommitGraphNodeDump> commitGraphNodeDump,
											   Map<String, CommitGraphNode> nodesByName) {
		for (Map.Entry<String, CommitGraphNodeDump> dumpEntry : commitGraphNodeDump.entrySet()) {
			String commitName = dumpEntry.getKey();
			CommitGraphNodeDump nodeDump = dumpEntry.getValue();

			// The cast relies on createAllCommitGraphNodes having stored TestCommitGraphNode
			// instances; any other node type would throw ClassCastException here.
			TestCommitGraphNode node = (TestCommitGraphNode) nodesByName.get(commitName);

			if (nodeDump.parents == null) {
				continue;
			}

			for (CommitGraphNodeDump parent : Objects.requireNonNullElseGet(nodeDump.parents, Collections::<CommitGraphNodeDump>emptyList)) {
				// Each parent resolves to the node built in the first pass, so parent and child
				// refer to the same shared instances rather than to objects from the dump.
				node.addParent(((TestCommitGraphNode) nodesByName.get(parent.name)));
			}
		}
	}

	/**
	 * Overwrite the successors of each node with the ones from the dump.
	 */
	private static void overwriteCommitGraphSuccessors(Map<String, CommitGraphNodeDump> commitGraphNodeDump,
													   Map<String, CommitGraphNode> nodesByName) {
		for (Map.Entry<String, CommitGraphNodeDump> dumpEntry : commitGraphNodeDump.entrySet()) {
			String commitName = dumpEntry.getKey();
			CommitGraphNodeDump nodeDump = dumpEntry.getValue();

			TestCommitGraphNode node = (TestCommitGraphNode) nodesByName.get(commitName);

			// The successors from the dump replace whatever list the node held before. A missing
			// successors list becomes an empty, mutable ArrayList.
			List<CommitGraphNode> newSuccessors =
					Objects.requireNonNullElseGet(nodeDump.successors, Collections::<CommitGraphNodeDump>emptyList).stream()
							.map(dumpedSuccessor -> nodesByName.get(dumpedSuccessor.name))
							.collect(Collectors.toCollection(ArrayList::new));

			node.setSuccessors(newSuccessors);
		}
	}

	/**
	 * This overload wraps a plain class into a JavaType and delegates to the general reader.
	 */
	private static <T> T readFile(Path inputFilePath, Class<T> expectedClass) {
		return readFile(inputFilePath, JsonUtils.getJsonMapper().getTypeFactory().constructType(expectedClass));
	}

	/**
	 * The result is cast to T without a runtime check, so the caller's T must match expectedType;
	 * otherwise a ClassCastException appears later, where the value is used.
	 */
	public static <T> T readFile(Path inputFilePath, JavaType expectedType) {
		try {
			BufferedReader reader = Files.newBufferedReader(inputFilePath);
			return (T) JsonUtils.deserializeFromJson(reader, expectedType);
		} catch (IOException | JsonSerializationException e) {
			CCSMAssert.fail("Could not read required dump file " + inputFilePath, e);
			throw new IllegalStateException();
		}
	}
}
