package eu.galriro.check.framework.core.registry;

import com.google.common.base.Preconditions;

import eu.galriro.check.framework.core.ECheckTarget;
import eu.galriro.check.framework.core.EFindingEnablement;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.system.SystemProperties;
import org.jspecify.annotations.Nullable;

/**
 * This class represent a single row in the default check mapping file.
 * <table>
 *   <tr>
 *     <th>Field/Column</th>
 *     <th>Description</th>
 *   </tr>
 *   <tr>
 *     <td>{@link #checkId}</td>
 *     <td>
 *       The Check ID is the ID used internally in the check plugins.
 *       It is only unique per check tool, i.e., the name has to be extended with the name of the check tool
 *       (e.g. "HTML-MODEL") to get a globally unique ID (e.g. "HTML-MODEL_CheckId").
 *     </td>
 *   </tr>
 *   <tr>
 *     <td>{@link #readableCheckName}</td>
 *     <td>
 *       Human readable name for the check.
 *       Guaranteed to be unique together with the check tool (e.g. "Check Tool Name" and "ReadableRuleName").
 *     </td>
 *   </tr>
 *   <tr>
 *     <td>{@link #category}</td>
 *     <td>Check category, e.g. bugs.</td>
 *   </tr>
 *   <tr>
 *     <td>{@link #group}</td>
 *     <td>Check group.</td>
 *   </tr>
 *   <tr>
 *     <td>{@link #defaultEnablement}</td>
 *     <td>Indicates whether the check is enabled or not within Melnevo analyses.</td>
 *   </tr>
 *   <tr>
 *     <td>{@link #comments}</td>
 *     <td>Additional comment describing special cases of the check. This will be added to the finding description.</td>
 *   </tr>
 *   <tr>
 *     <td>{@link #upstreamURL}</td>
 *     <td>Link to the upstream description of the check.</td>
 *   </tr>
 *   <tr>
 *     <td>{@link #autoAllowed}</td>
 *     <td>Indicates whether the check can be enabled automatically.</td>
 *   </tr>
 *   <tr>
 *     <td>{@link #checkTargets}</td>
 *     <td>Set of check targets the check applies to.</td>
 *   </tr>
 * </table>
 */
public class CheckMapping {

	/** Header specifying the TSV-format of the Check TSV file */
	public static final String TSV_FILE_HEADER_EXPANDED =
			"ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL\tTarget";

	/** Header specifying the TSV-format of the Check TSV file */
	public static final String TSV_FILE_HEADER_WITH_COMMENTS =
			"ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement\tComments\tUpstream URL";

	/** <p>Header specifying the TSV-format of the Check TSV file</p> */
	public static final String TSV_FILE_HEADER = "ID in Tool\tReadable Name\tCategory\tGroup\tDefault Enablement";

	/**
	 * The check id is the id used internally in the check plugin. It's only unique per check tool, hence, the name has
	 * to be extended with the name of the check tool to get a globally unique id.
	 */
	public final String checkId;

	/** Human readable name for the check. Guaranteed to be unique together with the check tool (see {@link #checkId}) */
	private final String readableCheckName;

	/** The category. */
	public final String category;

	/** The group. */
	public final String group;

	/**
	 * Specifies whether the check is skipped (null)
	 */
	public final @Nullable EFindingEnablement defaultEnablement;

	/** Additional comment describing special cases of the check. This will be added to the finding description. */
	public final @Nullable String comments;

	/** Link to the upstream documentation of the check. */
	public final @Nullable String upstreamURL;

	/** Whether the check can be enabled as allowed finding automatically or not. */
	public final boolean autoAllowed;

	/**
	 * Set of check targets. This is used to automatically skip mappings of checks that we know can only run on a subset
	 * of file types.
	 */
	public final Set<ECheckTarget> checkTargets;

	/**
	 * Name of the system property or feature that toggles this check on and off.
	 */
	public final @Nullable String toggleId;

	/**
	 * Creates an instance with empty comment and upstream url, not automatically allowed, all check targets and no
	 * toggle.
	 */
	public CheckMapping(String checkId, String readableCheckName, String category, String group,
						@Nullable EFindingEnablement rawDefaultEnablement) {
		// The comment and upstream URL are stored as empty strings here, not as null.
		this(checkId, readableCheckName, category, group, rawDefaultEnablement, "", "", false, EnumSet.allOf(
				ECheckTarget.class), null);
	}

	/**
	 * Creates an instance with all check targets and no toggle
	 */
	public CheckMapping(String checkId, String readableCheckName, String category, String group,
						@Nullable EFindingEnablement rawDefaultEnablement, @Nullable String comments,
						@Nullable String upstreamURL, boolean autoAllowed) {
		this(checkId, readableCheckName, category, group, rawDefaultEnablement, comments, upstreamURL, autoAllowed,
				EnumSet.allOf(ECheckTarget.class), null);
	}

