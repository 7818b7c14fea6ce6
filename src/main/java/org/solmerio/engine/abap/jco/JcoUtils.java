package org.solmerio.engine.abap.jco;

import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoDestinationManager;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;

/**
 * Calls the function modules of the Melnevo add-on in SAP systems through JCo: exports of the ABAP code (directly or
 * as background job) and testwise coverage of manual tests.
 */
public final class JcoUtils {

	/** The function module exporting the ABAP code (and findings, coverage) of the system as ZIP. */
	private static final String EXPORT_FUNCTION = "/MELNEVO/EXPORT";

	/** The function module scheduling an export as background job, or returning the ZIP of a finished job. */
	private static final String ASYNCHRONOUS_EXPORT_FUNCTION = "/MELNEVO/EXPORT_JOB";

	/** The function module returning the testwise coverage of a manual test. */
	private static final String TESTWISE_COVERAGE_FUNCTION = "/MELNEVO/TESTWISE_COVERAGE";

	/** Parameter: the kind of export (e.g. "delta" or "full"). */
	private static final String MODE_PARAMETER = "MODE";

	/** Parameter: the export settings as JSON. */
	private static final String SETTINGS_PARAMETER = "SETTINGS";

	/** Parameter: the id of a background job. */
	private static final String JOB_ID_PARAMETER = "JOB_ID";

	/** Parameter: the exported ZIP (empty while a background job still runs). */
	private static final String ZIP_PARAMETER = "ZIP";

	/** Parameter: the log of the export or call. */
	private static final String LOG_PARAMETER = "LOG";

	/** Parameter: the key of a manual test. */
	private static final String TEST_KEY_PARAMETER = "TEST_KEY";

	/** Parameter: the user who executed a manual test. */
	private static final String USER_PARAMETER = "USER";

	/** Parameter: the testwise coverage report (or a status message). */
	private static final String REPORT_PARAMETER = "REPORT";

	private JcoUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Removes the PEM header and footer lines and all line breaks from a certificate, leaving the Base64 content in a
	 * single line as SAP expects it.
	 */
	public static String formatCertificateInSingleLine(String certificate) {
		return certificate.replaceAll("-----(BEGIN|END)[^-]*-----", "").replaceAll("\\s", "");
	}

	/**
	 * Checks that the SAP system of the destination can be reached and has the Melnevo add-on installed (with
	 * background job support, if requested).
	 *
	 * @return an error message, or null if the connector is available
	 */
	public static @Nullable String validateMelnevoConnectorIsAvailableOnSapSystem(String destinationName,
			boolean asynchronousExport) throws SolmeRioException {
		try {
			JCoDestination destination = JCoDestinationManager.getDestination(destinationName);
			destination.ping();
			if (destination.getRepository().getFunction(EXPORT_FUNCTION) == null) {
				return "The Melnevo connector is not installed on the SAP system (function module " + EXPORT_FUNCTION
						+ " not found).";
			}
			if (asynchronousExport && destination.getRepository().getFunction(ASYNCHRONOUS_EXPORT_FUNCTION) == null) {
				return "The Melnevo connector on the SAP system does not support background jobs for full exports "
						+ "(function module " + ASYNCHRONOUS_EXPORT_FUNCTION + " not found).";
			}
			return null;
		} catch (JCoException e) {
			throw new SolmeRioException(e.getMessage(), e);
		}
	}

	/** Exports the code of the SAP system in the given mode and returns the ZIP with the log of the export. */
	public static Pair<byte[], String> export(String destinationName, String mode, String settingsJson)
			throws SolmeRioException {
		JCoParameterList result = call(destinationName, EXPORT_FUNCTION, MODE_PARAMETER, mode, SETTINGS_PARAMETER,
				settingsJson);
		return Pair.createPair(result.getByteArray(ZIP_PARAMETER), StringUtils.emptyIfNull(result.getString(
				LOG_PARAMETER)));
	}

	/** Schedules a full export as background job in the SAP system and returns the id of the job. */
	public static String scheduleAsynchronousExport(String destinationName, String settingsJson)
			throws SolmeRioException {
		return call(destinationName, ASYNCHRONOUS_EXPORT_FUNCTION, SETTINGS_PARAMETER, settingsJson,
				JOB_ID_PARAMETER, "").getString(JOB_ID_PARAMETER);
	}

	/** Returns the ZIP of the finished export job, or empty if the job still runs. */
	public static Optional<byte[]> fetchAsynchronousExport(String destinationName, String jobId)
			throws SolmeRioException {
		byte[] zip = call(destinationName, ASYNCHRONOUS_EXPORT_FUNCTION, JOB_ID_PARAMETER, jobId)
				.getByteArray(ZIP_PARAMETER);
		if (zip == null || zip.length == 0) {
			return Optional.empty();
		}
		return Optional.of(zip);
	}

	/**
	 * Returns the testwise coverage report of the manual test (or a status message if it is not ready yet) with the
	 * log of the SAP system.
	 */
	public static Pair<String, String> getTestwiseCoverage(String destinationName, String testKey, String user)
			throws SolmeRioException {
		JCoParameterList result = call(destinationName, TESTWISE_COVERAGE_FUNCTION, TEST_KEY_PARAMETER, testKey,
				USER_PARAMETER, user);
		return Pair.createPair(StringUtils.emptyIfNull(result.getString(REPORT_PARAMETER)),
				StringUtils.emptyIfNull(result.getString(LOG_PARAMETER)));
	}

	/** Calls the function module with the given import parameters (name, value, name, value, ...). */
	private static JCoParameterList call(String destinationName, String functionName, String... parameters)
			throws SolmeRioException {
		try {
			JCoDestination destination = JCoDestinationManager.getDestination(destinationName);
			JCoFunction function = destination.getRepository().getFunction(functionName);
			if (function == null) {
				throw new SolmeRioException("Function module " + functionName + " not found in SAP system of "
						+ destinationName + ". Is the Melnevo connector installed?");
			}
			for (int i = 0; i + 1 < parameters.length; i += 2) {
				function.getImportParameterList().setValue(parameters[i], parameters[i + 1]);
			}
			function.execute(destination);
			return function.getExportParameterList();
		} catch (JCoException e) {
			throw new SolmeRioException("Call of " + functionName + " in SAP system of " + destinationName
					+ " failed: " + e.getMessage(), e);
		}
	}
}
