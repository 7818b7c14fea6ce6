package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import java.io.PrintWriter;

import org.jspecify.annotations.Nullable;
import com.melnevo.core.committree.CommitTree;
import com.melnevo.core.committree.CommitTreeNode;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.PairList;

/** Dumps the commit trees of a project, i.e. the commits of its repositories and their analysis state. */
@Path("api/projects/{project}/debug/commit-tree")
public class DebugCommitTreeDumpService extends DebugDumpServiceBase {

	/** Whether the detailed commit trees are dumped as well. */
	@QueryParam("detailed")
	@DefaultValue("false")
	private boolean detailed;

	/** The name of the commit tree index to dump; all are dumped if this is not set. */
	@QueryParam("index")
	private @Nullable String indexName;

	/** Returns the dump of the commit trees of the project. */
	@GET
	@Operation(summary = "Get commit trees", description = "Returns a textual dump of the commit trees of the project.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces("text/plain")
	public String getCommitTrees() throws StorageException {
		return getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		generateDump(getProjectStorageSystem(), detailed, writer, indexName);
	}

	/**
	 * Writes the commit trees of the given project storage system to the given writer: for each tree its branches and
	 * its nodes.
	 *
	 * @param detailed  whether the detailed commit trees are written as well
	 * @param indexName the name of the only commit tree index to write, or {@code null} for all of them
	 */
	public static void generateDump(SchemaAwareStorageSystem projectStorageSystem, boolean detailed,
			PrintWriter writer, @Nullable String indexName) throws StorageException {
		PairList<String, CommitTree> trees = IndexUtils.listCommitTrees(projectStorageSystem, detailed);
		for (int i = 0; i < trees.size(); i++) {
			if (indexName != null && !trees.getFirst(i).startsWith(indexName)) {
				continue;
			}
			CommitTree tree = trees.getSecond(i);
			writer.println("# Commit tree " + trees.getFirst(i));
			writer.println("Live branches: " + tree.getLiveBranchNames());
			for (CommitTreeNode node : tree.getAllNodes()) {
				writer.println(node);
			}
			writer.println();
		}
	}
}
