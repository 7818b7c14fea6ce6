/*
 * Extends a tracked finding with the name of its containing type, its tasks grouped by status,
 * user-resolved blacklist information and external properties. Instances come either from JSON
 * through the annotated constructor or by wrapping an existing TrackedFinding. When blacklist
 * information is present, getProperties adds the blacklisting date, rationale, user and, if
 * resolved, the user's full name to the base properties. The task count is computed lazily and
 * cached, and Java serialization is rejected in both directions.
 */
package com.melnevo.index.tracking;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.blacklisting.EFindingBlacklistType;
import com.melnevo.index.blacklisting.FindingBlacklistInfo;
import com.melnevo.index.blacklisting.UserResolvedFindingBlacklistInfo;
import com.melnevo.index.external.properties.ExternalProperties;
import com.melnevo.index.task.ETaskStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.index.shared.CodeScopeName;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.io.SerializationUtils;
import org.solmerio.lib.commons.test.NoIndexValueClass;
import org.jspecify.annotations.Nullable;

@NoIndexValueClass
public class ExtendedTrackedFinding extends TrackedFinding {

	private static final long serialVersionUID = 1L;

	/** {@link #numberOfTasks} has not been determined for this instance, yet. */
	private static final int NOT_YET_COUNTED = -1;

	/** The fully qualified name of the type containing this finding */
	@JsonProperty
	private final String typeName;

	/** The tasks stored with this finding, grouped by status */
	@JsonProperty
	private ListMap<ETaskStatus, SimpleTask> tasksByStatus;

	/** The number of tasks stored in {@link #tasksByStatus} */
	private transient int numberOfTasks = NOT_YET_COUNTED;


	/** The blacklist information of the finding, may be {@code null} */
	@JsonProperty
	private @Nullable UserResolvedFindingBlacklistInfo blacklistInfo;

	/** External properties concerning this finding */
	@JsonProperty
	private @Nullable ExternalProperties externalProperties;

	/**
	 * Tasks are not a constructor parameter, so the map starts empty; because the field is
	 * annotated and not final, Jackson can fill it from JSON after construction.
	 */
	@JsonCreator
	public ExtendedTrackedFinding(@JsonProperty String typeName, @JsonProperty String groupName,
								  @JsonProperty String categoryName,
								  @JsonProperty String message, @JsonProperty ElementLocation location,
								  @JsonProperty String id, @JsonProperty CommitDescriptor birth,
								  @JsonProperty CommitDescriptor death,
								  @JsonProperty @Nullable UserResolvedFindingBlacklistInfo blacklistInfo,
								  @JsonProperty @Nullable ExternalProperties externalProperties,
								  @JsonProperty CodeScopeName codeScopeName) {
		// Every value except the type name, blacklist info and external properties goes to the
		// base class.
		super(groupName, categoryName, message, location, id, birth, death, codeScopeName);
		this.typeName = typeName;
		this.blacklistInfo = blacklistInfo;
		this.externalProperties = externalProperties;
		tasksByStatus = new ListMap<>();
	}

	public ExtendedTrackedFinding(TrackedFinding finding, String typeName,
								  ListMap<ETaskStatus, SimpleTask> tasksByStatus,
								  @Nullable UserResolvedFindingBlacklistInfo blacklistInfo,
								  @Nullable ExternalProperties externalProperties) {
		// Copies the base finding's state, then attaches the extra data; the given task map is
		// stored as passed, not copied here.
		super(finding);
		this.typeName = typeName;
		this.tasksByStatus = tasksByStatus;
		this.blacklistInfo = blacklistInfo;
		this.externalProperties = externalProperties;
	}

	/** Returns the number of tasks stored for this finding */
	public int getNumberOfTasks() {
		// The count is cached on the first call, so tasks added to the map afterwards are not
		// reflected; for example, two statuses holding 2 and 1 tasks give 3.
		if (numberOfTasks == NOT_YET_COUNTED) {
			numberOfTasks = tasksByStatus.getValueCount();
		}
		return numberOfTasks;
	}

