/*
 * Holds the settings for one ABAP system connection, stored as a server multi-option keyed by
 * system id, and checks them before they are accepted. Static helpers read one, all, or just the
 * ids of the stored instances from a server option index. validate runs in stages: it skips
 * everything when fetching is off, requires a system id, checks the fields offline and collects
 * all problems, and only then probes the live system. The live probe has two parts: an RFC check
 * through a JCo destination named from the host fields, and an authenticated HTTPS health request
 * against the check description base URL.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.sap.conn.jco.JCo;
import com.melnevo.core.config.InstanceConfiguration;
import org.solmerio.engine.index.core.IStorageInfo;
import org.solmerio.engine.index.IndexLayer;
import org.solmerio.engine.index.option.EOptionCategory;
import com.melnevo.core.option.EOptionType;
import com.melnevo.core.option.IOption;
import com.melnevo.core.option.MultilineOption;
import com.melnevo.core.option.Option;
import com.melnevo.core.option.OptionFieldDescription;
import com.melnevo.core.option.OptionRegistryBase;
import com.melnevo.core.option.PasswordOption;
import com.melnevo.core.option.ScheduleOption;
import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapFullSynchronizeTrigger;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapIncrementalSynchronizeTrigger;
import com.melnevo.index.repository.sap.abapsystem.importer.AbapTriggerUtils;
import com.melnevo.index.repository.sap.abapsystem.importer.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.JcoDestinationDataProvider;
import com.melnevo.index.repository.sap.abapsystem.importer.rfc.SapSystemCommunicationException;
import com.melnevo.index.repository.sap.abapsystem.importer.snc.SncCredentialsManager;
import com.melnevo.index.repository.sap.abapsystem.importer.snc.SncException;
import com.melnevo.index.repository.sap.abapsystem.importer.snc.SncUtils;

import eu.galriro.check.framework.abap.AbapUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.SSLException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.jco.JcoReflectionUtils;
import org.solmerio.engine.abap.jco.JcoUtils;
import org.solmerio.engine.commons.util.JsonSerializationException;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.VisibleForTesting;
import org.jspecify.annotations.Nullable;

import tools.jackson.databind.JsonNode;

/** Connection information for an ABAP system, including data access configuration. */
@ExportToTypeScript
@Option(id = AbapSystemDescription.OPTION_ID, name = AbapSystemDescription.OPTION_NAME, type = EOptionType.SERVER, multiOption = true, category = EOptionCategory.SAP, orderingHint = 100)
@IndexValueClass(containedInBackup = true)
public class AbapSystemDescription implements IOption {

	/**
	 * Used only for the informational and warning lines written by the HTTPS health probe.
	 */
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * Leading part of the JCo destination name built by makeDestination; for example, host "app1"
	 * with instance "00" gives "VALIDATE_app1_00".
	 */
	private static final String JCO_VALIDATION_DESTINATION_PREFIX = "VALIDATE";
	/**
	 * A namespace entry is valid if it is one or more uppercase letters, digits or underscores
	 * between two slashes, or exactly MY, MZ, SAPMY or SAPMZ. The whole trimmed entry must match,
	 * so "/ABC/" passes while "/abc/" or "ZABC" fails.
	 */
	private static final Pattern CUSTOM_NAMESPACE_PATTERN = Pattern
			.compile("(/[A-Z0-9_]+/)|(M[YZ])|(SAPM[YZ])");

	private static final long serialVersionUID = 1L;

	/**
	 * Key under which every instance is stored and looked up in the server option registry; the
	 * system id serves as the selector within it.
	 */
	public static final String OPTION_ID = "sap.abap.system";

	/** Display name of this option for UI purposes. */
	public static final String OPTION_NAME = "SAP ABAP System Connection";

	/** Name of the JCo connection property for client connection timeout */
	public static final String JCO_PROPERTY_CONNECT_TIMEOUT = "jrfc.client_connect_timeout";

	/**
	 * Path appended to the base URL from resolveAtcBaseUrl; it starts with a slash, so the base
	 * must not end with one.
	 */
	private static final String SAP_SYSTEM_HEALTH_REQUEST_PATH = "/melnevo/api/health";
	/** Connect and read timeout for the ATC health request during validation. */
	private static final int ATC_VALIDATION_TIMEOUT_MILLIS = 3000;

	/**
	 * Appended to the unreachable message only when a router string is set and no ICF base URL is
	 * configured. In that case the HTTPS request goes to the RFC host.
	 */
	private static final String SAP_ROUTER_HINT = "Check descriptions cannot be retrieved through the SAP router " +
			"configured in 'SAP Router string'. The SAP router carries only the RFC " +
			"connection, not the HTTPS requests for check descriptions. To retrieve " +
			"check descriptions, set 'Check descriptions: ICF base URL' to an address " +
			"that Melnevo can reach directly over HTTPS. Otherwise, disable " +
			"'Check descriptions: Retrieve via HTTP(S)'.";

