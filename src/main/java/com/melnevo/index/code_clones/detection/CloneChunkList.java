package com.melnevo.index.code_clones.detection;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Collection;

/** A list of {@link CloneChunk}s (e.g. of an element, or of a hash). */
public class CloneChunkList extends ArrayList<CloneChunk> {

	@Serial
	private static final long serialVersionUID = 1L;

	public CloneChunkList() {
		super();
	}

	public CloneChunkList(Collection<CloneChunk> chunks) {
		super(chunks);
	}
}