	public Optional<FindingBlacklistInfo> getBlacklistInfo() {
		// Empty when there is no blacklist info or when its inner info is null, because map turns
		// a null result into an empty Optional.
		return Optional.ofNullable(blacklistInfo).map(UserResolvedFindingBlacklistInfo::getInfo);
	}

	/**
	 * Returns the properties of this finding, enhanced by the blacklisting date, rationale and user if blacklist
	 * information is present.
	 */
	@JsonGetter("properties")
	@Schema(additionalProperties = Schema.AdditionalPropertiesValue.USE_ADDITIONAL_PROPERTIES_ANNOTATION, oneOf = {
			String.class, Number.class})
	@Override
	public Map<String, Object> getProperties() {
		// Both checks are needed, since resolved blacklist info may exist without inner info.
		if (blacklistInfo != null && blacklistInfo.getInfo() != null) {
			// Works on a copy, so the base class's map is left unchanged.
			HashMap<String, Object> enhancedProperties = new HashMap<>(super.getProperties());
			EFindingBlacklistType findingBlacklistType = blacklistInfo.getInfo().getType();
			// The property keys come from the blacklist type, so each type of blacklisting writes
			// its own keys.
			enhancedProperties.put(findingBlacklistType.getBlacklistDateFindingProperty(),
					blacklistInfo.getInfo().getTimestamp());
			enhancedProperties.put(findingBlacklistType.getBlacklistRationaleFindingProperty(),
					blacklistInfo.getInfo().getRationale());
			enhancedProperties.put(findingBlacklistType.getTolerationUserFindingProperty(),
					blacklistInfo.getInfo().getUser());
			// The full name is added only when the user could be resolved.
			if (blacklistInfo.getResolvedUser() != null) {
				enhancedProperties.put(findingBlacklistType.getTolerationUserFullNameFindingProperty(),
						blacklistInfo.getResolvedUser().displayName());
			}

			// The enhanced map is returned read-only.
			return CollectionUtils.asUnmodifiable(enhancedProperties);
		} else {
			return super.getProperties();
		}
	}

	/**
	 * Like {@link #getProperties()}, but without adding the properties for {@link #blacklistInfo}.
	 */
	public Map<String, Object> getPropertiesWithoutBlacklistProperties() {
		// Bypasses the override so callers get only the base properties.
		return super.getProperties();
	}

	/**
	 * The accessors are declared explicitly so they carry the JSON property annotation.
	 */
	public record SimpleTask(@JsonProperty Integer id, @JsonProperty String subject) {
		@JsonProperty
		@Override
		public Integer id() {
			return id;
		}

		@JsonProperty
		@Override
		public String subject() {
			return subject;
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing exact classes means an instance of a subclass never equals an instance of this
		// class.
		if (o == null || getClass() != o.getClass()) return false;
		if (!super.equals(o)) return false;
		ExtendedTrackedFinding that = (ExtendedTrackedFinding) o;
		// External properties and the cached task count take no part in equality.
		return Objects.equals(typeName, that.typeName) && Objects.equals(tasksByStatus,
				that.tasksByStatus) && Objects.equals(blacklistInfo, that.blacklistInfo);
	}

	/** Java serialization is not supported. */
	private void writeObject(ObjectOutputStream out) throws IOException {
		// Any attempt to write this object with Java serialization is rejected.
		SerializationUtils.unsupportedWriteObject(out);
	}

	/** Java deserialization is not supported. */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Any attempt to read this object with Java deserialization is rejected.
		SerializationUtils.unsupportedReadObject(in);
	}

	@Override
	public int hashCode() {
		// Hashes the same fields as equals, so equal instances get equal hash codes.
		return Objects.hash(super.hashCode(), typeName, tasksByStatus, blacklistInfo);
	}

}
