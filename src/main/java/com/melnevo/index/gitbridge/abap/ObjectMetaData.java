package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;
import com.melnevo.index.metadata.abap.AbapFileMetadata;
import com.melnevo.index.metadata.abap.EAbapLanguageVersion;
import com.melnevo.index.metadata.abap.EAbapProgramType;
import com.melnevo.index.metadata.abap.ECompatibilityContract;
import com.melnevo.index.metadata.abap.EReleaseState;
import com.melnevo.index.metadata.abap.ReleaseContract;

import eu.galriro.check.framework.abap.AbapUtils;
import eu.galriro.check.framework.abap.EAbapObjectType;
import eu.galriro.check.framework.abap.UniqueAbapElementName;

import java.text.ParseException;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.abap.EObjectMetaDataFields;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Contains transformed data of the object meta data XML
 */
public class ObjectMetaData extends AbapExportXmlTableReaderBase<EObjectMetaDataFields> {

	protected static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Collects the modifications for each commit info.
	 */
	private final Map<CommitInfo, List<Modification>> modificationsByCommitInfoMap = new HashMap<>();

	// Collects path to metadata map
	private final Map<String, AbapFileMetadata> objectPathsToMetadata;

	/**
	 * Used when the record has no parseable, non-negative update date.
	 */
	private final Instant defaultModificationTime;
	/**
	 * Lower bound for every modification time, so no commit is placed earlier.
	 */
	private final Instant earliestCommitTime;
	private final String defaultUserName;
	private final ZoneOffset sapTimeZone;
	/**
	 * Largest allowed gap between consecutive modifications of one commit info without transport
	 * before a new cluster starts.
	 */
	private final int maxCommitGapSeconds;

	/**
	 * Maps {@link UniqueAbapElementName}s to a boolean indicating whether the object is enabled as RFC in the object
	 * meta data.
	 */
	private final Map<UniqueAbapElementName, Boolean> rfcEnablementMap = new HashMap<>();

	/** The XML fields from which the {@link ReleaseContract} is built. */
	private static final List<EObjectMetaDataFields> RELEASE_CONTRACT_XML_FIELDS = List.of(
			EObjectMetaDataFields.SUB_OBJECT_NAME,
			EObjectMetaDataFields.SUB_OBJECT_TYPE,
			EObjectMetaDataFields.COMPATIBILITY_CONTRACT,
			EObjectMetaDataFields.RELEASE_STATE,
			EObjectMetaDataFields.USE_IN_KEY_USER_APPS,
			EObjectMetaDataFields.USE_IN_SAP_CLOUD_PLATFORM
	);

	/**
	 * Constructor.
	 */
	public ObjectMetaData(String defaultUserName, Instant defaultModificationTime, Instant earliestCommitTime,
						  ZoneOffset sapTimeZone,
						  int maxCommitGapSeconds) {
		super(EObjectMetaDataFields.class);
		CCSMAssert.isNotNull(defaultModificationTime, "Default modification time must not be null!");
		CCSMAssert.isNotNull(earliestCommitTime, "Time of earliest possible commit must not be null!");
		this.defaultUserName = defaultUserName;
		this.sapTimeZone = sapTimeZone;
		this.defaultModificationTime = defaultModificationTime;
		this.earliestCommitTime = earliestCommitTime;
		this.maxCommitGapSeconds = maxCommitGapSeconds;
		objectPathsToMetadata = new HashMap<>();
	}

	@Override
	protected EObjectMetaDataFields getRecordElement() {
		return EObjectMetaDataFields.ITEM;
	}

	@Override
	protected void processRecord() {
		String abapObjectPath = getChildText(EObjectMetaDataFields.PATH);
		// Records without a path are skipped entirely, so they add no modification, RFC flag or
		// metadata.
		if (StringUtils.isEmpty(abapObjectPath)) {
			return;
		}

		Instant lastUpdateDate = readLastUpdateDate();
		CommitInfo commitInfo = readCommitInfo();
		UniqueAbapElementName element = readElementName(EObjectMetaDataFields.OBJNAME,
				EObjectMetaDataFields.OBJTYPE, EObjectMetaDataFields.DDIC_OBJTYPE);

		addModification(commitInfo, lastUpdateDate, element);
		// Stored per element and later looked up by isRfcEnabled; a later record for the same
		// element overwrites an earlier one.
		boolean isRfcEnabled = readBoolean(EObjectMetaDataFields.IS_RFC_FUNCTION, false);
		rfcEnablementMap.put(element, isRfcEnabled);
		AbapFileMetadata metadata = new AbapFileMetadata(abapObjectPath);
		metadata.setCreationDate(readCreationDate());
		metadata.setLastUpdateDateTime(readLastUpdateDateTime());
		metadata.setOriginatingSystem(getChildText(EObjectMetaDataFields.ORIGIN_SYSTEM));
		metadata.setProgramType(getProgramType());
		metadata.setAuthorizationGroup(getChildText(EObjectMetaDataFields.AUTH_GROUP));
		metadata.setLanguageVersion(getLanguageVersion());
		metadata.setReleaseContract(getReleaseContract());
		metadata.setClassCategory(getClassCategory());
		metadata.setRfcEnabled(isRfcEnabled);
		metadata.setCodeIsGenerated(readBoolean(EObjectMetaDataFields.GENERATION, false));

		// A later record with the same path replaces the earlier metadata.
		objectPathsToMetadata.put(abapObjectPath, metadata);
	}

