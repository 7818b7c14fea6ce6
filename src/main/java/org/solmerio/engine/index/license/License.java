package org.solmerio.engine.index.license;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.solmerio.engine.index.configuration.model.ECodeReviewTool;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import com.melnevo.core.analysis.configuration.model.ERepositoryConnector;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.string.StringUtils;

/** Represents a SolmeRio license. */
@ExportToTypeScript
public class License {

	/** The public key for verifying {@link License}s */
	private static final String PUBLIC_KEY = "308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556CD7813B801D346FF26660B76B9950A5A49F9FE8047B1022C24FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51EC3023554135A169132F675F3AE2B61D72AEFF22203199DD14801C70215009760508F15230BCCB292B982A2EB840BF0581CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994AFBBFA3AEA82F9574C0B3D0782675159578EBAD4594FE67107108180B449167123E84C281613B7CF09328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA37F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DFE15AE59F06928B665E807B552564014C3BFECF492A0381850002818100DA2A3FB8A662DDBC152A8B0E7608C1C8D5C61CF739EFD5767AD1CA500A7B5DB6AE44244AA3D152AFFDBE20731758BB38D3780A78B317C0EBC3D442ED61E0A1BFAB7AC34431D4B7822F32F40E64DB8F6744B09C72B82A127494DA1C0A8D349CC882F203CE634CB52C5193639D3FF1E96CD092DC73ABA07D088FFC8D0BB0FEF39F";

	/** Number of milliseconds before expiration of license. */
	private static final long EXPIRATION_PERIOD = DateUtils
			.daysToMilliseconds(30);

	private static final String VALID_FROM_KEY = "validFrom";
	private static final String VALID_TO_KEY = "validTo";
	private static final String LICENSEE_KEY = "licensee";
	private static final String NUM_USERS_KEY = "num-users";
	private static final String LANGUAGES_KEY = "languages";
	private static final String REPOSITORY_CONNECTORS_KEY = "repository-connectors";
	private static final String ISSUE_TRACKERS_KEY = "issue-trackers";
	private static final String CODE_REVIEW_TOOLS_KEY = "code-review-tools";
	private static final String LDAP_KEY = "ldap";
	private static final String AUDIT_KEY = "audit";
	private static final String TAINT_ANALYSIS_KEY = "taint-analysis";
	private static final String CPPCHECK_PREMIUM_KEY = "cppcheck-premium";

	private static final String LICENSE_VERSION_KEY = "version";
	private static final String SIGNATURE_KEY = "signature";

	@JsonProperty("licensee")
	private final String licensee;

	@JsonProperty("licenseVersion")
	private final int licenseVersion;

	@JsonProperty("validFrom")
	private final long validFrom;

	@JsonProperty("validTo")
	private final long validTo;

	@JsonProperty("numUsers")
	private final int numUsers;

	@JsonProperty("languages")
	@ExportAsType("{features: string[], featuresAsString: string}")
	private final LicensedFeatureCollection<ELanguage> languages;

	@JsonProperty("repositoryConnectors")
	@ExportAsType("{features: string[], featuresAsString: string}")
	private final LicensedFeatureCollection<ERepositoryConnector> repositoryConnectors;

	@JsonProperty("issueTrackers")
	@ExportAsType("{features: string[], featuresAsString: string}")
	private final LicensedFeatureCollection<EIssueTracker> issueTrackers;

	@JsonProperty("codeReviewTools")
	@ExportAsType("{features: string[], featuresAsString: string}")
	private LicensedFeatureCollection<ECodeReviewTool> codeReviewTools = new LicensedFeatureCollection<>(
			Collections.emptyList());

	@JsonProperty("ldap")
	private final boolean ldap;

	@JsonProperty("audit")
	private final boolean audit;

	@JsonProperty("taintAnalysis")
	private boolean taintAnalysis;

	@JsonProperty("cppcheckPremium")
	private boolean cppcheckPremium;

