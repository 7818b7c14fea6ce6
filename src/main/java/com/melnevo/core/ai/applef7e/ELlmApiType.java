package com.melnevo.core.ai.applef7e;

/** SKELETON core2 */
public enum ELlmApiType {
}
