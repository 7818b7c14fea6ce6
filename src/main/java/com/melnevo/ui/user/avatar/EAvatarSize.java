package com.melnevo.ui.user.avatar;

import java.util.Arrays;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.js_export.ExportToTypeScript;

/**
 * Different sizes an avatar is saved in.
 */
@ExportToTypeScript
public enum EAvatarSize {

	/** Original size of image. */
	ORIGINAL(-1),

	/** Tiny thumbnail size. */
	TINY(50),

	/** Small thumbnail size. */
	SMALL(100),

	/** Medium thumbnail size. */
	MEDIUM(200),

	/** Large thumbnail size. */
	LARGE(300);

	/** Size of image or thumbnail in pixels. */
	private final int size;

	/** The size of the last listed size, which is the largest one. */
	public static final int MAX_SIZE = CollectionUtils.getLast(Arrays.asList(values())).getSize();

	/** Ctor */
	private EAvatarSize(int size) {
		// A negative size marks a non-thumbnail entry; ORIGINAL uses -1 and is therefore skipped
		// when thumbnails are generated.
		this.size = size;
	}

	/** Returns size. */
	public int getSize() {
		return size;
	}

	/** Returns whether the size is a thumbnail size. */
	public boolean isThumbnail() {
		// Only positive sizes produce thumbnails, so any new non-thumbnail entry must use a size
		// of zero or less.
		return size > 0;
	}
}
