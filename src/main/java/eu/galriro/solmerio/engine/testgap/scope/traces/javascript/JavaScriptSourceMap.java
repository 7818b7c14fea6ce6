package eu.galriro.solmerio.engine.testgap.scope.traces.javascript;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A source map (version 3) of a generated JavaScript file, as read from its JSON form, with its mappings decoded
 * (see {@link JavaScriptSourceMapUtils#decodeSourceMap(String)}).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JavaScriptSourceMap implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("version")
	private int version = 3;

	@JsonProperty("file")
	private String file;

	@JsonProperty("sourceRoot")
	private String sourceRoot;

	@JsonProperty("sources")
	private List<String> sources = new ArrayList<>();

	@JsonProperty("names")
	private List<String> names = new ArrayList<>();

	@JsonProperty("mappings")
	private String mappings = "";

	@JsonIgnore
	private List<List<Base64DecodedSegment>> decodedMapping = new ArrayList<>();

	/** Returns the version of the format. */
	public int getVersion() {
		return version;
	}

	/** Sets the version of the format. */
	public void setVersion(int version) {
		this.version = version;
	}

	/** Returns the name of the generated file. */
	public String getFile() {
		return file;
	}

	/** Sets the name of the generated file. */
	public void setFile(String file) {
		this.file = file;
	}

	/** Returns the root the sources are relative to. */
	public String getSourceRoot() {
		return sourceRoot;
	}

	/** Sets the root the sources are relative to. */
	public void setSourceRoot(String sourceRoot) {
		this.sourceRoot = sourceRoot;
	}

	/** Returns the original files. */
	public List<String> getSources() {
		return sources;
	}

	/** Sets the original files. */
	public void setSources(List<String> sources) {
		this.sources = sources;
	}

	/** Returns the symbol names the mappings refer to. */
	public List<String> getNames() {
		return names;
	}

	/** Sets the symbol names the mappings refer to. */
	public void setNames(List<String> names) {
		this.names = names;
	}

	/** Returns the encoded mappings. */
	public String getMappings() {
		return mappings;
	}

	/** Sets the encoded mappings. */
	public void setMappings(String mappings) {
		this.mappings = mappings;
	}

	/** Returns the decoded mappings: per generated line its segments (null for segments without source). */
	@JsonIgnore
	public List<List<Base64DecodedSegment>> getDecodedMapping() {
		return decodedMapping;
	}

	/** Sets the decoded mappings. */
	@JsonIgnore
	public void setDecodedMapping(List<List<Base64DecodedSegment>> decodedMapping) {
		this.decodedMapping = decodedMapping;
	}
}
