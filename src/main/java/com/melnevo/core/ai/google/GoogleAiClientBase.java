package com.melnevo.core.ai.google;

/** SKELETON core2 */
public abstract class GoogleAiClientBase<T> {
}
