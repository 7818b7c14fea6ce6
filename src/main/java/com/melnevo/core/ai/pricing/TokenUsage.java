package com.melnevo.core.ai.pricing;

/** SKELETON core2 */
public class TokenUsage {
}
