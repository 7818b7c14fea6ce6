package com.melnevo.index.issues.rtc.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

/**
 * Represents an item's auditable link. For Jazz, there are two possible representations: when the link points to
 * another item or when the link points to a URI. In the Jazz model, the item the link points to is a "reference".
 */
public class RtcAuditableLink {

	@JsonProperty
	private String name;

	@JsonProperty
	private RtcRef targetRef;

	@JsonProperty
	private RtcRef sourceRef;

	/** For deserialisation */
	public RtcAuditableLink() {
	}

	/**
	 * The source reference is null for URI links, which is why getSourceItemId must tolerate a
	 * missing source.
	 */
	private RtcAuditableLink(String name, RtcRef targetRef, @Nullable RtcRef sourceRef) {
		this.name = name;
		this.targetRef = targetRef;
		this.sourceRef = sourceRef;
	}

	/** Returns the name of the link. */
	public String getName() {
		return name;
	}

	/** @return either "ITEM_REFERENCE" or "URI_REFERENCE" depending on the link-type */
	public @Nullable String getTargetReferenceType() {
		// Null when the link was built or deserialised without a reference type; callers must not
		// assume one of the two literals.
		if (targetRef == null || targetRef.referenceType == null) {
			return null;
		}
		return targetRef.referenceType.literal;
	}

	/** Can only be used if the target reference is an item. Otherwise it returns null */
	public @Nullable String getTargetItemId() {
		// A URI link has no referenced item, so this yields null rather than failing for that link
		// kind.
		if (targetRef == null || targetRef.referencedItem == null) {
			return null;
		}
		return targetRef.referencedItem.itemId;
	}

	/** Can only be used if the source reference is an item. Otherwise it returns null */
	public @Nullable String getSourceItemId() {
		if (sourceRef == null || sourceRef.referencedItem == null) {
			return null;
		}
		return sourceRef.referencedItem.itemId;
	}

	/** Can only be used if the target is in fact a URI. Otherwise null will be returned. */
	public @Nullable String getTargetUri() {
		// Item links leave uri unset, so this returns null for them.
		if (targetRef == null || targetRef.uri == null) {
			return null;
		}
		return targetRef.uri;
	}

	@Override
	public String toString() {
		// Every getter used here is null-tolerant, so this never throws even on a partly
		// deserialised link.
		return "{Type: " + this.name + ", targetUri: " + this.getTargetUri() + ", sourceItem: "
				+ this.getSourceItemId() + ", targetItem: " + getTargetItemId() + "}";
	}

	/**
	 * Create a link to an URI.
	 *
	 * @param name
	 * 		The name of the link.
	 * @return a new RtcAuditableLink with correct references, referring to an URI.
	 */
	public static RtcAuditableLink createUriLink(String name, String targetUri) {
		RtcRef targetRef = new RtcRef();
		targetRef.uri = targetUri;
		RtcReferenceType referenceType = new RtcReferenceType();
		referenceType.literal = RtcReferenceType.URI_REFERENCE_TYPE;
		targetRef.referenceType = referenceType;

		return new RtcAuditableLink(name, targetRef, null);
	}

	/**
	 * Create a link from one item to another item.
	 *
	 * @param name
	 * 		The name of the link.
	 * @return a new RtcAuditableLink with correct references, referring to an item.
	 */
	public static RtcAuditableLink createItemLink(String name, String sourceItemId, String targetItemId) {
		// Only the target reference carries a reference type; the source reference holds just the
		// item id.
		RtcRef targetRef = new RtcRef();
		targetRef.referencedItem = new RtcItemRef(targetItemId);
		RtcReferenceType referenceType = new RtcReferenceType();
		referenceType.literal = RtcReferenceType.ITEM_REFERENCE_TYPE;
		targetRef.referenceType = referenceType;

		RtcRef sourceRef = new RtcRef();
		sourceRef.referencedItem = new RtcItemRef(sourceItemId);

		return new RtcAuditableLink(name, targetRef, sourceRef);
	}
}