	/**
	 * Creates an instance.
	 *
	 * @param toggleId Name of the system property or feature toggle that toggles this check on and off.
	 */
	public CheckMapping(String checkId, String readableCheckName, String category, String group,
						@Nullable EFindingEnablement rawDefaultEnablement, @Nullable String comments,
						@Nullable String upstreamURL, boolean autoAllowed, Set<ECheckTarget> checkTargets,
						@Nullable String toggleId) {
		// All four identifying fields must be non-empty. checkId, readableCheckName, category and
		// group are therefore never empty when built through this constructor.
		Preconditions.checkArgument(!StringUtils.isEmpty(checkId));
		Preconditions.checkArgument(!StringUtils.isEmpty(readableCheckName));
		Preconditions.checkArgument(!StringUtils.isEmpty(category));
		Preconditions.checkArgument(!StringUtils.isEmpty(group));

		this.checkId = checkId;
		this.readableCheckName = readableCheckName;
		this.category = category;
		this.group = group;
		this.defaultEnablement = rawDefaultEnablement;
		this.comments = comments;
		this.upstreamURL = upstreamURL;
		this.autoAllowed = autoAllowed;
		this.checkTargets = checkTargets;
		this.toggleId = toggleId;
	}


	/**
	 * Creates an instance based on another check implementation and disables automatic allowing.
	 */
	public CheckMapping(CheckMapping other, String readableCheckName, String category, String group,
						@Nullable EFindingEnablement rawDefaultEnablement) {
		// This copy constructor skips the non-empty checks applied by the main constructor. The
		// new name, category and group are stored as passed.
		this.checkId = other.checkId;
		this.readableCheckName = readableCheckName;
		this.category = category;
		this.group = group;
		this.defaultEnablement = rawDefaultEnablement;
		this.comments = other.comments;
		this.upstreamURL = other.upstreamURL;
		// Automatic allowing is always reset here, even if the source mapping allowed it.
		this.autoAllowed = false;
		this.checkTargets = other.checkTargets;
		this.toggleId = other.toggleId;
	}

	/**
	 * Returns the readableCheckName.
	 */
	public String getReadableCheckName() {
		return readableCheckName;
	}

	/**
	 * Returns true if the check should not participate in the analysis at all.
	 */
	public boolean isIgnored() {
		// This is based on the raw value, so a mapping switched off only by its toggle still
		// counts as not ignored.
		return defaultEnablement == null;
	}


	/**
	 * Returns the effective default enablement. This will be null if the related
	 * {@link org.solmerio.engine.core.configuration.EFeatureToggle} or system property is not enabled.
	 */
	public @Nullable EFindingEnablement getEffectiveDefaultEnablement() {
		if (toggleId == null) {
			return defaultEnablement;
		}

		// A known feature toggle decides first. Otherwise the system property of the same name
		// counts as enabled only when it parses as "true", case-insensitively. An unset property
		// therefore means disabled.
		boolean toggleEnabled =
				EFeatureToggle.findById(toggleId).map(EFeatureToggle::isEnabled).orElseGet(
					() -> Boolean.parseBoolean(SystemProperties.get(toggleId)));
		// A disabled toggle yields null, the same value that isIgnored treats as skipped.
		return toggleEnabled ? defaultEnablement : null;
	}

	/**
	 * Creates a copy with the given readableCheckName.
	 *
	 * @throws IllegalArgumentException If the new name is null or empty.
	 */
	public CheckMapping withReadableCheckName(String newReadableCheckName) {
		Preconditions.checkArgument(!StringUtils.isEmpty(newReadableCheckName));

		// This goes through the main constructor, so the other fields are validated again.
		return new CheckMapping(checkId, newReadableCheckName, category, group, defaultEnablement, comments,
				upstreamURL, autoAllowed, checkTargets, toggleId);
	}

	/**
	 * Creates a copy with the given upstreamURL.
	 */
	public CheckMapping withUpstreamURL(@Nullable String newUpstreamURL) {
		return new CheckMapping(checkId, readableCheckName, category, group, defaultEnablement, comments,
				newUpstreamURL, autoAllowed, checkTargets, toggleId);
	}

	@Override
	public String toString() {
		return "CheckMapping{" +
				"checkId='" + checkId + '\'' +
				", readableCheckName='" + readableCheckName + '\'' +
				", category='" + category + '\'' +
				", group='" + group + '\'' +
				", defaultEnablement=" + defaultEnablement +
				", comments='" + comments + '\'' +
				", checkTargets=" + checkTargets +
				", upstreamURL='" + upstreamURL + '\'' +
				", autoAllowed=" + autoAllowed +
				", toggleId='" + toggleId + '\'' +
				'}';
	}
}
