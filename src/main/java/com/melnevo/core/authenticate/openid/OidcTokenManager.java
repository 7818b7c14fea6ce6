package com.melnevo.core.authenticate.openid;

/** SKELETON core2 */
public class OidcTokenManager {
}
