/*
 * Base for generators that write generated Closure JavaScript into one typedefs folder: subclasses
 * produce content in generateFiles and save each file through addGeneratedJavaScript, which
 * appends ".js" to the given name.
 */
package com.melnevo.jsbuild.export;

import java.io.File;
import java.io.IOException;

import org.atteo.classindex.IndexSubclasses;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Exports Java classes to Javascript data classes.
 */
@IndexSubclasses
public abstract class JsClassGeneratorBase {

	private final File typedefsFolder;

	protected JsClassGeneratorBase(File typedefsFolder) {
		this.typedefsFolder = typedefsFolder;
	}

	protected void addGeneratedJavaScript(String classFileName, String closureJS) throws IOException {
		String jsFileName = classFileName + ".js";
		FileSystemUtils.writeFileUTF8(new File(this.typedefsFolder, jsFileName), closureJS);
	}

	public abstract void generateFiles() throws IOException;

}
