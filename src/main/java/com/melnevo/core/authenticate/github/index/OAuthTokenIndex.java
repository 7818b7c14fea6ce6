package com.melnevo.core.authenticate.github.index;

/** SKELETON core2 */
public class OAuthTokenIndex {
}