	/**
	 * Returns the AbapSystemDescription for the given SAP system id or null if not
	 * existent.
	 */
	public static AbapSystemDescription getInstanceFromOptionIndex(String sapSystemId,
			ServerOptionIndex sapSystemConnectionIndex) throws StorageException {
		// Existence is checked first so that an unknown id gives null instead of depending on how
		// the registry treats a missing selector.
		if (!OptionRegistryBase.containsOptionValue("server", OPTION_ID, sapSystemId, sapSystemConnectionIndex)) {
			return null;
		}
		return ServerOptionRegistry.getInstance().getServerMultiOption(OPTION_ID, sapSystemId,
				AbapSystemDescription.class, sapSystemConnectionIndex);
	}

	/** Returns a map with the option descriptor and the AbapSystemDescription. */
	public static Map<String, AbapSystemDescription> getAllInstances(ServerOptionIndex sapSystemConnectionIndex)
			throws StorageException {
		// Keys are full option descriptors that carry the system id as their selector; the values
		// come back untyped.
		var serverMultiOptionAll = ServerOptionRegistry.getServerMultiOptionAll(OPTION_ID,
				sapSystemConnectionIndex);
		// Keys already come from a map, so toMap cannot meet duplicates here; each value is cast,
		// so a stored value of another type would fail with ClassCastException.
		return serverMultiOptionAll.entrySet().stream()
				.collect(Collectors.toMap(Map.Entry::getKey, value -> (AbapSystemDescription) value.getValue()));
	}

	/** Returns the configured SAP system ids. */
	public static Set<String> getConfiguredSapSystemIds(ServerOptionIndex sapSystemConnectionIndex)
			throws StorageException {
		// Reduces each descriptor to its selector part, the system id; collecting to a set removes
		// any repeats.
		return AbapSystemDescription.getAllInstances(sapSystemConnectionIndex).keySet().stream()
				.map(descriptor -> OptionRegistryBase.extractOptionNameAndSelector(descriptor).getSecond())
				.collect(Collectors.toSet());
	}

	/** Central flag which states whether data should be fetched from this SAP system */
	@SuppressWarnings("UnusedDeclaration")
	@JsonProperty
	@OptionFieldDescription(name = "Fetch data from SAP system", description = "If you disable this, only ZIPs are imported. You still need to configure a synchronization schedule to integrate these ZIP files.", dependentOptions = {
			"jcoAshost",
			"jcoSysnr",
			"jcoR3Name",
			"jcoMshost",
			"jcoGroup",
			"jcoMsserv",
			"jcoSaprouter",
			"jcoClient",
			"jcoUser",
			"jcoPasswd",
			"isSncEnabled",
			"includeDefaultCustomNamespace",
			"addtionalCustomNamespaces",
			"executeFullSynchronizationAsynchronously",
			"codeInspectorVariantName",
			"codeInspectorVariantUser",
			"codeInspectorInclude",
			"codeInspectorExclude",
			"includeBwObjects",
			"includeDdicObjects",
			"includeModifications",
			"includePathsForAllObjects",
			"addTestCoverageInIncrementalExports",
			"addTestCoverageInFullExports",
			"clearTestCoverage",
			"fetchCheckDescriptions" })
	public boolean fetchFromSapSystem = true;

	// Connection parameters

	@JsonProperty
	@OptionFieldDescription(name = "Direct connection: Application server host")
	public String jcoAshost = "";

