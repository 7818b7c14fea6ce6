package com.melnevo.core.ai;

/** SKELETON core2 */
public class EmbeddingModelParameters {
}
