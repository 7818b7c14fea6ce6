package eu.galriro.check.util;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.matlab.MatlabActionAstNode;
import eu.galriro.check.matlab.MatlabActionParser;
import eu.galriro.check.matlab.MatlabActionParserException;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.lib.simulink.builder.SimulinkModelBuildingException;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Utility functions used by checks and processors handling Simulink models.
 */
public class SimulinkCheckUtils {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Parses a {@link SimulinkModel} from the given file content. Note that this function does not support models
	 * referenced via ModelReference blocks.
	 * 
	 * @param uniformPath
	 *            The path to the file containing the {@link SimulinkModel}.
	 * @param binaryContent
	 *            The binary content of the file containing the {@link SimulinkModel}.
	 * 
	 * @throws IOException
	 *             may be thrown during parsing.
	 * @throws SimulinkModelBuildingException
	 *             may be thrown during parsing.
	 * @see SimulinkUtils#parseModelFromByteArray(byte[], String, IReferencedMdlProvider)
	 */
	@VisibleForTesting
	public static SimulinkModel parseModelFromByteArrayWithoutRelatedModels(String uniformPath, byte[] binaryContent)
			throws IOException, SimulinkModelBuildingException {
		// Each referenced model resolves to null, so referenced models are never loaded.
		return SimulinkUtils.parseModelFromByteArray(binaryContent, uniformPath, otherUniformPath -> null);
	}

	/**
	 * Method to parse a {@link MatlabActionAstNode} from the given list of tokens via
	 * {@link MatlabActionParser#parse(List)}. Logs an error in case of any errors during parsing.
	 * 
	 * @param tokens
	 *            List of tokens to parse.
	 * @param location
	 *            The location of the code containing the tokens, used in the log message.
	 * @return The parsed {@link MatlabActionAstNode} or {@link Optional#empty()} in case of any errors during parsing.
	 */
	public static Optional<MatlabActionAstNode> parseMatlabTokens(List<IToken> tokens,
			QualifiedNameLocation location) {
		try {
			// A null result from the parser also becomes empty, so callers need only check the
			// Optional.
			return Optional.ofNullable(MatlabActionParser.parse(tokens));
		} catch (MatlabActionParserException e) {
			LOGGER.error("Could not parse tokens to generate MatlabActionAstNode for " + location.toLocationString()
					+ ": " + e.getMessage(), e);
			return Optional.empty();
		}
	}

}
