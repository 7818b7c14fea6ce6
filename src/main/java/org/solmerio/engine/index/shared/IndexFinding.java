package org.solmerio.engine.index.shared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.lib.commons.collections.SetMap;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * A finding as stored in the findings index: a {@link DetachedFinding} that also knows its code scope and, if it was
 * uploaded from an external analysis instead of being computed in real time, the timestamp of that analysis.
 */
@IndexValueClass(containedInBackup = true)
public class IndexFinding extends DetachedFinding {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1L;

	/** Separator between category and group in a finding type id. */
	private static final String TYPE_ID_SEPARATOR = "/";

	/** Orders findings by location, type and message, so equal lists of findings are always in the same order. */
	public static final Comparator<IndexFinding> STABLE_INDEX_FINDING_COMPARATOR = Comparator
			.comparing((IndexFinding finding) -> String.valueOf(finding.getLocation()))
			.thenComparing(IndexFinding::getTypeId).thenComparing(IndexFinding::getMessage);

	/**
	 * The code scope the finding lies in; null while the finding has no scope of its own (it then takes the scope of
	 * its path when it is stored).
	 */
	@JsonProperty("codeScopeName")
	private @Nullable CodeScopeName codeScopeName;

	/** The timestamp of the external analysis the finding was uploaded from; null for findings computed here. */
	@JsonProperty("analysisTimestamp")
	private @Nullable Long analysisTimestamp;

	/** The guidelines (e.g. coding standards) the finding's check belongs to: guideline to rules. */
	@JsonIgnore
	private SetMap<String, String> guidelineMapping = new SetMap<>();

	/**
	 * The id of the finding's type, fixed when the finding is copied (e.g. when the findings schema maps it to the
	 * category and group shown to users); null while it follows the category and group.
	 */
	@JsonProperty("typeId")
	private @Nullable String typeId;

	/** The partition of the findings index the finding came from. */
	@JsonIgnore
	private @Nullable String findingIndexPartition;

	/** Constructor for deserialization. */
	protected IndexFinding() {
		super();
	}

	/** Constructor. */
	public IndexFinding(String groupName, String categoryName, String message, ElementLocation location) {
		super(groupName, categoryName, message, location);
	}

	/** Creates an index finding from the given finding (copying it). */
	public IndexFinding(DetachedFinding finding) {
		super(finding);
		if (finding instanceof IndexFinding other) {
			typeId = other.getTypeId();
			codeScopeName = other.codeScopeName;
			analysisTimestamp = other.analysisTimestamp;
			guidelineMapping = other.guidelineMapping;
			findingIndexPartition = other.findingIndexPartition;
		}
	}

	/** Creates an index finding from the given finding, uploaded from an external analysis at the given time. */
	public IndexFinding(DetachedFinding finding, long analysisTimestamp) {
		this(finding);
		this.analysisTimestamp = analysisTimestamp;
	}

	/** Returns an index finding computed in real time (i.e. not uploaded) from the given finding. */
	public static IndexFinding asRealtimeFinding(DetachedFinding finding) {
		IndexFinding result = new IndexFinding(finding);
		result.analysisTimestamp = null;
		return result;
	}

	/** Returns the id of the finding type of the given category and group. */
	public static String makeFindingTypeId(String categoryName, String groupName) {
		return categoryName + TYPE_ID_SEPARATOR + groupName;
	}

	/** Replaces the properties of this finding by the given ones. */
	public void setProperties(Map<String, ?> properties) {
		Map<String, Object> newProperties = new HashMap<>(properties);
		new ArrayList<>(getProperties().keySet()).forEach(name -> setProperty(name, null));
		addProperties(newProperties);
	}

	/** Returns the id of this finding's type. */
	@JsonIgnore
	public String getTypeId() {
		if (typeId != null) {
			return typeId;
		}
		return makeFindingTypeId(getCategoryName(), getGroupName());
	}

	/** Returns the group qualified by the category. */
	@JsonIgnore
	public String getQualifiedGroupName() {
		return makeFindingTypeId(getCategoryName(), getGroupName());
	}

	/** Returns the code scope the finding lies in, null if it has no scope of its own. */
	public @Nullable CodeScopeName getCodeScopeName() {
		return codeScopeName;
	}

	/** Sets the code scope the finding lies in. */
	public void setCodeScopeName(@Nullable CodeScopeName codeScopeName) {
		this.codeScopeName = codeScopeName;
	}

	/** Whether the finding was computed here (and not uploaded from an external analysis). */
	@JsonIgnore
	public boolean isRealTime() {
		return analysisTimestamp == null;
	}

	/** Returns the timestamp of the external analysis the finding was uploaded from, 0 if it was computed here. */
	public long getAnalysisTimestamp() {
		return analysisTimestamp == null ? 0 : analysisTimestamp;
	}

	/** Sets the timestamp of the external analysis the finding was uploaded from. */
	public void setAnalysisTimestamp(long analysisTimestamp) {
		this.analysisTimestamp = analysisTimestamp;
	}

	/** Returns the guidelines the finding's check belongs to (guideline to rules), empty if unknown. */
	public SetMap<String, String> getGuidelineMapping() {
		return guidelineMapping;
	}

	/** Sets the guidelines the finding's check belongs to. */
	public void setGuidelineMapping(SetMap<String, String> guidelineMapping) {
		this.guidelineMapping = guidelineMapping;
	}

	/** Returns the partition of the findings index the finding came from. */
	public @Nullable String getFindingIndexPartition() {
		return findingIndexPartition;
	}

	/** Sets the partition of the findings index the finding came from. */
	public void setFindingIndexPartition(@Nullable String findingIndexPartition) {
		this.findingIndexPartition = findingIndexPartition;
	}
}
