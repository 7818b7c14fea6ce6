/*
 * Regenerates the typedefs folder. It snapshots the existing files, runs every indexed
 * TsClassGeneratorBase subclass, then deletes the snapshot files that no generator wrote. Any
 * generator failure throws before the deletion step, so then nothing is removed.
 */
package com.melnevo.jsbuild.export;

import com.melnevo.jsbuild.JsBuildException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.atteo.classindex.ClassIndex;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

public class TypescriptTypedefExporter {

	public static void main(String[] args) {
		generateTsDataClasses(new File(args[0]));
	}

	public static void generateTsDataClasses(File typedefsFolder) throws JsBuildException {
		typedefsFolder.mkdirs();

		// Listed before generation so that the list holds only the files from previous runs.
		List<File> filesToDelete = FileSystemUtils.listFilesRecursively(typedefsFolder);
		List<File> updatedFiles = new ArrayList<>();

		for (Class<? extends TsClassGeneratorBase> subclass : ClassIndex.getSubclasses(TsClassGeneratorBase.class)) {
			try {
				// Reflection failures, including exceptions thrown inside the constructor, are
				// wrapped as JsBuildException.
				Constructor<? extends TsClassGeneratorBase> constructor = subclass.getConstructor(File.class);
				TsClassGeneratorBase generator = constructor.newInstance(typedefsFolder);
				generator.generateFiles();
				updatedFiles.addAll(generator.getWrittenFiles());
			} catch (NoSuchMethodException | InstantiationException | IllegalAccessException |
					 InvocationTargetException e) {
				throw new JsBuildException(subclass.getName() + " no public constructor found that takes a File.", e);
			} catch (IOException e) {
				throw new JsBuildException(e.getMessage(), e);
			}
		}

		// removeAll compares with File.equals on abstract paths, so a file survives only when its
		// written path matches the listed one.
		filesToDelete.removeAll(updatedFiles);

		for (File file : filesToDelete) {
			file.delete();
		}
	}

}
