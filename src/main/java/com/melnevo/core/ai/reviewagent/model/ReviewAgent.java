package com.melnevo.core.ai.reviewagent.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * An AI agent that reviews merge requests: its main prompt, the rules it checks, the tools it may use and the
 * additional content it gets. Agents are immutable; {@link #withId(String)} returns a copy.
 */
public final class ReviewAgent implements Serializable {

	private static final long serialVersionUID = 1L;

	@JsonProperty("id")
	private final @Nullable String id;

	@JsonProperty("name")
	private final String name;

	@JsonProperty("description")
	private final String description;

	@JsonProperty("mainPrompt")
	private final String mainPrompt;

	@JsonProperty("reviewRules")
	private final List<ReviewRule> reviewRules;

	@JsonProperty("tools")
	private final Set<EReviewAgentTool> tools;

	@JsonProperty("attachments")
	private final List<ReviewAgentAttachment> attachments;

	/** Constructor. */
	@JsonCreator
	public ReviewAgent(@JsonProperty("id") @Nullable String id, @JsonProperty("name") String name,
			@JsonProperty("description") @Nullable String description,
			@JsonProperty("mainPrompt") @Nullable String mainPrompt,
			@JsonProperty("reviewRules") @Nullable List<ReviewRule> reviewRules,
			@JsonProperty("tools") @Nullable Set<EReviewAgentTool> tools,
			@JsonProperty("attachments") @Nullable List<ReviewAgentAttachment> attachments) {
		this.id = id;
		this.name = StringUtils.emptyIfNull(name);
		this.description = StringUtils.emptyIfNull(description);
		this.mainPrompt = StringUtils.emptyIfNull(mainPrompt);
		this.reviewRules = reviewRules == null ? new ArrayList<>() : new ArrayList<>(reviewRules);
		this.tools = tools == null || tools.isEmpty() ? EnumSet.noneOf(EReviewAgentTool.class) : EnumSet.copyOf(tools);
		this.attachments = attachments == null ? new ArrayList<>() : new ArrayList<>(attachments);
	}

	/** Returns the id, or null for agents not stored yet. */
	public @Nullable String getId() {
		return id;
	}

	/** Returns the id of a stored agent. */
	public String getRequiredId() {
		return Objects.requireNonNull(id, "The review agent " + name + " has no id");
	}

	/** Returns a copy with the given id. */
	public ReviewAgent withId(String newId) {
		return new ReviewAgent(newId, name, description, mainPrompt, reviewRules, tools, attachments);
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Returns the main prompt. */
	public String getMainPrompt() {
		return mainPrompt;
	}

	/** Returns the rules. */
	public List<ReviewRule> getReviewRules() {
		return List.copyOf(reviewRules);
	}

	/** Returns the tools the agent may use. */
	public Set<EReviewAgentTool> getTools() {
		return EnumSet.copyOf(tools.isEmpty() ? EnumSet.noneOf(EReviewAgentTool.class) : tools);
	}

	/** Returns the attachments in the configured order. */
	public List<ReviewAgentAttachment> getAttachments() {
		return List.copyOf(attachments);
	}

	/** Returns an error message if the agent is not valid, else null. */
	public @Nullable String validate() {
		if (StringUtils.isEmpty(name.strip())) {
			return "The review agent needs a name.";
		}
		if (StringUtils.isEmpty(mainPrompt.strip()) && reviewRules.isEmpty()) {
			return "The review agent needs a main prompt or review rules.";
		}
		for (ReviewRule rule : reviewRules) {
			if (rule == null || StringUtils.isEmpty(rule.prompt()) || rule.prompt().isBlank()) {
				return "Review rules must have a prompt.";
			}
		}
		for (ReviewAgentAttachment attachment : attachments) {
			if (attachment == null || attachment.type() == null || StringUtils.isEmpty(attachment.name())) {
				return "Attachments need a name and a type.";
			}
		}
		return null;
	}

	@Override
	public boolean equals(@Nullable Object other) {
		return other instanceof ReviewAgent agent && Objects.equals(id, agent.id) && name.equals(agent.name)
				&& description.equals(agent.description) && mainPrompt.equals(agent.mainPrompt)
				&& reviewRules.equals(agent.reviewRules) && tools.equals(agent.tools)
				&& attachments.equals(agent.attachments);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, description, mainPrompt, reviewRules, tools, attachments);
	}

	@Override
	public String toString() {
		return "ReviewAgent " + name + " (" + id + ")";
	}
}
