/*
 * Writes a fixed JSON default configuration for the Horusec scanner to a given path, but only when
 * nothing exists there yet. The single static method checks for an existing entry first and, if it
 * finds one, logs a warning and returns, so a file a user may have edited is kept as it is.
 * Otherwise it creates the file from the constant text, encoded as UTF-8. The class holds no
 * mutable state, and callers only have to pass a non-null path whose parent directory already
 * exists.
 */
package com.melnevo.index.findings.horusec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.filesystem.CanonicalFile;

/**
 * Helper class for writing the default config file to disk. The config file is given to Horusec to configure the
 * security scanning process.<br>
 * <b>IMPORTANT NOTICE:</b> An existing config file <b>SHALL NOT BE OVERWRITTEN</b> since it <b>MAY CONTAIN USER
 * EDIT</b>. Users should be required to edit or regenerate the config file manually.
 */
class HorusecConfigFile {

	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Fixed text written as the whole file, ending with a newline from the text block. It turns
	 * Docker off, turns informational severity on, shows only the "Vulnerability" type and sets a
	 * 300 second request timeout. Among the tools listed, HorusecEngine is the only one with
	 * istoignore false, so it is the only tool left enabled.
	 */
	private static final String DEFAULT_CONFIG_CONTENT = """
			{
			  "horusecCliCertInsecureSkipVerify": false,
			  "horusecCliCertPath": "",
			  "horusecCliContainerBindProjectPath": "",
			  "horusecCliCustomImages": {
			    "c": "",
			    "csharp": "",
			    "elixir": "",
			    "generic": "",
			    "go": "",
			    "hcl": "",
			    "javascript": "",
			    "leaks": "",
			    "php": "",
			    "python": "",
			    "ruby": "",
			    "shell": ""
			  },
			  "horusecCliCustomRulesPath": "",
			  "horusecCliDisableDocker": true,
			  "horusecCliEnableCommitAuthor": false,
			  "horusecCliEnableGitHistoryAnalysis": false,
			  "horusecCliEnableInformationSeverity": true,
			  "horusecCliEnableOwaspDependencyCheck": false,
			  "horusecCliEnableShellcheck": false,
			  "horusecCliFalsePositiveHashes": null,
			  "horusecCliFilesOrPathsToIgnore": null,
			  "horusecCliHeaders": {},
			  "horusecCliHorusecApiUri": "http://127.0.0.1:8000",
			  "horusecCliMonitorRetryInSeconds": 15,
			  "horusecCliPrintOutputType": "",
			  "horusecCliReturnErrorIfFoundVulnerability": false,
			  "horusecCliRiskAcceptHashes": null,
			  "horusecCliSeveritiesToIgnore": null,
			  "horusecCliShowVulnerabilitiesTypes": [
			    "Vulnerability"
			  ],
			  "horusecCliTimeoutInSecondsRequest": 300,
			  "horusecCliToolsConfig": {
			    "Bandit": {
			      "istoignore": true
			    },
			    "Brakeman": {
			      "istoignore": true
			    },
			    "BundlerAudit": {
			      "istoignore": true
			    },
			    "Checkov": {
			      "istoignore": true
			    },
			    "DotnetCli": {
			      "istoignore": true
			    },
			    "Flawfinder": {
			      "istoignore": true
			    },
			    "GitLeaks": {
			      "istoignore": true
			    },
			    "GoSec": {
			      "istoignore": true
			    },
			    "HorusecEngine": {
			      "istoignore": false
			    },
			    "MixAudit": {
			      "istoignore": true
			    },
			    "Nancy": {
			      "istoignore": true
			    },
			    "NpmAudit": {
			      "istoignore": true
			    },
			    "OwaspDependencyCheck": {
			      "istoignore": true
			    },
			    "PhpCS": {
			      "istoignore": true
			    },
			    "Safety": {
			      "istoignore": true
			    },
			    "SecurityCodeScan": {
			      "istoignore": true
			    },
			    "Semgrep": {
			      "istoignore": true
			    },
			    "ShellCheck": {
			      "istoignore": true
			    },
			    "Sobelow": {
			      "istoignore": true
			    },
			    "TfSec": {
			      "istoignore": true
			    },
			    "Trivy": {
			      "istoignore": true
			    },
			    "YarnAudit": {
			      "istoignore": true
			    }
			  },
			  "horusecCliWorkDir": {
			    "c": [],
			    "csharp": [],
			    "dart": [],
			    "elixir": [],
			    "generic": [],
			    "go": [],
			    "hcl": [],
			    "java": [],
			    "javaScript": [],
			    "kotlin": [],
			    "leaks": [],
			    "nginx": [],
			    "php": [],
			    "python": [],
			    "ruby": [],
			    "shell": [],
			    "yaml": []
			  }
			}
			""";

	/**
	 * Writes the default Horusec config file to the given path. If a file at the path already exists, it is left
	 * untouched and a warning is logged.
	 */
	public static void writeDefaultConfig(@NonNull CanonicalFile configFilePath) throws IOException {
		// Rejects a null path before any file system access happens.
		CCSMAssert.isNotNull(configFilePath, "Path to config file must not be null");

		// Any existing entry at the path, a file or a directory, ends the method without writing,
		// so repeated preparation of the same working directory keeps the first file.
		if (Files.exists(configFilePath.toPath())) {
			// A warning rather than an error, because an existing config is an expected case and
			// the caller goes on with that file.
			LOGGER.warn("Horusec default config file already exists: {}", configFilePath);
			return;
		}

		LOGGER.debug("Creating Horusec default config file: {}", configFilePath);

		// CREATE_NEW makes the write fail with an IOException if a file appears after the
		// existence check, so even then nothing is overwritten. A missing parent directory also
		// fails here, which is why the runner creates the working directory before calling this
		// method.
		Files.writeString(configFilePath.toPath(), DEFAULT_CONFIG_CONTENT, StandardCharsets.UTF_8,
				StandardOpenOption.CREATE_NEW);
	}

}
