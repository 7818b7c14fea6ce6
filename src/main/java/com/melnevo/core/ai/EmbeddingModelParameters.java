package com.melnevo.core.ai;

/** The parameters of a request for an embedding model. */
public class EmbeddingModelParameters extends ModelParametersBase {

	private EmbeddingModelParameters(Builder builder) {
		super(builder);
	}

	/** Returns a builder for the task. */
	public static Builder builder(EAiTask task) {
		return new Builder(task);
	}

	/** Builder of {@link EmbeddingModelParameters}. */
	public static class Builder extends BuilderBase<Builder, EmbeddingModelParameters> {

		private Builder(EAiTask task) {
			super(task);
		}

		@Override
		protected Builder self() {
			return this;
		}

		@Override
		public EmbeddingModelParameters build() {
			return new EmbeddingModelParameters(this);
		}
	}
}
