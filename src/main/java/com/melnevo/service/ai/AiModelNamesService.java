/*
 * Exposes a GET endpoint that returns the chat and embedding model names reported by the injected
 * model provider, wrapped in AiModelNamesDto. The endpoint requires the global EDIT_SERVER_OPTIONS
 * permission.
 */
package com.melnevo.service.ai;

import com.melnevo.core.ai.IAiModelProvider;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.NullMarked;

/**
 * Lists the AI model names of the configured engines. Serves the model-routing settings so server admins get model
 * names suggested.
 */
@Path("api/ai/model-names")
@NullMarked
public class AiModelNamesService extends ApiBase {

	@Inject
	private IAiModelProvider aiModelProvider;

	@GET
	@Operation(summary = "List AI model names", description = "Returns the fully qualified names of all chat and embedding models "
			+ "offered by the configured AI engine providers. Used to offer suggestions when configuring model routing.", tags = "AI")
	@RequiresGlobalPermission(EGlobalPermission.EDIT_SERVER_OPTIONS)
	public AiModelNamesDto getModelNames() throws StorageException {
		// serviceInfo comes from ApiBase and is passed through to the provider; both name lists go
		// into the DTO exactly as the provider returns them.
		IAiModelProvider.AiModelNames modelNames = aiModelProvider.listModelNames(serviceInfo);
		return new AiModelNamesDto(modelNames.chatModelNames(), modelNames.embeddingModelNames());
	}
}
