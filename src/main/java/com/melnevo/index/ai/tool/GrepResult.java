package com.melnevo.index.ai.tool;

import java.util.List;

/**
 * The results of the grep tool.
 *
 * @param hits      the results, at most as many as requested
 * @param truncated whether there were more results than requested
 */
public record GrepResult(List<GrepHit> hits, boolean truncated) {
}