	/**
	 * The default "00" passes the two-digit check for direct connections. For a logon-balanced
	 * connection any non-blank value, including this default, is reported as superfluous, so the
	 * field must be cleared there.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Direct connection: Instance number", description = "The number of this instance (such as '00', formerly 'system number')")
	public String jcoSysnr = "00";

	/**
	 * When false, validateAtcUrl and validateAtcConnection both return at once, so neither the URL
	 * format nor HTTPS reachability is checked.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Check descriptions: Retrieve via HTTP(S)", description = "" +
			"Retrieves ATC check descriptions from this system's HTTP(S) server for display in the " +
			"Melnevo UI. Disable this if the system does not expose an HTTP(S) endpoint for this purpose.",
			dependentOptions = { "atcUrl" })
	public boolean fetchCheckDescriptions = true;

	/**
	 * Blank means resolveAtcBaseUrl builds an https address from the RFC host with no port. When
	 * set, it must have an http or https scheme and a host.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Check descriptions: ICF base URL", description = "" +
			"Base URL of the SAP system's HTTP(S) server (ICF) used to retrieve check descriptions. " +
			"Specify only protocol, host, and optionally port. Leave blank to use the RFC connection host " +
			"over HTTPS on port 443.", placeholder = "http(s)://host[:port]")
	public String atcUrl = "";

	/**
	 * Required whenever fetching is enabled. It is also the expected PSE file name and appears in
	 * the SNC and HTTPS error messages.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "System ID")
	public String jcoR3Name = "";

	@JsonProperty
	@OptionFieldDescription(name = "Logon balancing connection: SAP message server")
	public String jcoMshost = "";

	@JsonProperty
	@OptionFieldDescription(name = "Logon balancing connection: Group of SAP application servers")
	public String jcoGroup = "";

	/**
	 * Used with the message server host to name the validation destination for logon-balanced
	 * connections.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Logon balancing connection: SAP message server port", description = "Usually, this is 36xx with xx being the instance number.")
	public String jcoMsserv = "";

	@JsonProperty
	@OptionFieldDescription(name = "SAP Router string", description = "Required for connection to systems behind a SAP Router. " +
			"This string contains the chain of SAP Routers and their port numbers and has the form: " +
			"(/H/<host>[/S/<port>])+")
	public String jcoSaprouter = "";

	/**
	 * Must be exactly three digits; "1" or " 001" fails, because String.matches needs the whole
	 * value to match.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "SAP client (such as '001')")
	public String jcoClient = "001";

	@JsonProperty
	@OptionFieldDescription(name = "Logon user for password-based authentication")
	public String jcoUser = "";

	/**
	 * Besides RFC logon, the user and this password form the Basic authentication header for the
	 * HTTPS health probe. If either is empty, that probe is skipped.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Logon password for password-based authentication")
	@PasswordOption
	public String jcoPasswd = "";

	/**
	 * Turns on the SNC checks, which cover the service library and PSE registration, the partner
	 * name and the certificate file.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Use secure Network Communications (SNC)", dependentOptions = {
			"jcoSncPartnername",
			"jcoSncMyname", "isSsoEnabledForSnc" })
	public boolean isSncEnabled = false;

	@JsonProperty
	@OptionFieldDescription(name = "SNC name of the communication partner server", description = "Example: p:CN=SNC, O=ACompany, C=EN")
	public String jcoSncPartnername = "";

	@JsonProperty
	@OptionFieldDescription(name = "Own SNC name of the caller", description = "Example: p:CN=MELNEVO, O=ACompany, C=EN")
	public String jcoSncMyname = "";

	/**
	 * Together with isSncEnabled this decides isPasswordLogon. Only when both are true are user
	 * and password not required.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Use SNC Single sign-on (SSO)", description = "If disabled, user/password must be provided.", dependentOptions = {
			"x509certificatePath" })
	public boolean isSsoEnabledForSnc = false;

	/**
	 * Read only by getX509CertificateString and checked only when SNC is on and a partner name is
	 * set; an empty path skips the certificate check.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Path to X.509 certificate as logon ticket (*.crt file)")
	public String x509certificatePath = "";

	@JsonProperty
	@OptionFieldDescription(name = "Include objects in default custom namespaces Y... / Z...")
	public boolean includeDefaultCustomNamespace = true;

	/**
	 * Comma-separated list; each entry is trimmed and must match CUSTOM_NAMESPACE_PATTERN. A
	 * trailing comma is harmless, because split drops trailing empty strings. A leading comma
	 * produces an empty entry, which is reported.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Further custom namespaces to include", description = "Separated by commas. Example: '/ABC/, /EFG/'")
	public String addtionalCustomNamespaces = "";

	/**
	 * In cron syntax, this default reads as every tenth minute during hours 4 through 23.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Polling schedule for changes", description = "Defines how frequently Melnevo queries the SAP system for recently changed objects.")
	@ScheduleOption(triggerClass = AbapIncrementalSynchronizeTrigger.class)
	public String incrementalSynchronizationSchedule = "*/10 4-23 * * *";

	@JsonProperty
	@OptionFieldDescription(name = "Polling schedule for full sync", description = "Defines how frequently Melnevo fetches all objects from the SAP system.")
	@ScheduleOption(triggerClass = AbapFullSynchronizeTrigger.class)
	public String fullSynchronizationSchedule = "@midnight";

	/**
	 * Also passed to the connector availability check during RFC validation, so the check covers
	 * the mode that will be used.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Use background job for full sync", description = "Recommended when experiencing long running times of the Melnevo SAP Add-on " +
			"(especially when using Code Inspector) to avoid timeouts and blocking of Melnevo workers.")
	public boolean executeFullSynchronizationAsynchronously = false;

	/**
	 * The non-empty default means codeInspectorInclude must be non-empty unless this is cleared.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Code Inspector: variant name", description = "This setting is optional. When not specified, Code Inspector will be skipped.")
	public String codeInspectorVariantName = "DEFAULT";

	@JsonProperty
	@OptionFieldDescription(name = "Code Inspector: variant user", description = "Leave empty for global variants")
	public String codeInspectorVariantUser = "";

	/**
	 * Must parse as an ant-style pattern list; a parse error is reported as a validation message.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Code Inspector: include specification", description = "Only matching objects will be checked by SAP Code Inspector. Specified as list (comma or line separated) " +
			"of patterns matching against the object path as in Melnevo. Use '**' " +
			"or '?' as wildcards.")
	@MultilineOption
	public String codeInspectorInclude = "**.abap";

	@JsonProperty
	@OptionFieldDescription(name = "Code Inspector: exclude specification", description = "Matching objects will not be checked by SAP Code Inspector. Specified as list " +
			"(comma or line separated) of patterns matching against the object path " +
			"in Melnevo. Use '**' or '?' as wildcards.")
	@MultilineOption
	public String codeInspectorExclude = "";

	@JsonProperty
	@OptionFieldDescription(name = "Include objects in ABAP Dictionary (DDIC)", description = "" +
			"In addition to ABAP source code, this will also retrieve DDIC objects (table definitions," +
			" data elements etc.) in the given namespace(s), e.g. for use in architecture analysis.")
	public boolean includeDdicObjects = true;

	@JsonProperty
	@OptionFieldDescription(name = "Include all objects with modifications", description = "In addition to ABAP custom code, this will also retrieve modified ABAP " +
			"standard objects.")
	public boolean includeModifications = true;

	@JsonProperty
	@OptionFieldDescription(name = "Include programs generated from BW objects", description = "On SAP BW systems, this will also retrieve ABAP programs generated from " +
			"BW transformations, queries, and DTPs in the given namespace(s).")
	public boolean includeBwObjects = false;

	@JsonProperty
	@OptionFieldDescription(name = "Include package information for standard objects", description = "During full sync, this will retrieve package information for all" +
			" ABAP and DDIC objects on the system. This is useful for analyzing" + " dependencies to SAP standard packages.")
	public boolean includePathsForAllObjects = false;

	/**
	 * Chosen by isIncludeTestCoverage for the FULL, RECOVERY and INITIAL update modes.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Include coverage in full sync", description = "This will retrieve procedure execution information recorded by SCOV on" +
			" the system. If not enabled already, Melnevo will attempt to start SCOV " + "automatically.")
	public boolean addTestCoverageInFullExports = false;

	/**
	 * Chosen by isIncludeTestCoverage only for the INCREMENT update mode.
	 */
	@JsonProperty
	@OptionFieldDescription(name = "Include coverage with change polling - WARNING: Only enable when you are sure you need this!", description = "This may result in very high disk space consumption and long processing time. Especially, this option should not be enabled in combination with very frequent incremental change polling, e.g. every 10 minutes." +
			" Further, it should not be enabled when immediate analysis results in SAP or Eclipse ADT are desired, e.g. when using Melnevo during " +
			"transport release.")
	public boolean addTestCoverageInIncrementalExports = false;

