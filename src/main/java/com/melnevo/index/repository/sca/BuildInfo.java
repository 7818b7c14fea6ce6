package com.melnevo.index.repository.sca;

import java.io.Serializable;

import org.solmerio.lib.commons.test.IndexValueClass;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.repository.sca.jfrog.JFrogClasses.XrayBuildInfo;

/**
 * A build known to a composition analysis tool.
 *
 * @param name             the name of the build
 * @param buildRepository  the repository the build is stored in
 * @param latestVersion    the newest version of the build
 * @param latestBuildTime  when the newest version was built
 * @param numberOfVersions the number of versions of the build
 * @param updatedAt        when the build was last updated in the tool; a change means the build must be read again
 * @param url              the URL of the tool
 * @param projectKey       the key of the project of the tool the build belongs to
 */
@IndexValueClass(containedInBackup = true)
public record BuildInfo(@JsonProperty("name") String name, @JsonProperty("buildRepository") String buildRepository,
		@JsonProperty("latestVersion") String latestVersion, @JsonProperty("latestBuildTime") String latestBuildTime,
		@JsonProperty("numberOfVersions") int numberOfVersions, @JsonProperty("updatedAt") String updatedAt,
		@JsonProperty("url") String url, @JsonProperty("projectKey") String projectKey) implements Serializable {

	/** Creates the build info of a build listed by JFrog Xray at the given URL in the given project. */
	public static BuildInfo forJfrogBuild(XrayBuildInfo build, String jfrogUrl, String projectKey) {
		return new BuildInfo(build.name(), build.buildRepository(), build.latestVersion(), build.latestBuildTime(),
				build.numberOfVersions(), build.updatedAt(), jfrogUrl, projectKey);
	}
}