	private long readCreationDate() {
		// The creation date has no time field, so midnight is used.
		return getDateTimeAsMilliSeconds(getChildText(EObjectMetaDataFields.CDAT), "00:00:00");
	}

	private long readLastUpdateDateTime() {
		return getDateTimeAsMilliSeconds(getChildText(EObjectMetaDataFields.UDAT),
				getChildText(EObjectMetaDataFields.UTIME));
	}

	/**
	 * Parses an ISO date plus optional time in the JVM default zone, not the SAP zone. A null,
	 * all-zero or unparseable date yields 0, e.g. "2021-03-04" with null time becomes
	 * "2021-03-04T00:00:00".
	 */
	private static long getDateTimeAsMilliSeconds(String date, String time) {
		String dateTime = date;
		if (dateTime == null || "0000-00-00".equals(dateTime)) {
			return 0L;
		}
		if (time != null) {
			dateTime += "T" + time;
		} else {
			dateTime += "T00:00:00";
		}
		try {
			LocalDateTime localDateTime = LocalDateTime.parse(dateTime, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
			return localDateTime.atZone(ZoneId.systemDefault())
					.toInstant().toEpochMilli();
		} catch (DateTimeException e) {
			LOGGER.error("Could not parse date and time. " + e.getMessage());
			return 0L;
		}
	}

	/**
	 * Returns the {@link EAbapProgramType}, determined from the {@link EObjectMetaDataFields#PROGRAM_TYPE} field of the
	 * current record. If the value is not known, a warning is logged and {@link EAbapProgramType#UNKNOWN_TYPE} is
	 * returned. If the field exists but is empty, {@link EAbapProgramType#NOT_ASSIGNED} is returned. If the field does
	 * not exist, null is returned.
	 */
	private EAbapProgramType getProgramType() {
		String programTypeValue = getChildText(EObjectMetaDataFields.PROGRAM_TYPE);
		if (StringUtils.isEmpty(programTypeValue)) {
			if (hasChild(EObjectMetaDataFields.PROGRAM_TYPE)) {
				// If the program type element exists, but is empty, return not assigned
				return EAbapProgramType.NOT_ASSIGNED;
			} else {
				// Program type is an optional field
				return null;
			}
		}
		// Only the first character is significant; the rest of the value is ignored.
		char typeValue = programTypeValue.charAt(0);
		EAbapProgramType programType = EAbapProgramType.getProgramTypeFromValue(typeValue);
		if (programType == EAbapProgramType.UNKNOWN_TYPE) {
			LOGGER.warn("Unknown program type value: " + typeValue
					+ "\nThis is new. Login on SAP GUI -> Run transaction SE11 -> Open the domain 'SUBC' -> Click <Value Range>"
					+ " to get infos about this new type and update EProgramType.java");
		}
		return programType;
	}

	/**
	 * Returns the {@link EAbapLanguageVersion}, determined from the {@link EObjectMetaDataFields#LANGUAGE_VERSION}
	 * field of the current record. If the value is not known, a warning is logged and
	 * {@link EAbapLanguageVersion#UNKNOWN} is returned. If the field has an empty value,
	 * {@link EAbapLanguageVersion#OBSOLETE_ABAP} is returned. If the field does not exist, null is returned.
	 */
	private EAbapLanguageVersion getLanguageVersion() {
		String versionId = getChildText(EObjectMetaDataFields.LANGUAGE_VERSION);
		if (versionId != null) {
			if (StringUtils.isEmpty(versionId)) {
				return EAbapLanguageVersion.OBSOLETE_ABAP;
			}
			// Only the first character selects the version.
			char versionIdChar = versionId.charAt(0);
			EAbapLanguageVersion abapLanguageVersion = EAbapLanguageVersion.getLanguageVersionFromId(versionIdChar);
			if (abapLanguageVersion == EAbapLanguageVersion.UNKNOWN) {
				LOGGER.warn("Unknown ABAP Language Version ID: " + versionId
						+ "\nThis is new. Login on SAP GUI -> Run transaction SE11 -> Display data type "
						+ "'ABAPVRS' ->Double-click domain name value -> click <Value Range> to get infos about this new ID and update EAbapLanguageVersion.java");
			}
			return abapLanguageVersion;
		}
		return null;
	}

	private String getClassCategory() {
		String classCategory = getChildText(EObjectMetaDataFields.CLASS_CATEGORY);
		if (StringUtils.isEmpty(classCategory)) {
			return null;
		} else {
			// Surrounding whitespace is dropped so padded values compare equal.
			return classCategory.trim();
		}
	}

	/**
	 * Determines the `ARS` data relevant fields from the current record and returns them as {@link ReleaseContract}.
	 * If none of the {@link #RELEASE_CONTRACT_XML_FIELDS} fields is contained in the record, the export is assumed to
	 * be an old one that does not export release states for its objects yet. Thus, null is returned.
	 */
	private ReleaseContract getReleaseContract() {
		// Presence of any field counts, even an empty one; then the missing fields just become
		// null or false.
		if (RELEASE_CONTRACT_XML_FIELDS.stream().noneMatch(this::hasChild)) {
			// if none of the fields exist in the meta data export, it's an old one without release states
			return null;
		}

		String subObjectName = getChildText(EObjectMetaDataFields.SUB_OBJECT_NAME);
		String subObjectType = getChildText(EObjectMetaDataFields.SUB_OBJECT_TYPE);

		String compatibilityContractId = getChildText(EObjectMetaDataFields.COMPATIBILITY_CONTRACT);
		ECompatibilityContract compatibilityContract = null;
		if (!StringUtils.isEmpty(compatibilityContractId)) {
			compatibilityContract = ECompatibilityContract.getCompatibilityContract(compatibilityContractId);
			if (compatibilityContract == ECompatibilityContract.UNKNOWN) {
				LOGGER.warn("Unknown Compatibility Contract ID: " + compatibilityContractId
						+ "\nThis is new. Login on SAP GUI -> Run transaction SE11 -> Display data type "
						+ "'ARS_RELEASE_CONTRACT' ->Double-click domain name value -> click <Value Range> to get infos about this new ID and update ECompatibilityContract.java");
			}
		}

		String releaseStateId = getChildText(EObjectMetaDataFields.RELEASE_STATE);
		EReleaseState releaseState = null;
		if (!StringUtils.isEmpty(releaseStateId)) {
			releaseState = EReleaseState.getReleaseStateFromName(releaseStateId);

			if (releaseState == EReleaseState.UNKNOWN_STATE) {
				LOGGER.warn("Unknown Release State: " + releaseStateId
						+ "\nThis is new. Use the documentation in EReleaseState.java to retrieve infos for this"
						+ "\nnew release state and update the enumeration.");
			}
		}

		boolean useInKeyUserApps = readBoolean(EObjectMetaDataFields.USE_IN_KEY_USER_APPS, false);
		boolean useInSapCloudPlatform = readBoolean(EObjectMetaDataFields.USE_IN_SAP_CLOUD_PLATFORM, false);

		return new ReleaseContract(subObjectName, subObjectType, compatibilityContract, releaseState,
				useInKeyUserApps, useInSapCloudPlatform);
	}

	/**
	 * Reads the date and time of last update of an object from the given meta data item.
	 */
	private Instant readLastUpdateDate() {
		Instant lastUpdateDate = null;
		try {
			lastUpdateDate = AbapUtils
					.buildUpdateDate(getChildText(EObjectMetaDataFields.UDAT),
							getChildText(EObjectMetaDataFields.UTIME), TimeZone.getTimeZone(sapTimeZone))
					.toInstant();
		} catch (ParseException e) {
			LOGGER.warn("Unable to parse update date from meta data", e);
		}
		// Negative epoch values stem from unset or broken dates and are treated like a missing
		// date.
		if (lastUpdateDate == null || lastUpdateDate.toEpochMilli() < 0) {
			lastUpdateDate = defaultModificationTime;
		}
		// Never go before the earliest possible commit time.
		if (lastUpdateDate.isBefore(earliestCommitTime)) {
			lastUpdateDate = earliestCommitTime;
		}
		return lastUpdateDate;
	}

	private CommitInfo readCommitInfo() {
		String userName = getChildText(EObjectMetaDataFields.UNAM);
		// Only a missing name is replaced; an empty name is kept.
		if (userName == null) {
			userName = defaultUserName;
		}
		String transportTaskId = getChildText(EObjectMetaDataFields.TASK_ID);
		String transportRequestId = getChildText(EObjectMetaDataFields.TR_ID);
		// Three commit info shapes: no transport, request only, or request with task; the task id
		// is ignored unless present.
		if (StringUtils.isEmpty(transportTaskId) && StringUtils.isEmpty(transportRequestId)) {
			return new CommitInfo(userName);
		} else if (StringUtils.isEmpty(transportTaskId)) {
			return new CommitInfo(userName, transportRequestId,
					getChildText(EObjectMetaDataFields.TR_TEXT));
		}
		return new CommitInfo(userName,
				transportRequestId, transportTaskId, getChildText(EObjectMetaDataFields.TR_TEXT));
	}

	/**
	 * Adds a modification of the element to the modifications of the given commit info.
	 */
	private void addModification(CommitInfo commitInfo, Instant updateTime, UniqueAbapElementName element) {
		// Records are grouped by commit info, so CommitInfo equality decides which modifications
		// share a commit.
		List<Modification> modificationsForCommitInfo = this.modificationsByCommitInfoMap.computeIfAbsent(
				commitInfo,
				k -> new ArrayList<>());
		modificationsForCommitInfo.add(new Modification(updateTime, element));
	}

	/**
	 * Builds clusters of modified elements per commit info. Without a transport, modifications are split into
	 * separate clusters when the time gap between them exceeds the maximum commit gap.
	 */
	public SortedSet<CommitCluster> buildCommitClusters() {
		SortedSet<CommitCluster> result = new TreeSet<>();

		for (CommitInfo commitInfo : modificationsByCommitInfoMap.keySet()) {
			result.addAll(buildCommitCluster(commitInfo));
		}

		return result;
	}

	private List<CommitCluster> buildCommitCluster(CommitInfo commitInfo) {
		List<CommitCluster> result = new ArrayList<CommitCluster>();

		List<Modification> commitInfoModifications = modificationsByCommitInfoMap.get(commitInfo);
		// Sorting by time is required so gaps are measured between neighbours; the list is sorted
		// in place.
		commitInfoModifications.sort(Comparator.comparing(Modification::updateDate));

		CommitCluster cluster = null;

		Instant previousUpdateTime = null;

		for (Modification modification : commitInfoModifications) {
			Instant modificationUpdateTime = modification.updateDate();
			// The first modification compares with itself, giving a zero gap.
			if (previousUpdateTime == null) {
				previousUpdateTime = modificationUpdateTime;
			}
			// Cluster boundaries only appear for commit infos without transport; with a transport
			// everything stays one cluster.
			if (cluster == null || isSeperateCommit(commitInfo, previousUpdateTime, modificationUpdateTime)) {
				cluster = new CommitCluster(commitInfo);
				result.add(cluster);
			}

			cluster.addElement(modification.element(), modificationUpdateTime);
			previousUpdateTime = modificationUpdateTime;
		}

		return result;
	}

	private boolean isSeperateCommit(CommitInfo commitInfo, Instant previousModification,
									 Instant currentModification) {
		// Whole seconds only; e.g. a gap of 3600 s with a maximum of 1800 starts a new cluster,
		// exactly 1800 does not.
		long gap = Duration.between(previousModification, currentModification).getSeconds();

		return !commitInfo.hasTransport() && gap > maxCommitGapSeconds;
	}

	/**
	 * Returns true if the given {@link UniqueAbapElementName} is enabled as RFC by the object meta data.
	 */
	public boolean isRfcEnabled(UniqueAbapElementName element) throws GitBridgeException {
		// Only function groups can be enabled as RFC
		if (element.getObjectType() != EAbapObjectType.FUGR) {
			// Other types never reach the map lookup, so they cannot cause the missing entry
			// error.
			return false;
		}

		Boolean rfcEnabled = rfcEnablementMap.get(element);
		if (rfcEnabled == null) {
			// A function group with no record is treated as an error rather than as not enabled.
			throw new GitBridgeException("No RFC enabelment for " + element + " in object meta data found.");
		}
		return rfcEnabled;
	}

	/**
	 * @param objectPath the path to lookup its {@link AbapFileMetadata} map.
	 * @return the meta data map for the given objects path. Null if no metadata is available for the path.
	 */
	public AbapFileMetadata getMetadataForObject(String objectPath) {
		return objectPathsToMetadata.get(objectPath);
	}

	/** DTO for changes to an {@link UniqueAbapElementName}. */
	private record Modification(Instant updateDate, UniqueAbapElementName element) {
	}

}
