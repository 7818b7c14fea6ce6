package org.solmerio.lib.simulink.model;

import java.util.Objects;

/**
 * The library block a reference block links to, given as slash-separated block path whose first part is the name
 * of the library model.
 */
public class ReferencedBlockInfo {

	/** Prefix Simulink uses for links into the model that contains the link. */
	private static final String BDROOT_PREFIX = "$bdroot/";

	/** The resolved path of the referenced block. */
	private final String blockName;

	/**
	 * Constructor.
	 *
	 * @param sourceBlock
	 *            the path as stored in the model; a leading {@code $bdroot} is replaced with the given model name.
	 */
	public ReferencedBlockInfo(String sourceBlock, String modelName) {
		if (sourceBlock.startsWith(BDROOT_PREFIX)) {
			sourceBlock = modelName + "/" + sourceBlock.substring(BDROOT_PREFIX.length());
		}
		this.blockName = sourceBlock;
	}

	/** Returns the path of the referenced block, starting with the library name. */
	public String getBlockName() {
		return blockName;
	}

	/** Returns the name of the library model containing the referenced block. */
	public String getLibraryName() {
		int index = blockName.indexOf('/');
		if (index < 0) {
			return blockName;
		}
		return blockName.substring(0, index);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ReferencedBlockInfo info && info.blockName.equals(blockName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(blockName);
	}

	@Override
	public String toString() {
		return blockName;
	}
}
