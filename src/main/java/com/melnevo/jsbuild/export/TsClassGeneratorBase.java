/*
 * Base for TypeScript file generators. Each subclass implements generateFiles and writes its
 * output through addGeneratedJavaScript, which records every file, so TypescriptTypedefExporter
 * keeps those files and deletes the rest.
 */
package com.melnevo.jsbuild.export;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.atteo.classindex.IndexSubclasses;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Lets ClassIndex.getSubclasses find the subclasses, which need a public constructor taking the
 * File folder.
 */
@IndexSubclasses
public abstract class TsClassGeneratorBase {

    private final File typedefsFolder;

    private final List<File> writtenFiles = new ArrayList<>();

    protected TsClassGeneratorBase(File typedefsFolder) {
        this.typedefsFolder = typedefsFolder;
    }

    /**
     * @param classFileName    the file name (not class name, may differ on enums)
     * @param typescriptCode   the generated file
     */
    protected void addGeneratedJavaScript(String classFileName, String typescriptCode) throws IOException {
        String tsFileName = classFileName + ".ts";
        File file = new File(typedefsFolder, tsFileName);
        // Recorded so the cleanup pass does not delete this file.
        writtenFiles.add(file);
        FileSystemUtils.writeFileUTF8(file, typescriptCode);
    }

    public abstract void generateFiles() throws IOException;

    public List<File> getWrittenFiles() {
        return writtenFiles;
    }

}
