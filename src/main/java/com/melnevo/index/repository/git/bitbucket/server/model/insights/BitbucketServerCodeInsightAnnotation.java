/*
 * Jackson shape of one code insight annotation: path, line, message, severity, link, an optional
 * type and an external identifier.
 */
package com.melnevo.index.repository.git.bitbucket.server.model.insights;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jspecify.annotations.Nullable;

public record BitbucketServerCodeInsightAnnotation(@JsonProperty String path, @JsonProperty int line,
												   @JsonProperty String message,
												   @JsonProperty String severity, @JsonProperty String link,
												   @JsonProperty @Nullable String type,
												   @JsonProperty("externaldId") String externalId) {

}
