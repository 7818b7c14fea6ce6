package com.melnevo.core.authenticate.apple;

/** SKELETON core2 */
public class AppleIdmsAppIdentification {
}