	@JsonProperty("expiresSoon")
	private boolean expiresSoon;

	@JsonProperty("expired")
	private boolean expired;

	/** The signature of the data (may be <code>null</code>). */
	@XStreamOmitField
	@JsonIgnore
	private byte[] signature;

	/**
	 * This constructor keeps the signature array reference as given, while setSignature stores a
	 * clone. codeReviewTools keeps its empty default unless the field is assigned afterwards, as
	 * read does.
	 */
	public License(String licensee, Date validFrom, Date validTo, int numUsers,
			LicensedFeatureCollection<ELanguage> languages,
			LicensedFeatureCollection<ERepositoryConnector> repositoryConnectors,
			LicensedFeatureCollection<EIssueTracker> issueTrackers, boolean ldap,
			boolean audit, boolean taintAnalysis, int licenseVersion,
			byte[] signature) {
		this.licensee = licensee;
		this.validFrom = validFrom.getTime();
		this.validTo = validTo.getTime();
		this.numUsers = numUsers;
		this.languages = languages;
		this.repositoryConnectors = repositoryConnectors;
		this.issueTrackers = issueTrackers;
		this.ldap = ldap;
		this.audit = audit;
		this.taintAnalysis = taintAnalysis;
		this.licenseVersion = licenseVersion;
		this.signature = signature;

		// Both expiration flags are only a snapshot taken at construction time. isValid and
		// LicenseManager.getLicense refresh them before use, so long-lived instances do not report
		// stale state.
		updateExpiration();
	}

	/** Updates the values indicating whether something is expired. */
	public void updateExpiration() {
		long now = DateUtils.getNow().getTime();
		// This flag is set whenever validTo is less than 30 days ahead, and also once it has
		// already passed. Example: validTo = now + 10 days gives now + 30 days > validTo, so the
		// flag is true.
		expiresSoon = now + EXPIRATION_PERIOD > validTo;
		// Both ends of the window are exclusive, so a license is expired at the exact millisecond
		// of validFrom and from validTo onwards. validFrom and validTo come from date-only strings
		// and fall at midnight.
		expired = now <= validFrom || now >= validTo;
	}

	/** Get property as string. */
	private static String getStringProperty(Properties properties, String key)
			throws LicenseException {
		// A missing key and a non-String value are reported separately. Properties.load only ever
		// stores strings, so the second case arises only for Properties filled programmatically.
		Object value = properties.get(key);
		if (value == null) {
			throw new LicenseException("Missing property: " + key);
		}
		if (!(value instanceof String)) {
			throw new LicenseException("Invalid property value for key " + key
					+ ": " + value);
		}
		return (String) value;
	}

	/** Get property as date. */
	private static Date getDateProperty(Properties properties, String key)
			throws LicenseException {
		String stringValue = getStringProperty(properties, key);
		try {
			return LicenseUtil.parseDate(stringValue);
		} catch (ParseException e) {
			throw new LicenseException("Invalid date property value for key "
					+ key + ": " + stringValue, e);
		}
	}

	/** Get property as int. */
	private static int getIntProperty(Properties properties, String key)
			throws LicenseException {
		String stringValue = getStringProperty(properties, key);
		try {
			return Integer.parseInt(stringValue);
		} catch (NumberFormatException e) {
			throw new LicenseException("Invalid int property value for key "
					+ key + ": " + stringValue, e);
		}
	}

	/** Reads a {@link License} from an {@link InputStream}. */
	public static License read(InputStream inputStream)
			throws IOException, LicenseException {
		return read(inputStream, new ArrayList<String>());
	}

