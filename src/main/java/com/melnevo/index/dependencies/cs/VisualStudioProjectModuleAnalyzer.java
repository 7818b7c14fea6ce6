package com.melnevo.index.dependencies.cs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.dependencies.IProjectModuleAnalyzer;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.lib.commons.string.StringUtils;

import com.melnevo.index.dependencies.ProjectModule;

/**
 * Recognizes Visual Studio projects (.csproj files) as project modules, with the projects they reference by
 * {@code <ProjectReference Include="..."/>}.
 */
public class VisualStudioProjectModuleAnalyzer implements IProjectModuleAnalyzer {

	/** The extension of the project files. */
	private static final String PROJECT_FILE_EXTENSION = ".csproj";

	/** Matches a project reference; group 1 is the relative path of the referenced project file. */
	private static final Pattern PROJECT_REFERENCE_PATTERN = Pattern
			.compile("<ProjectReference\\s+Include\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);

	/** Matches the assembly name of the project; group 1 is the name. */
	private static final Pattern ASSEMBLY_NAME_PATTERN = Pattern.compile("<AssemblyName>\\s*([^<]+?)\\s*</AssemblyName>",
			Pattern.CASE_INSENSITIVE);

	@Override
	public List<String> filterKeys(Collection<String> keys) {
		return keys.stream().filter(key -> key.toLowerCase(Locale.ROOT).endsWith(PROJECT_FILE_EXTENSION)).toList();
	}

	@Override
	public Optional<ProjectModule> extractModule(BasicTokenElementInfo token) {
		String uniformPath = token.getUniformPath();
		String text = token.getText();
		String name = StringUtils.removeLastPart(UniformPathUtils.getElementName(uniformPath), '.');
		Matcher assemblyName = ASSEMBLY_NAME_PATTERN.matcher(text);
		if (assemblyName.find()) {
			name = assemblyName.group(1);
		}
		List<String> referencedModules = new ArrayList<>();
		Matcher reference = PROJECT_REFERENCE_PATTERN.matcher(text);
		while (reference.find()) {
			referencedModules.add(UniformPathUtils.resolveRelativePath(uniformPath, reference.group(1)));
		}
		return Optional.of(new ProjectModule(uniformPath, name, referencedModules));
	}
}
