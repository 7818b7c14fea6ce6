package com.melnevo.index.s3;

import com.melnevo.index.repository.artifact_store.s3.CredentialsProcess;

import com.melnevo.core.accounts.IExternalAccountProvider;

import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Creates {@link IS3Client} instances.
 */
public interface IS3ClientFactory {

	/**
	 * Creates an instance accessing the bucket specified via the given parsed URI, authenticating with the given
	 * account provider.
	 */
	IS3Client createForUri(@Nullable IExternalAccountProvider accountProvider,
			S3UriParser.ParsedUri normalizedParsedUri) throws StorageException;

	/**
	 * Creates an instance whose credentials are fetched via a credentials process.
	 */
	IS3Client createWithCredentialsProcess(String bucketName, CredentialsProcess credentialsProcess);
}