	/**
	 * Reads a {@link License} from an {@link InputStream} while possible errors
	 * are filled in into a {@link List} of {@link String}s.
	 */
	public static License read(InputStream inputStream, List<String> errors)
			throws IOException, LicenseException {
		Properties properties = new Properties();
		properties.load(inputStream);

		String licensee = getStringProperty(properties, LICENSEE_KEY);
		Date validFrom = getDateProperty(properties, VALID_FROM_KEY);
		Date validTo = getDateProperty(properties, VALID_TO_KEY);
		int numUsers = getIntProperty(properties, NUM_USERS_KEY);
		String languagesAsString = properties.get(LANGUAGES_KEY).toString();
		LicensedFeatureCollection<ELanguage> languages = new LicensedFeatureCollection<>(
				"Language", languagesAsString, ELanguage.class, errors);

		String repoConnectorsAsString = properties
				.get(REPOSITORY_CONNECTORS_KEY).toString();
		LicensedFeatureCollection<ERepositoryConnector> repositoryConnectors = new LicensedFeatureCollection<>(
				"Repository connector", repoConnectorsAsString,
				ERepositoryConnector.class, errors);

		String issueTrackersAsString = properties.get(ISSUE_TRACKERS_KEY)
				.toString();
		LicensedFeatureCollection<EIssueTracker> issueTrackers = new LicensedFeatureCollection<>(
				"Issue tracker", issueTrackersAsString, EIssueTracker.class,
				errors);

		// code-review-tools is optional. If the key is absent this yields an empty string, which
		// is parsed as an empty collection.
		String codeReviewToolsAsString = getCodeReviewToolsAsString(properties);
		LicensedFeatureCollection<ECodeReviewTool> codeReviewTools = new LicensedFeatureCollection<>(
				"Code review tool", codeReviewToolsAsString,
				ECodeReviewTool.class, errors);

		// Boolean.valueOf(null) is false, so an absent ldap, audit or taint-analysis key means the
		// feature is not licensed.
		boolean ldap = Boolean.valueOf(properties.getProperty(LDAP_KEY));
		boolean audit = Boolean.valueOf(properties.getProperty(AUDIT_KEY));
		boolean taintAnalysis = Boolean
				.valueOf(properties.getProperty(TAINT_ANALYSIS_KEY));
		// The license version is mandatory: a missing or non-numeric value aborts reading with a
		// LicenseException.
		int licenseVersion = getIntProperty(properties, LICENSE_VERSION_KEY);

		byte[] signature = getSignatureFromProperties(properties);

		License license = new License(licensee, validFrom, validTo, numUsers,
				languages, repositoryConnectors, issueTrackers, ldap, audit,
				taintAnalysis, licenseVersion, signature);
		// Code review tools are not a constructor parameter, so they are assigned after
		// construction. Without this line the empty default would remain.
		license.codeReviewTools = codeReviewTools;
		// Like taint-analysis, an absent key means Cppcheck Premium is not licensed.
		license.cppcheckPremium = Boolean.parseBoolean(properties.getProperty(CPPCHECK_PREMIUM_KEY));
		return license;
	}

	/**
	 * Returns the string representation of the code review tools part in the
	 * licensing properties.
	 */
	private static String getCodeReviewToolsAsString(Properties properties) {
		Object property = properties.get(CODE_REVIEW_TOOLS_KEY);
		if (property == null) {
			return "";
		}
		return property.toString().trim();
	}

	/** Extract the signature from given properties. */
	private static byte[] getSignatureFromProperties(Properties properties)
			throws LicenseException {
		// The signature is stored as hex text in the file. A malformed hex value becomes a
		// LicenseException rather than a NumberFormatException.
		String stringValue = getStringProperty(properties, SIGNATURE_KEY);
		try {
			return StringUtils.decodeFromHex(stringValue);
		} catch (NumberFormatException e) {
			throw new LicenseException(
					"Invalid signature in properties: " + stringValue, e);
		}
	}

	/** Writes a {@link License} to an {@link OutputStream}. */
	public void write(OutputStream outputStream) throws IOException {
		// The written file includes the signature, unlike getInfoString and getContentForSigning.
		Properties properties = getAsProperties(true);
		properties.store(outputStream, null);
	}

