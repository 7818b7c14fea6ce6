/*
 * Writes a plain-text debug dump of every store in the project's index schema that is registered
 * as an ArtifactoryArchiveIndex, served at a GET endpoint to holders of the
 * administrative-services permission. The endpoint returns the result of the inherited
 * getDebugDumpResults. generateDump supplies the content by walking the schema's entry names and
 * printing each matching index's stored debug information.
 */
package com.melnevo.service.artifactory.debug;

import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.index.repository.artifact_store.artifactory.ArtifactoryArchiveIndex;
import com.melnevo.service.base.debug.DebugDumpServiceBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.PrintWriter;

import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Exposes debug information about the artifactory repository connectors.
 */
@Path("api/projects/{project}/artifactory/debug")
public class DebugArtifactoryRepositoryService extends DebugDumpServiceBase {

	/**
	 * Generates a dump of the available debug information.
	 *
	 * @return the dump as plain text
	 */
	@GET
	@Operation(summary = "Get artifactory debug information", description = "Returns debug information collected from the artifactory repository connectors.", tags = {
			"Debugging" })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	@Produces(MediaType.TEXT_PLAIN)
	public String getArtifactoryDebugInformation() throws StorageException {
		return getDebugDumpResults();
	}

	@Override
	protected void generateDump(PrintWriter writer) throws StorageException {
		IndexSchema schema = getProjectStorageSystem().getSchema();
		for (String storeName : schema.getEntryNames()) {
			SchemaEntry entry = schema.getEntry(storeName);
			// Compares the registered class name string exactly, so stores registered under any
			// other class name, including a subclass, are skipped.
			if (entry.getIndexClass().equals(ArtifactoryArchiveIndex.class.getName())) {

				ArtifactoryArchiveIndex artifactoryArchiveIndex = getProjectStorageSystem()
						.openProjectIndex(ArtifactoryArchiveIndex.class, storeName, null);

				// Each matching store yields a block of its name, a separator line, its stored
				// debug info and a blank line; if no entry matches, nothing is written.
				writer.println(storeName);
				writer.println("========================================");
				writer.println(artifactoryArchiveIndex.getStoredDebugInfo());
				writer.println();
			}
		}
	}

}
