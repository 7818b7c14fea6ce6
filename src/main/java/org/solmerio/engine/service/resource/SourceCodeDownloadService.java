/*
 * Serves a file's content as a download, in one of four representations the caller picks. getCode
 * stores the chosen representation in a field and then calls the inherited doGetCode. That method
 * calls back into processTokenElement or processBinaryElement, which read the field to decide the
 * output. So the field must be set before doGetCode runs. Anonymized text gets a fixed warning
 * header, and binary files are refused for any anonymized representation.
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

/** Service for source code download. */
@Path("api/projects/{project}/source-code-download/{uniformPath: .*}")
public class SourceCodeDownloadService extends SourceCodeDownloadServiceBase implements ISourceCodeDownloadServiceApi {

	/** Describes possible forms of representation of a returned source code file. */
	public enum ECodeRepresentation {
		/**
		 * Each constant carries a string identical to its own name.
		 */
		TEXT("TEXT"), ANONYMIZED("ANONYMIZED"), PREPROCESSED("PREPROCESSED"), PREPROCESSED_ANONYMIZED(
				"PREPROCESSED_ANONYMIZED");

		/** string representation of the value. */
		@SuppressWarnings("unused")
		private final String representation;

		/** private constructor. */
		private ECodeRepresentation(String representation) {
			this.representation = representation;
		}
	}

	/**
	 * Constant text that will warn the user that the returned anonymized code needs
	 * to be checked.
	 */
	private static final String WARNING_TEXT = "WARNING:\n"
			+ "This anonymized code needs to be manually checked.\n"
			+ "Our anonymization function can't know about language specifics or special function names that are important for the program syntax.\n"
			+ "The anonymization just replaces every token that Melnevo classifies as identifier, comment, or literal token.\n"
			+ "Points to check manually:\n"
			+ "* Are any non-anonymized parts left?\n"
			+ "* Does the anonymized code still represent the original code (does it still look compilable?; if you are reporting a bug: does it still trigger the bug)?\n"
			+ "Begin of anonymized code:\n";

	/** The form of representation that this service returns. */
	private ECodeRepresentation representation;

	/** {@inheritDoc} */
	@Override
	public Response getCode(UniformPath uniformPath, UnresolvedCommitDescriptor commit, boolean expectFileUnknown,
			ECodeRepresentation representation) throws NotFoundException, StorageException {
		// Must come before doGetCode, because the processing callbacks it triggers read this field
		// rather than a parameter.
		this.representation = representation;
		// Empty means neither a binary nor a token element exists for the path at this point in
		// history.
		Optional<Response> responseOptional = doGetCode(uniformPath, determineHistoryOption(commit));
		// With expectFileUnknown false, a missing file is an error. With true, the missing case
		// falls through to the null return below.
		if (!expectFileUnknown && responseOptional.isEmpty()) {
			throw new NotFoundException("No code found for uniform path: " + uniformPath);
		}

		// Only reachable with expectFileUnknown true, so an expected-missing file yields null
		// instead of a 404.
		if (responseOptional.isEmpty()) {
			return null;
		}
		return responseOptional.get();
	}

	/** {@inheritDoc} */
	@Override
	protected String processTokenElement(TokenElementInfo tokenElement) throws BadRequestException {
		// Plain text is returned without the warning, since nothing was altered.
		if (representation == ECodeRepresentation.TEXT) {
			return tokenElement.getText();
		}

		// The warning is prepended only to anonymized output, so the reader knows the replaced
		// tokens must be checked by hand.
		if (representation == ECodeRepresentation.ANONYMIZED) {
			return WARNING_TEXT + TokenElementDebugService.buildRepresentation(tokenElement,
					TokenElementDebugService.ERepresentation.ANONYMIZED);
		}

		if (representation == ECodeRepresentation.PREPROCESSED) {
			return TokenElementDebugService.buildRepresentation(tokenElement,
					TokenElementDebugService.ERepresentation.PREPROCESSED);
		}

		if (representation == ECodeRepresentation.PREPROCESSED_ANONYMIZED) {
			return WARNING_TEXT + TokenElementDebugService.buildRepresentation(tokenElement,
					TokenElementDebugService.ERepresentation.PREPROCESSED_ANONYMIZED);
		}

		// All four enum constants are tested above, so only a null representation reaches this
		// line.
		throw new BadRequestException("Unknown representation for file download.");
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] processBinaryElement(byte[] binaryElement) throws BadRequestException {
		// Both anonymized variants are refused for binary content, because the anonymization works
		// on tokens, not bytes.
		if (representation == ECodeRepresentation.ANONYMIZED
				|| representation == ECodeRepresentation.PREPROCESSED_ANONYMIZED) {
			throw new BadRequestException("Binary source files cannot be anonymized");
		}
		// TEXT, PREPROCESSED and a null representation all pass the bytes through unchanged.
		return binaryElement;
	}
}
