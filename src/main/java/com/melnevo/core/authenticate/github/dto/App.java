package com.melnevo.core.authenticate.github.dto;

/** SKELETON core2 */
public class App {
}