	/**
	 * Provides a representation of this {@link License} as {@link Properties}.
	 * {@link Properties} can be stored or converted into a printable
	 * {@link String}.
	 * 
	 * @param includeSignature
	 *            As we want to produce {@link #getInfoString()} without the
	 *            signature. If this param is <code>true</code> the signature
	 *            will be added to the {@link Properties}.
	 */
	private Properties getAsProperties(boolean includeSignature) {
		Properties properties = new Properties();
		properties.put(LICENSE_VERSION_KEY, String.valueOf(licenseVersion));
		properties.put(LICENSEE_KEY, licensee);
		properties.put(VALID_FROM_KEY, LicenseUtil.formatDate(validFrom));
		properties.put(VALID_TO_KEY, LicenseUtil.formatDate(validTo));
		properties.put(NUM_USERS_KEY, String.valueOf(numUsers));
		properties.put(LANGUAGES_KEY, languages.getFeaturesAsString());
		properties.put(REPOSITORY_CONNECTORS_KEY,
				repositoryConnectors.getFeaturesAsString());
		properties.put(ISSUE_TRACKERS_KEY, issueTrackers.getFeaturesAsString());
		properties.put(LDAP_KEY, String.valueOf(ldap));
		// audit and taint-analysis are written only when true, and code-review-tools only when
		// non-empty. A license file without these keys therefore yields the same signing content
		// as before, while writing "false" or an empty value would change the signed bytes.
		if (audit) {
			properties.put(AUDIT_KEY, String.valueOf(audit));
		}
		if (taintAnalysis) {
			properties.put(TAINT_ANALYSIS_KEY, String.valueOf(taintAnalysis));
		}
		if (cppcheckPremium) {
			properties.put(CPPCHECK_PREMIUM_KEY, String.valueOf(cppcheckPremium));
		}
		String codeReviewFeaturesAsString = codeReviewTools
				.getFeaturesAsString();
		if (!StringUtils.isEmpty(codeReviewFeaturesAsString)) {
			properties.put(CODE_REVIEW_TOOLS_KEY, codeReviewFeaturesAsString);
		}

		// If the signature is null it is omitted even when requested. read then rejects the
		// written file, since the signature key is mandatory there.
		if (signature != null && includeSignature) {
			properties.put(SIGNATURE_KEY, getSignatureString());
		}
		return properties;
	}

	/** Returns the signature as string. */
	public String getSignatureString() {
		return StringUtils.encodeAsHex(signature);
	}

	/** Returns the content of this license as printable {@link String}. */
	public String getInfoString() {
		Properties properties = getAsProperties(false);

		StringBuilder result = new StringBuilder();
		for (Object key : properties.keySet()) {
			// This check never matches, because getAsProperties(false) contains no signature key.
			if (SIGNATURE_KEY.equals(key)) {
				// ignore signature
				continue;
			}
			result.append(key.toString() + " = "
					+ properties.get(key).toString());
			result.append(StringUtils.LINE_SEPARATOR);
		}
		return result.toString();
	}

	/** Returns the licensee. */
	public String getLicensee() {
		return licensee;
	}

	/**
	 * Checks whether this {@link License} is valid, i.e., not expired. The
	 * expiration values are updated by this call!
	 */
	public boolean isValid() {
		// Unlike the other getters, this method mutates expiresSoon and expired.
		updateExpiration();
		return !expired;
	}

	/**
	 * Returns the {@link Date} from which this {@link License} becomes valid.
	 */
	public Date getValidFrom() {
		return new Date(validFrom);
	}

	/** Returns the {@link Date} before which this {@link License} is valid. */
	public Date getValidTo() {
		return new Date(validTo);
	}

	/** Returns the number of days until the license expires (negative if it has expired). */
	public double daysLeft() {
		return (validTo - System.currentTimeMillis()) / (double) TimeUnit.DAYS.toMillis(1);
	}

