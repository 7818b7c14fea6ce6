package com.melnevo.core.ai;

/** The parameters of a request for a chat model. */
public class ChatModelParameters extends ModelParametersBase {

	/** Whether the model must produce JSON output (structured output with a JSON schema). */
	private final boolean jsonOutput;

	private ChatModelParameters(Builder builder) {
		super(builder);
		this.jsonOutput = builder.jsonOutput;
	}

	/** Returns a builder for the task. */
	public static Builder builder(EAiTask task) {
		return new Builder(task);
	}

	/** Whether the model must produce JSON output. */
	public boolean hasJsonOutput() {
		return jsonOutput;
	}

	/** Builder of {@link ChatModelParameters}. */
	public static class Builder extends BuilderBase<Builder, ChatModelParameters> {

		private boolean jsonOutput;

		private Builder(EAiTask task) {
			super(task);
		}

		/** Requests JSON output (structured output with a JSON schema). */
		public Builder enableJsonOutput() {
			this.jsonOutput = true;
			return this;
		}

		@Override
		protected Builder self() {
			return this;
		}

		@Override
		public ChatModelParameters build() {
			return new ChatModelParameters(this);
		}
	}
}