	@JsonProperty
	@OptionFieldDescription(name = "Clear table COVRES after coverage retrieval")
	public boolean clearTestCoverage = false;

	@JsonProperty
	@OptionFieldDescription(name = "Description / notes for this connection")
	@MultilineOption
	public String notes = "";

	/** Returns the x509certificate String to be uploaded to the SAP system. */
	public String getX509CertificateString() throws IOException {
		// Returns null for an unset path. validateSncCertificateSettings checks emptiness first,
		// so it never receives null.
		if (StringUtils.isEmpty(x509certificatePath)) {
			return null;
		}

		// Read as US-ASCII and then flattened to one line. Validation expects the result to
		// consist only of Base64 characters.
		String certificate = FileSystemUtils.readFile(Path.of(x509certificatePath), StandardCharsets.US_ASCII);
		certificate = JcoUtils.formatCertificateInSingleLine(certificate);
		return certificate;
	}

	/**
	 * Returns null when the settings are acceptable, otherwise one message that may span several
	 * lines.
	 */
	@Override
	public String validate(IStorageInfo storageInfo, InstanceConfiguration instanceConfiguration)
			throws StorageException {
		// With fetching disabled, only ZIP imports run, so no connection field is checked at all.
		if (!fetchFromSapSystem) {
			return null;
		}
		if (jcoR3Name.trim().isEmpty()) {
			return "Please specify the SAP system id for the Melnevo SAP IDE integration " + "(and a logon balancing connection).";
		}

		// Loaded before the field checks because the SNC check needs the globally configured SNC
		// library.
		GlobalSapSystemConnectionOption globalSapOption = loadGlobalSapOption(storageInfo);

		// All offline problems are collected and returned together; the live checks run only when
		// none were found.
		String fieldError = validateConfiguredFields(globalSapOption);
		if (fieldError != null) {
			return fieldError;
		}

		// This comes after the field checks, so configuration errors are still reported on servers
		// without JCo.
		if (!JcoReflectionUtils.isJCoLibraryLoaded()) {
			return "The SAP JCo library is not loaded, so the SAP system " + "connections cannot be validated.";
		}
		// RFC and HTTPS problems from the live checks are joined into one message.
		return validateLiveConnections(globalSapOption);
	}

	private static GlobalSapSystemConnectionOption loadGlobalSapOption(IStorageInfo storageInfo)
			throws StorageException {
		// The global option is read from the global storage system, not from the index passed to
		// the instance lookups.
		ServerOptionIndex sapSystemConnectionIndex = storageInfo.getGlobalStorageSystem()
				.openGlobalIndex(ServerOptionIndex.class);
		return ServerOptionRegistry.getInstance().getServerOption("sap.abap.global",
				GlobalSapSystemConnectionOption.class, sapSystemConnectionIndex);
	}

	/**
	 * Checks the SAP settings configured in this description for completeness and
	 * plausibility without accessing the SAP system.
	 *
	 * @return an error message if the configuration is invalid, otherwise
	 *         {@code null}.
	 */
	private String validateConfiguredFields(GlobalSapSystemConnectionOption globalSapOption) {
		// Each check adds its own lines, so one run reports every problem rather than stopping at
		// the first.
		StringJoiner message = new StringJoiner("\n");
		// A non-blank application server host selects the direct checks; otherwise the
		// logon-balanced checks apply. The host fields of the other mode are then reported as
		// superfluous.
		if (isDirectConnection()) {
			validateDirectConnectionSettings(message);
		} else {
			validateLogonBalancedConnectionSettings(message);
		}
		validateLogonSettings(message);
		validateCustomNamespaces(message);
		validateCodeInspectorSettings(message);
		validateAtcUrl(message);
		validateSncSettings(message, globalSapOption.jcoSncLibrary);
		if (message.length() > 0) {
			return message.toString();
		}

		return null;
	}

