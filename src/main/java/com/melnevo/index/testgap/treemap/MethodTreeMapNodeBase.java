package com.melnevo.index.testgap.treemap;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import org.solmerio.lib.commons.region.LineBasedRegion;
import org.solmerio.lib.commons.region.OffsetBasedRegion;
import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.test.IndexValueClass;

import tools.jackson.databind.annotation.JsonDeserialize;

/**
 * {@link TreeMapNodeBase} that includes information about the methods of the
 * translation unit, such as the region and the name of the method.
 */
@JsonDeserialize
@IndexValueClass(containedInBackup = true)
public abstract class MethodTreeMapNodeBase extends TreeMapNodeBase<Void> {

	/** Serialization version UID. */
	private static final long serialVersionUID = 1;

	protected static final String METHOD_NAME_PROPERTY = "methodName";
	/** Dummy region if no region is available */
	protected static final OffsetBasedRegion DUMMY_REGION = new OffsetBasedRegion(0, 0);

	/** Dummy line region if no region is available */
	protected static final LineBasedRegion DUMMY_LINE_REGION = new LineBasedRegion(1, 1);

	/** Offset based region of the method, unwrapped into the JSON of this node. */
	@JsonUnwrapped
	protected final OffsetBasedRegion region;

	/** {@link JsonProperty} for {@link LineBasedRegion} */
	@JsonProperty
	protected final LineBasedRegion lineBasedRegion;

	/** {@link JsonProperty} for {@link #methodName} */
	@JsonProperty
	protected final String methodName;

	/**
	 * Constructor
	 */
	protected MethodTreeMapNodeBase(String uniformPath) {
		this(uniformPath, DUMMY_REGION, DUMMY_LINE_REGION, "");
	}

	protected MethodTreeMapNodeBase(String uniformPath, OffsetBasedRegion region, LineBasedRegion lineBasedRegion,
			String methodName) {
		super(uniformPath);
		this.region = region;
		this.lineBasedRegion = lineBasedRegion;
		this.methodName = methodName;
	}

	/** {@inheritDoc} */
	@Override
	public String getText() {
		// For a method at offsets 10-50 named foo the text is the base text plus ":10-50", a line
		// break and "foo".
		return super.getText() + ":" + region.getStart() + "-" + region.getEnd() + StringUtils.LINE_SEPARATOR
				+ methodName;
	}

	/** Returns region of the method */
	public OffsetBasedRegion getRegion() {
		return region;
	}

	/** Returns line based region of the method */
	public LineBasedRegion getLineBasedRegion() {
		return lineBasedRegion;
	}

	/** Returns the method name of the method represented by this node. */
	public String getMethodName() {
		return methodName;
	}

	/** {@inheritDoc} */
	@Override
	protected String getElementName() {
		// Path nodes carry an empty method name and fall back to the element name of the base
		// class.
		if (StringUtils.isEmpty(methodName)) {
			return super.getElementName();
		}

		return methodName;
	}
}
