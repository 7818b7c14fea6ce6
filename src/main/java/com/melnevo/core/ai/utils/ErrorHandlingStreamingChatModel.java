package com.melnevo.core.ai.utils;

/** SKELETON core2 */
public class ErrorHandlingStreamingChatModel {
}
