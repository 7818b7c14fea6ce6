package com.melnevo.index.testimpact.suggestion.embedding_clustering;

import org.solmerio.lib.commons.js_export.ExportToTypeScript;
import org.solmerio.lib.commons.test.IndexValueClass;

/**
 * Distance metric between embedding vectors.
 * <p>
 * {@link #COSINE} is the classic choice for embeddings and corresponds to cosine
 * distance (<code>1 - cosine similarity</code>), focusing on direction rather than
 * magnitude. {@link #EUCLIDEAN} uses the straight-line distance between the embedding
 * vectors and is more sensitive to the coordinates of each individual dimension and
 * the vectors' magnitudes. Euclidean distance is faster to compute, since cosine
 * distance additionally requires the magnitudes of both vectors.
 */
@IndexValueClass
@ExportToTypeScript
public enum EEmbeddingDistanceMetric {
	/**
	 * Cosine distance (<code>1 - cosine similarity</code>); direction-only comparison between
	 * embedding vectors.
	 */
	COSINE,
	/**
	 * Euclidean distance (L2 norm of the element-wise difference); sensitive to both
	 * direction and magnitude of the embedding vectors.
	 */
	EUCLIDEAN;

	/**
	 * Computes the distance between two embedding vectors. Both vectors must have the
	 * same length; otherwise an {@link IllegalArgumentException} is thrown.
	 */
	public double computeDistance(float[] u, float[] v) {
		// Unlike the prepared path, this check runs before any per-vector work, so a length
		// mismatch is reported even when one vector is all zeros.
		if (u.length != v.length) {
			throw new IllegalArgumentException(
					"Embedding vectors must have the same length, but got " + u.length + " and " + v.length);
		}
		return switch (this) {
			case COSINE -> computeCosineDistance(u, v);
			case EUCLIDEAN -> computeEuclideanDistance(u, v);
		};
	}

	/**
	 * Prepares an embedding vector so that {@link #computePreparedDistance(float[], float[])}
	 * can be used to perform many pairwise distance computations involving this vector.
	 * For {@link #COSINE} the vector is normalized to unit length, so repeated cosine
	 * distances only require a dot product; for {@link #EUCLIDEAN} the vector is
	 * returned unchanged.
	 */
	public float[] prepareForRepeatedDistance(float[] vector) {
		return switch (this) {
			case COSINE -> normalize(vector);
			case EUCLIDEAN -> vector;
		};
	}

	/**
	 * Computes the distance between two vectors previously returned by
	 * {@link #prepareForRepeatedDistance(float[])}. Faster than
	 * {@link #computeDistance(float[], float[])} when called many times with the same
	 * metric, since any per-vector work (e.g. normalization for {@link #COSINE}) has
	 * already been done.
	 */
	public double computePreparedDistance(float[] preparedU, float[] preparedV) {
		if (preparedU.length != preparedV.length) {
			throw new IllegalArgumentException(
					"Embedding vectors must have the same length, but got " + preparedU.length + " and " + preparedV.length);
		}
		return switch (this) {
			// Both inputs are unit length after preparation, so the dot product is already the
			// cosine similarity. For example, u = (1, 0) and v = (0.6, 0.8) give 1 - 0.6 = 0.4.
			// Passing unprepared vectors here gives a wrong result and no error.
			case COSINE -> 1.0 - dotProduct(preparedU, preparedV);
			// Preparation leaves Euclidean vectors unchanged, so prepared and plain distances are
			// identical.
			case EUCLIDEAN -> computeEuclideanDistance(preparedU, preparedV);
		};
	}

	private static double computeCosineDistance(float[] u, float[] v) {
		double dotProduct = 0.0;
		double magnitudeU = 0.0;
		double magnitudeV = 0.0;
		for (int i = 0; i < u.length; i++) {
			// Each product is computed in float and then widened to double when it is added, so
			// the sums build up in double precision.
			dotProduct += u[i] * v[i];
			magnitudeU += u[i] * u[i];
			magnitudeV += v[i] * v[i];
		}
		// An empty array also ends up here, because both magnitudes stay 0.0.
		if (magnitudeU == 0.0 || magnitudeV == 0.0) {
			// Cosine distance is mathematically undefined for zero-magnitude vectors;
			// such a vector points to a broken embedding provider response.
			throw new IllegalArgumentException(
					"Cosine distance is undefined for zero-magnitude vectors. A zero embedding vector indicates a broken embedding provider response.");
		}
		// The result ranges from 0 for the same direction to 2 for opposite directions. For
		// example, (1, 0) and (-1, 0) give 1 - (-1) = 2.
		return 1.0 - (dotProduct / (Math.sqrt(magnitudeU) * Math.sqrt(magnitudeV)));
	}

	private static double computeEuclideanDistance(float[] u, float[] v) {
		double sumOfSquaredDifferences = 0.0;
		for (int i = 0; i < u.length; i++) {
			// Subtracting in float first and squaring in double keeps the squares from losing
			// precision to float rounding.
			double difference = u[i] - v[i];
			sumOfSquaredDifferences += difference * difference;
		}
		return Math.sqrt(sumOfSquaredDifferences);
	}

	/**
	 * This returns a new array and never changes the input. A zero or empty vector is rejected
	 * here, so the error appears when the vector is prepared rather than on every later
	 * comparison.
	 */
	private static float[] normalize(float[] vector) {
		double magnitude = 0.0;
		for (float value : vector) {
			magnitude += value * value;
		}
		if (magnitude == 0.0) {
			// See computeCosineDistance for why this fails loudly rather than silently.
			throw new IllegalArgumentException(
					"Cosine distance is undefined for zero-magnitude vectors. A zero embedding vector indicates a broken embedding provider response.");
		}
		double norm = Math.sqrt(magnitude);
		float[] normalized = new float[vector.length];
		for (int i = 0; i < vector.length; i++) {
			// The float cast can leave the length slightly off 1, so prepared cosine distances may
			// differ from computeDistance in the last digits.
			normalized[i] = (float) (vector[i] / norm);
		}
		return normalized;
	}

	private static double dotProduct(float[] u, float[] v) {
		double dotProduct = 0.0;
		for (int i = 0; i < u.length; i++) {
			dotProduct += u[i] * v[i];
		}
		return dotProduct;
	}
}
