package com.melnevo.core.ai;

import java.util.List;

/**
 * Combines the embeddings of the chunks of a document into the embedding of the document. The weights are the sizes of
 * the chunks.
 */
@FunctionalInterface
public interface Aggregator<T> {

	/** Mean pooling of float vectors, weighted by chunk size. */
	Aggregator<float[]> FLOAT_MEAN_POOLING = Aggregator::floatMeanPooling;

	/** Combines the parts (at least one) with the given weights (same order). */
	T aggregate(List<T> parts, List<Integer> weights);

	private static float[] floatMeanPooling(List<float[]> parts, List<Integer> weights) {
		if (parts.size() == 1) {
			return parts.getFirst();
		}
		int dimension = parts.getFirst().length;
		double[] sum = new double[dimension];
		double totalWeight = 0;
		for (int i = 0; i < parts.size(); i++) {
			float[] part = parts.get(i);
			if (part.length != dimension) {
				throw new IllegalArgumentException(
						"Embeddings of different dimensions: " + dimension + " and " + part.length);
			}
			double weight = Math.max(1, weights.get(i));
			totalWeight += weight;
			for (int d = 0; d < dimension; d++) {
				sum[d] += weight * part[d];
			}
		}
		float[] mean = new float[dimension];
		for (int d = 0; d < dimension; d++) {
			mean[d] = (float) (sum[d] / totalWeight);
		}
		return mean;
	}
}
