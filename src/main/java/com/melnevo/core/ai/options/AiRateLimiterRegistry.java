package com.melnevo.core.ai.options;

/** SKELETON core2 */
public class AiRateLimiterRegistry {
}
