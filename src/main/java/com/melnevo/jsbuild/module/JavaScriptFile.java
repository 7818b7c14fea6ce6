package com.melnevo.jsbuild.module;

import java.util.Objects;

/**
 * A JavaScript (or Closure template) file that a {@link JavaScriptModuleBase} contributes to the compilation. Files
 * are ordered by name, so that compilations see them in a stable order.
 */
public final class JavaScriptFile implements Comparable<JavaScriptFile> {

	private final EJavaScriptFileType type;

	private final String name;

	private final String content;

	/** Creates a file of the given type, name (path relative to the UI root) and content. */
	public JavaScriptFile(EJavaScriptFileType type, String name, String content) {
		this.type = type;
		this.name = name;
		this.content = content;
	}

	/** Returns the type of the file. */
	public EJavaScriptFileType getType() {
		return type;
	}

	/** Returns the name of the file, which identifies it in the compilation and its error reports. */
	public String getName() {
		return name;
	}

	/** Returns the content of the file. */
	public String getContent() {
		return content;
	}

	@Override
	public int compareTo(JavaScriptFile other) {
		return name.compareTo(other.name);
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof JavaScriptFile file && type == file.type && name.equals(file.name)
				&& content.equals(file.content);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, name, content);
	}

	@Override
	public String toString() {
		return name + " (" + type + ")";
	}
}
