package com.melnevo.core.authenticate;

/** SKELETON core2 */
public class JwtUtils {
}