	/**
	 * Connects to the SAP system to validate the configuration is correct and the
	 * Melnevo SAP IDE integration is running.
	 *
	 * @return an error message if validation failed, otherwise {@code null}.
	 */
	private String validateLiveConnections(GlobalSapSystemConnectionOption globalSapOption) {
		// Both probes always run, even if the RFC check fails, so one validation run can report
		// both problems.
		StringJoiner connectionMessage = new StringJoiner("\n");

		String rfcValidationMessage = validateConnection(globalSapOption);
		if (rfcValidationMessage != null) {
			connectionMessage.add(rfcValidationMessage);
		}

		String atcValidationMessage = validateAtcConnection();
		if (atcValidationMessage != null) {
			connectionMessage.add(atcValidationMessage);
		}

		if (connectionMessage.length() > 0) {
			return connectionMessage.toString();
		}
		return null;
	}

	public void executedActionsAfterModification(IndexLayer indexLayer, String optionId)
			throws StorageException {
		// A settings change queues an incremental synchronization for the system id taken from the
		// descriptor's selector.
		AbapTriggerUtils.scheduleIncrementalSynchronization(indexLayer,
				OptionRegistryBase.extractOptionNameAndSelector(optionId).getSecond(),
				"Scheduled due to changed settings for SAP system: " + optionId);
	}

