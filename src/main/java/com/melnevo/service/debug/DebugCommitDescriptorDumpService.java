package com.melnevo.service.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.io.PrintWriter;
import java.util.List;

import org.solmerio.engine.index.shared.ParentedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;

/** Dumps all commits known to a project, with their parents. */
@Path("api/projects/{project}/debug/commit-descriptors")
public class DebugCommitDescriptorDumpService extends DebugDumpServiceBase {

	/** Returns the dump of the commits of the project. */
	@GET
	@Operation(summary = "Get commit descriptors", description = "Returns a textual dump of all commits of the project and their parents.", tags = "Debugging")
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces("text/plain")
	public String getCommitDescriptors() throws StorageException {
		return getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		dumpCommits(openCommitDescriptorIndex().getAllCommits(), writer);
	}

	/** Writes the given commits, one per line, each followed by its parents. */
	public static void dumpCommits(List<ParentedCommitDescriptor> commits, PrintWriter writer) {
		for (ParentedCommitDescriptor commit : commits) {
			writer.println(commit + " <- " + commit.getParentCommits());
		}
	}
}
