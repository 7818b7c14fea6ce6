package com.melnevo.service.testimpact.information_retrieval;

import com.melnevo.index.tests.information_retrieval.data.Term;

/**
 * Corpus statistics used for term frequency / inverse document frequency (TF-IDF) based scoring of test documents
 * against a search query. The documents are the bags of words of the test implementations.
 */
public interface ITfIdfGroundTruth {

	/** Returns the number of documents in the corpus. */
	int totalNumberOfDocuments();

	/** Returns the number of documents in the corpus that contain the given term at least once. */
	int getNumberOfDocumentsContaining(Term term);

	/** Returns the average number of term instances per document. */
	double getAverageDocumentLength();
}