	/**
	 * Checks that the configured check description ICF base URL is a valid 'http' or
	 * 'https' URL. Does nothing if check descriptions are disabled or no source is
	 * configured.
	 */
	@VisibleForTesting
	void validateAtcUrl(StringJoiner message) {
		// A blank URL is allowed because resolveAtcBaseUrl then falls back to the RFC host.
		if (!fetchCheckDescriptions || atcUrl.trim().isEmpty()) {
			return;
		}
		String trimmedUrl = atcUrl.trim();
		URI uri;
		try {
			// The trimmed value is parsed, while messages quote the raw value as entered.
			uri = new URI(trimmedUrl);
		} catch (URISyntaxException e) {
			message.add("The ICF base URL '" + atcUrl + "' is not a valid URL.");
			return;
		}

		// A scheme is needed because a bare "host:8000" parses with "host" as its scheme and would
		// otherwise pass; here it is rejected as not http or https.
		String scheme = uri.getScheme();
		if (StringUtils.isEmpty(scheme) ||
				(!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
			message.add("The ICF base URL '" + atcUrl + "' must use the 'http' or 'https' " + "protocol.");
			return;
		}

		if (StringUtils.isEmpty(uri.getHost())) {
			message.add("The ICF base URL '" + atcUrl + "' must contain a host.");
		}
	}

	private void validateCustomNamespaces(StringJoiner message) {
		// StringUtils.isEmpty is used rather than a trim, so a value of only spaces goes on to
		// splitting and is reported as an invalid empty namespace.
		if (StringUtils.isEmpty(addtionalCustomNamespaces)) {
			return;
		}

		String[] namespaces = addtionalCustomNamespaces.split(",");
		for (String namespace : namespaces) {
			namespace = namespace.trim();
			if (!CUSTOM_NAMESPACE_PATTERN.matcher(namespace).matches()) {
				// The message quotes the trimmed entry, so a leading comma shows up as an empty
				// pair of quotes.
				message.add("Invalid format of custom namespace '" + namespace + "'. ");
			}
		}

	}

	private void validateSncSettings(StringJoiner message, String serviceLibraryFromConnection) {
		if (!isSncEnabled) {
			return;
		}
		// Runs before the partner name check, so library and PSE problems are reported even when
		// the partner name is missing.
		validateSncPseCredential(message, serviceLibraryFromConnection);
		if (StringUtils.isEmpty(jcoSncPartnername)) {
			message.add("SNC name of the communicating partner is not provided.");
			// Without a partner name the certificate file is not examined.
			return;
		}
		validateSncCertificateSettings(message);
	}

	private void validateSncPseCredential(StringJoiner message, String serviceLibraryFromConnection) {
		// A library set in the environment takes precedence over the one from the global SAP
		// option.
		String serviceLibrary = SncUtils.getSncServiceLibraryFromEnvVar();
		if (StringUtils.isEmpty(serviceLibrary)) {
			serviceLibrary = serviceLibraryFromConnection;
		}
		Optional<String> optResult = SncUtils.validateServiceLibrary(serviceLibrary);
		if (optResult.isPresent()) {
			message.add(optResult.get());
			return;
		}
		// PSE registration can only be checked for the SAP crypto library; other libraries pass
		// once they validate.
		if (!SncUtils.isSapCryptoSncOsLibrary(serviceLibrary)) {
			return;
		}
		try {
			SncCredentialsManager sncCredentialsManager = SncCredentialsManager.getInstance(serviceLibrary);
			// The PSE is looked up by the system id, so the file must be named after jcoR3Name.
			if (!sncCredentialsManager.isPseRegisteredInCredentials(jcoR3Name)) {
				message.add("PSE file for SAP connection " + jcoR3Name + " is not registered in credentials (" +
						"cred_v2). Ensure that the PSE file is named " + jcoR3Name + ".pse and " +
						"inside the security directory. Use the 'Manage ABAP SNC Credentials' " +
						"button to register it.");
				message.add("Note that SNC is activated for SAP connection " + jcoR3Name);
			}
		} catch (SncException e) {
			// A failure to read the credentials is reported together with a note that SNC is on,
			// as in the unregistered case.
			message.add(e.getMessage());
			message.add("Note that SNC is activated for SAP Connection " + jcoR3Name);
		}
	}

	private void validateSncCertificateSettings(StringJoiner message) {
		if (StringUtils.isEmpty(x509certificatePath)) {
			return;
		}

		// Check certificate file.
		if (!FileSystemUtils.isReadableFile(Paths.get(x509certificatePath))) {
			message.add("Certificate file " + x509certificatePath + " is not readable.");
			return;
		}

		// Check that the certificate's file content is valid.
		try {
			// Not null here, because an empty path returned early above.
			String certificate = getX509CertificateString();
			// The whole string must be Base64 alphabet characters followed only by '=' padding; a
			// space, hyphen or line break anywhere fails the match.
			if (!certificate.matches("[A-Za-z0-9+/]+=*")) {
				message.add(x509certificatePath + " is not a Base64 encoded X.509 certificate");
			}
		} catch (IOException e) {
			message.add("IOException occurred when trying to access " + x509certificatePath + ": "
					+ e.getMessage());
		}
	}

	private void validateCodeInspectorSettings(StringJoiner message) {
		// Uses isEmpty without a trim on the include pattern, so an include of only spaces is not
		// reported here.
		if (!StringUtils.isEmpty(codeInspectorVariantName) && codeInspectorInclude.isEmpty()) {
			message.add("If a Code Inspector variant is specified, also a Code " + "Inspector include pattern must be stated.");
		}
		// A variant user is only meaningful for a named variant; an empty user means a global
		// variant.
		if (!StringUtils.isEmpty(codeInspectorVariantUser) && StringUtils.isEmpty(codeInspectorVariantName)) {
			message.add("Code Inspector variant user is specified, but no variant " + "name given.");
		}
		try {
			// Called only to detect parse errors; the converted list is not kept. Include and
			// exclude are checked independently, so both can be reported.
			AbapUtils.convertAntPatternList(codeInspectorInclude);
		} catch (IllegalArgumentException e) {
			message.add("Error in Code Inspector include pattern list: " + e.getMessage());
		}
		try {
			AbapUtils.convertAntPatternList(codeInspectorExclude);
		} catch (IllegalArgumentException e) {
			message.add("Error in Code Inspector exclude pattern list: " + e.getMessage());
		}
	}

	private void validateLogonSettings(StringJoiner message) {
		// The client is checked for every logon mode, including SNC single sign-on.
		if (!jcoClient.matches("\\d\\d\\d")) {
			message.add("Client must be a three-digit number. ");
		}
		// Without password logon the user and password checks are skipped; the client check above still applies.
		if (!isPasswordLogon()) {
			return;
		}

		if (StringUtils.isEmpty(jcoUser)) {
			message.add("User name must not be empty. ");
		}
		if (StringUtils.isEmpty(jcoPasswd)) {
			message.add("Password must not be empty. ");
		}
	}

	/**
	 * Both the server group and the message server are needed. The direct-connection fields must
	 * be blank.
	 */
	private void validateLogonBalancedConnectionSettings(StringJoiner message) {
		if (jcoGroup.trim().isEmpty()) {
			message.add("Group of SAP application servers is mandatory for logon " + "balanced connection. ");
		}
		if (jcoMshost.trim().isEmpty()) {
			message.add("SAP message server is mandatory for logon balanced " + "connection. ");
		}
		if (!jcoAshost.trim().isEmpty()) {
			message.add("Hostname for application server is superfluous for logon " + "balanced connection. ");
		}
		if (!jcoSysnr.trim().isEmpty()) {
			message.add("Instance number is superfluous for logon balanced " + "connection. ");
		}
	}

	/**
	 * The instance number must be exactly two digits, such as "00"; "0" or "100" fails.
	 */
	private void validateDirectConnectionSettings(StringJoiner message) {
		if (jcoAshost.trim().isEmpty()) {
			message.add("Hostname for application server is mandatory for direct " + "connection. ");
		}
		if (!jcoSysnr.matches("\\d\\d")) {
			message.add("Instance number is mandatory for direct connection and " + "must be a two-digit number. ");
		}
		if (!jcoGroup.trim().isEmpty()) {
			message.add("Group of SAP application servers is superfluous for direct " + "connection. ");
		}
		if (!jcoMshost.trim().isEmpty()) {
			message.add("SAP message server superfluous for direct connection. ");
		}
	}

	/**
	 * True, if an application server host is given, which determines a direct
	 * connection.
	 */
	public boolean isDirectConnection() {
		// A host of only spaces counts as absent, so the connection is treated as logon-balanced.
		return !jcoAshost.trim().isEmpty();
	}

	/**
	 * Returns the host address of the system we want to connect to, either
	 * jcoAshost, or if that is not given, jcoMshost.
	 */
	public String determineSystemHostAddress() {
		// Mirrors isDirectConnection, so the same blank-host rule picks the message server host.
		if (isDirectConnection()) {
			return jcoAshost;
		} else {
			return jcoMshost;
		}
	}

	/**
	 * Resolves the base URL used to contact the SAP system's ATC check description
	 * endpoints. Uses the configured ICF base URL if one is set, otherwise falls
	 * back to HTTPS on the configured RFC connection host.
	 */
	public URI resolveAtcBaseUrl() throws IllegalArgumentException {
		// A configured URL is used after trimming and with a trailing slash stripped, so appending
		// the health path does not produce a double slash.
		String trimmedUrl = atcUrl.trim();
		if (!trimmedUrl.isEmpty()) {
			return URI.create(StringUtils.stripSuffix(trimmedUrl, "/"));
		}
		// The fallback uses https with no explicit port, so the default HTTPS port applies. A
		// malformed host makes URI.create throw IllegalArgumentException.
		return URI.create("https://" + determineSystemHostAddress());
	}

	/**
	 * Checks whether a connection to the SAP system can be established.
	 *
	 * @return an error message if connection was not successful, otherwise
	 *         {@code null}.
	 */
	private String validateConnection(GlobalSapSystemConnectionOption globalSapOption) {
		// Messages are collected rather than returned early, so a property error and a connection
		// error can both appear.
		StringJoiner message = new StringJoiner("\n");

		// The destination properties are registered under a name built from the host fields, and
		// the connector check then opens the destination by that name.
		JcoDestinationDataProvider jcoDestinationDataProvider = JcoDestinationDataProvider.getInstance();

		String jcoConnectionName = getDestinationName();
		try {
			jcoDestinationDataProvider.setPropertiesFromSystemDescription(jcoConnectionName, this, globalSapOption);
		} catch (SapSystemCommunicationException e) {
			message.add("Error during setting of JCo properties: " + e.getMessage());
		}
		/*
		 * make sure that we do not hang in our checks with a short timeout value.
		 * we restore the original value after that.
		 */
		String previousTimeout = JCo.getProperty(JCO_PROPERTY_CONNECT_TIMEOUT);
		try {
			// Applies only while the connector check runs and keeps an unreachable host from
			// blocking validation for long.
			JCo.setProperty(JCO_PROPERTY_CONNECT_TIMEOUT, "3");
			// A non-null result is the connector's own description of what is missing on the SAP
			// system.
			String errorMessage = JcoUtils.validateMelnevoConnectorIsAvailableOnSapSystem(jcoConnectionName,
					executeFullSynchronizationAsynchronously);
			if (errorMessage != null) {
				message.add(errorMessage);
			}
		} catch (SolmeRioException e) {
			// Failures to open the connection are reported as messages, so validate does not fail
			// with an exception.
			message.add("Unable to access SAP system: " + e.getMessage());
		} finally {
			JCo.setProperty(JCO_PROPERTY_CONNECT_TIMEOUT, previousTimeout);
		}

		if (message.length() > 0) {
			return message.toString();
		}
		return null;
	}

	/**
	 * Checks whether the configured ATC check description endpoint can be reached
	 * and whether Melnevo is allowed to access it.
	 *
	 * Since the endpoint requires authentication as well, a missing connectivity to
	 * the check description endpoint means, that Melnevo will not be able to
	 * retrieve the check descriptions.
	 *
	 * @return an error message if the endpoint is not reachable or Melnevo is not
	 *         allowed to access it, otherwise {@code null}.
	 */
	@Nullable
	@VisibleForTesting
	String validateAtcConnection() {
		// With check descriptions disabled, the HTTPS endpoint does not matter.
		if (!fetchCheckDescriptions) {
			return null;
		}

		// This mirrors isPasswordLogon only in part: it tests the values themselves, so SSO setups
		// without a password skip the probe too.
		if (StringUtils.isEmpty(jcoUser) || StringUtils.isEmpty(jcoPasswd)) {
			// The health endpoint is only probed with password credentials.
			return null;
		}
		// Resolving the base URL can throw IllegalArgumentException from URI.create for a malformed
		// host or atcUrl; the catch below turns that into the unreachable message instead of failing validation.
		String requestUrl = "https://" + determineSystemHostAddress() + SAP_SYSTEM_HEALTH_REQUEST_PATH;
		try {
			requestUrl = resolveAtcBaseUrl() + SAP_SYSTEM_HEALTH_REQUEST_PATH;
			// Both the connect timeout and the read timeout use the 3000 ms limit, so the probe
			// blocks for at most about that long per phase.
			SapConnectorHealthProbe.HealthProbeResponse response = SapConnectorHealthProbe.fetch(requestUrl,
					buildBasicAuthenticationHeader(),
					ATC_VALIDATION_TIMEOUT_MILLIS,
					ATC_VALIDATION_TIMEOUT_MILLIS);
			// Only 401 and 403 fail validation; other codes, including server errors, are logged
			// and accepted.
			int statusCode = response.statusCode();
			if (statusCode == HttpURLConnection.HTTP_OK) {
				/*
				 *The health endpoint has returned successfully, so the HTTP
				 *connectivity works. With that, there should be no technical obstacle in retrieving
				 *the check descriptions from the SAP system.
				 */
				LOGGER.info("SAP connection {} is reachable at '{}' (Melnevo Connector for SAP ABAP version: {}).",
						jcoR3Name, requestUrl, extractConnectorVersion(response.body()).orElse("unknown"));
				return null;
			}
			if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
					statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
				return buildAtcConnectionError("at '" + requestUrl + "' rejected the configured credentials (HTTP " +
						statusCode + ")") +
						" Check the configured logon user and password.";
			}
			/*
			 * Other status codes do not necessarily mean that the ATC requests cannot be
			 * performed, so they are only logged.
			 */
			LOGGER.warn(
					"Could not verify SAP connection {} at '{}': it returned HTTP {}. Check description " +
							"retrieval might still work.",
					jcoR3Name, requestUrl, statusCode);
			return null;
		} catch (SSLException e) {
			/*
			 * The certificate presented in the TLS handshake of the health endpoint is not
			 * trusted, so Melnevo cannot connect to the health endpoint and will therefore
			 * also not be able to use the ATC API.
			 */
			return buildAtcConnectionError(
					"at '" + requestUrl + "' presented a certificate that could not be validated") +
					" Add the SAP system's certificate to Melnevo's keystore.";
		} catch (IOException | IllegalArgumentException e) {
			// The simple class name is always included; the exception message is added only when
			// non-empty, for example "UnknownHostException: host".
			String message = buildAtcConnectionError("could not be reached at '" + requestUrl + "'");
			String details = e.getClass().getSimpleName();
			String causeMessage = e.getMessage();
			if (!StringUtils.isEmpty(causeMessage)) {
				details = details + ": " + causeMessage;
			}
			message += " Details: " + details;
			/*
			 * The SAP router only carries the RFC connection. Without an ICF base URL
			 * configured via option 'atcUrl', the HTTPS requests go to the RFC host, which
			 * is typically not reachable directly behind a SAP router.
			 */
			if (!StringUtils.isEmpty(jcoSaprouter) && StringUtils.isEmpty(atcUrl)) {
				message += "\n" + SAP_ROUTER_HINT;
			}
			return message;
		}
	}

