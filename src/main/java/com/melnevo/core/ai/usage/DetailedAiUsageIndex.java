package com.melnevo.core.ai.usage;

/** SKELETON core2 */
public class DetailedAiUsageIndex {
}
