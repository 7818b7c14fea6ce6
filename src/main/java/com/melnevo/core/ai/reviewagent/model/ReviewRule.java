package com.melnevo.core.ai.reviewagent.model;

/** SKELETON core2 */
public class ReviewRule {
}
