package org.solmerio.lib.commons.diff;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Compares given line regions of two texts line by line, e.g. the two instances of a clone. The regions
 * are described as "leftStart-leftEnd:rightStart-rightEnd" with 1-based, inclusive lines. The result is in
 * the coordinates of the whole texts.
 */
public class RegionDiffer extends LineBasedDiffer {

	/** Pattern of the region description. */
	private static final Pattern REGION_DESCRIPTION = Pattern.compile("(\\d+)-(\\d+):(\\d+)-(\\d+)");

	/** First and last line of the left and right region. */
	private final int[] lines = new int[4];

	/** Constructor. */
	public RegionDiffer(String regionDescription) {
		super(false);
		Matcher matcher = REGION_DESCRIPTION.matcher(regionDescription.strip());
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid region description: " + regionDescription);
		}
		for (int i = 0; i < 4; i++) {
			lines[i] = Integer.parseInt(matcher.group(i + 1));
		}
	}

	/** Returns the chunks of the lines in the region of the side. */
	@Override
	protected List<TextChunk> getChunks(@Nullable String text, boolean isLeft) {
		String elementText = getElementText(text);
		if (isLeft) {
			return getLineChunks(elementText, lines[0], lines[1]);
		}
		return getLineChunks(elementText, lines[2], lines[3]);
	}

	/** {@inheritDoc} */
	@Override
	protected String getDiffName() {
		return "region-based";
	}
}
