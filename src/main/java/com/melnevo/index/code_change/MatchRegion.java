package com.melnevo.index.code_change;

import java.util.Objects;

import org.jspecify.annotations.Nullable;

import com.melnevo.index.resource.TokenElementInfo;

/**
 * A region of a file (e.g. a method) that is matched with its counterpart in an older version of the file, to track
 * when it changed. The content is only available for regions created from a file; it is not stored.
 */
public abstract class MatchRegion extends ChangeRegion {

	private static final long serialVersionUID = 1L;

	/** The uniform path of the file. */
	private final String uniformPath;

	/** The original path of the file in the repository. */
	private final String originPath;

	/** The identifier of the region, unique within its file. */
	private final String id;

	/** The content of the region. */
	protected final transient MatchRegionContent content;

	/** The region in the older version that this region matches, if any. */
	private transient @Nullable MatchRegion match;

	/** Constructor. */
	protected MatchRegion(int rawStartOffset, int rawEndOffset, long lastChangeTimestamp, TokenElementInfo elementInfo,
			String originPath, String id, MatchRegionContent content) {
		super(rawStartOffset, rawEndOffset, lastChangeTimestamp);
		this.uniformPath = elementInfo.getUniformPath();
		this.originPath = originPath;
		this.id = id;
		this.content = content;
	}

	/** Returns the uniform path of the file. */
	public String getUniformPath() {
		return uniformPath;
	}

	/** Returns the original path of the file in the repository. */
	public String getOriginPath() {
		return originPath;
	}

	/** Returns the identifier of the region, unique within its file. */
	public String getId() {
		return id;
	}

	/** Returns the content of the region. */
	public MatchRegionContent getContent() {
		return content;
	}

	/** Returns the simple name of the region (e.g. of the method). */
	public abstract String getSimpleName();

	/** Returns the name of the entity containing the region. */
	public abstract String getParentName();

	/** Returns the matching region in the older version, or {@code null} if there is none. */
	@SuppressWarnings("unchecked")
	public <T extends MatchRegion> @Nullable T getMatch() {
		return (T) match;
	}

	/** Sets the matching region in the older version. */
	public void setMatch(@Nullable MatchRegion match) {
		this.match = match;
	}

	@Override
	protected boolean canEqual(Object other) {
		return other instanceof MatchRegion;
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && other instanceof MatchRegion region && region.canEqual(this)
				&& id.equals(region.id) && uniformPath.equals(region.uniformPath);
	}

	@Override
	public int hashCode() {
		return Objects.hash(super.hashCode(), id, uniformPath);
	}
}