	/** Returns the licensed {@link ELanguage}s. */
	public UnmodifiableSet<ELanguage> getLanguages() {
		return CollectionUtils.asUnmodifiable(languages.getFeatures());
	}

	/** Returns the licensed {@link ERepositoryConnector}s. */
	public UnmodifiableSet<ERepositoryConnector> getRepositoryConnectors() {
		return CollectionUtils.asUnmodifiable(repositoryConnectors.getFeatures());
	}

	/** Returns the licensed {@link EIssueTracker}s. */
	public UnmodifiableSet<EIssueTracker> getIssueTrackers() {
		return CollectionUtils.asUnmodifiable(issueTrackers.getFeatures());
	}

	/** Returns the licensed {@link ECodeReviewTool}s. */
	public UnmodifiableSet<ECodeReviewTool> getCodeReviewTools() {
		return CollectionUtils.asUnmodifiable(codeReviewTools.getFeatures());
	}

	/** Returns whether LDAP is available or not. */
	public boolean isLDAP() {
		return ldap;
	}

	/** Returns whether audit features are available or not. */
	public boolean isAudit() {
		return audit;
	}

	/** Returns whether taint analysis is available or not. */
	public boolean isTaintAnalysisLicensed() {
		return taintAnalysis;
	}

	/** Returns whether Cppcheck Premium is available or not. */
	public boolean isCppcheckPremiumLicensed() {
		return cppcheckPremium;
	}

	/** Returns the number of licensed users. */
	public int getNumUsers() {
		return numUsers;
	}

	/** Set the signature. */
	public void setSignature(byte[] signature) {
		// Cloning here means later changes to the caller's array do not alter the stored
		// signature.
		this.signature = signature.clone();
	}

	/** Returns the value of {@link #licenseVersion}. */
	public int getLicenseVersion() {
		return licenseVersion;
	}

	/**
	 * Returns the encoded content of this {@link License} that is used for
	 * signing.
	 */
	public byte[] getContentForSigning() {
		// The signature is always excluded here, because it cannot be part of the content it
		// signs.
		Properties properties = getAsProperties(false);

		List<String> lines = new ArrayList<>();
		// Properties iterates in an unspecified hash order. Sorting the "key=value" lines makes
		// the signed bytes deterministic across runs, for example
		// "ldap=true;licensee=...;num-users=10;...".
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			lines.add(entry.getKey() + "=" + entry.getValue());
		}
		Collections.sort(lines);

		return StringUtils.stringToBytes(StringUtils.concat(lines, ";"));
	}

	/**
	 * Verifies the signature with the default public key (
	 * {@link #PUBLIC_KEY}). Signals problems by throwing a
	 * {@link LicenseException}.
	 * 
	 * @return true if the signature is valid.
	 */
	public boolean verifySignature() throws LicenseException {
		return verifySignature(StringUtils.decodeFromHex(PUBLIC_KEY));
	}

	/**
	 * Verifies the signature with the given public key. Signals problems by
	 * throwing a {@link LicenseException}.
	 * 
	 * @return true if the signature is valid.
	 */
	public boolean verifySignature(byte[] publicKey) throws LicenseException {

		// A missing signature raises an exception instead of returning false, so callers can tell
		// "unsigned" apart from "signature mismatch".
		if (signature == null) {
			throw new LicenseException("No signature found!");
		}

		// A mismatching signature yields false. A malformed key, an unavailable algorithm, or a
		// badly encoded signature surfaces as a LicenseException instead.
		try {
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKey);
			PublicKey pubKey = LicenseUtil.createKeyFactory()
					.generatePublic(pubKeySpec);
			Signature sig = LicenseUtil.createSignature();
			sig.initVerify(pubKey);
			sig.update(getContentForSigning());
			return sig.verify(signature);
		} catch (NoSuchAlgorithmException | InvalidKeySpecException
				| InvalidKeyException | SignatureException e) {
			throw new LicenseException(
					"Error verifying license signature: " + e.getMessage(), e);
		}
	}
}