	private String buildAtcConnectionError(String failure) {
		// All probe failures share this wording and are prefixed with the system id.
		return "SAP connection " + jcoR3Name + " " + failure + ", so ATC check descriptions will not be available.";
	}

	private String buildBasicAuthenticationHeader() {
		// For user "u" and password "p" the credentials "u:p" encode to "dTpw", giving "Basic
		// dTpw". The bytes are encoded as UTF-8.
		String credentials = jcoUser + ":" + jcoPasswd;
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Extracts the {@code connectorVersion} field from a successful health probe
	 * response. Returns an empty {@link Optional} for an empty body, a non-JSON
	 * body, or a response without the field.
	 */
	private static Optional<String> extractConnectorVersion(@Language("JSON") String body) {
		// The version is only used in a log line, so every failure gives an empty value instead of
		// an exception.
		if (StringUtils.isEmpty(body)) {
			return Optional.empty();
		}
		try {
			JsonNode connectorVersion = JsonUtils.deserializeFromJson(body).get("connectorVersion");
			// A missing field and an explicit JSON null are both treated as absent.
			if (connectorVersion == null || connectorVersion.isNull()) {
				return Optional.empty();
			}
			return Optional.of(connectorVersion.asString());
		} catch (JsonSerializationException e) {
			return Optional.empty();
		}
	}

	/**
	 * True, if password logon is desired (either as primary authentication or
	 * secondary as fallback for SNC/SSO)
	 */
	public boolean isPasswordLogon() {
		// False only when SNC and SSO are both on. SNC with SSO off still requires user and
		// password, and plain RFC logon always does.
		return !isSncEnabled || !isSsoEnabledForSnc;
	}

	private String getDestinationName() {
		// The destination name follows the same direct-or-balanced choice as the validation
		// branches. It uses the instance number for direct connections and the message server port
		// otherwise.
		if (isDirectConnection()) {
			return makeDestination(jcoAshost, jcoSysnr);
		}
		return makeDestination(jcoMshost, jcoMsserv);
	}

	/** Concatenates the parts with _ as separator and adds a prefix. */
	private static String makeDestination(String... parts) {
		// The prefix always comes first, and empty parts still add a separator; for example, blank
		// host and port give "VALIDATE__".
		return Stream.concat(Stream.of(JCO_VALIDATION_DESTINATION_PREFIX), Stream.of(parts))
				.collect(Collectors.joining("_"));
	}

	public boolean isIncludeTestCoverage(EUpdateMode updateMode) {
		// The switch expression lists every update mode and has no default, so a new mode constant
		// stops compilation until it is assigned here.
		return switch (updateMode) {
			case INCREMENT -> addTestCoverageInIncrementalExports;
			case FULL, RECOVERY, INITIAL -> addTestCoverageInFullExports;
		};
	}
}
