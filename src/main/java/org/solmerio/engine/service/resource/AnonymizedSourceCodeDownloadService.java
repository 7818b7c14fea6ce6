/*
 * Serves a project's source file as anonymized text. getCode turns the optional commit parameter
 * into a history option, asks the shared download base for the code and turns an absent result
 * into a 404. The two process hooks shape the content: token elements are rendered in anonymized
 * form, and binary files are refused.
 */
package org.solmerio.engine.service.resource;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.core.Response;

import java.util.Optional;

import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.index.shared.UnresolvedCommitDescriptor;
import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.resource.debug.TokenElementDebugService;
import org.solmerio.lib.commons.uniformpath.UniformPath;

/** Service that enables users to download anonymized code of a source file. */
@Path("api/projects/{project}/anonymized-source-code-download/{uniformPath: .*}")
public class AnonymizedSourceCodeDownloadService extends SourceCodeDownloadServiceBase implements
		IAnonymizedSourceCodeDownloadServiceApi {

	@Override
	public Response getCode(UniformPath uniformPath, UnresolvedCommitDescriptor unresolvedCommit)
			throws BadRequestException, NotFoundException, StorageException {
		// The commit parameter t may be absent, and determineHistoryOption resolves it before the
		// lookup.
		Optional<Response> responseOptional = doGetCode(uniformPath, determineHistoryOption(unresolvedCommit));
		if (responseOptional.isEmpty()) {
			// An empty result means nothing is stored at that path for the resolved history, so
			// the path is named in the 404.
			throw new NotFoundException("No code found for uniform path: " + uniformPath);
		}
		return responseOptional.get();
	}

	@Override
	protected String processTokenElement(TokenElementInfo tokenElement) {
		// Uses the debug service's ANONYMIZED representation in place of the token's raw text.
		return TokenElementDebugService.buildRepresentation(tokenElement,
				TokenElementDebugService.ERepresentation.ANONYMIZED);
	}

	@Override
	protected byte[] processBinaryElement(byte[] binaryResult) throws BadRequestException {
		// Always throws, so a binary file never produces a download and the client gets a 400.
		throw new BadRequestException("Binary source files cannot be anonymized");
	}
}
