package com.melnevo.index.issues.radar.client;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The object structure in JSON looks like this:
 * <code>
 * keyword: {
 * name: "f_"
 * }
 * </code>
 */
record KeywordQuery(@JsonProperty String name) {
}
