package com.melnevo.index.backup;

import com.melnevo.core.accounts.IExternalAccountProvider;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.http.HttpBackupTarget;
import com.melnevo.index.backup.instance.InstanceBackupTarget;
import com.melnevo.index.backup.local.LocalFileBackupTarget;
import com.melnevo.index.backup.s3.S3BackupTarget;
import com.melnevo.index.backup.tempfile.TemporaryFileIndexBackupTarget;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.StorageException;
import org.jspecify.annotations.Nullable;

/**
 * Acts as a factory for {@link IBackupTarget}s.
 */
public class BackupTargetFactory {

	/**
	 * Returns a {@link IBackupTarget} to read backups from the given path or URL.
	 * 
	 * @param uriOrPath
	 *            the path or URL to read backups from.
	 */
	public static IBackupTarget getReadTarget(String uriOrPath,
			@Nullable IExternalAccountProvider externalAccountProvider,
			TemporaryFileIndex fileIndex, Logger interactionLogger) throws StorageException {
		return getTarget(uriOrPath, externalAccountProvider, fileIndex, null, false, interactionLogger,
				ICancelable.neverCanceled(), IBackupReadProgressListener.IGNORE);
	}

	public static IBackupTarget getReadTarget(String uriOrPath,
			@Nullable IExternalAccountProvider externalAccountProvider,
			TemporaryFileIndex fileIndex, @Nullable InstanceCredentials credentials, Logger interactionLogger,
			ICancelable cancelable, IBackupReadProgressListener progressListener) throws StorageException {
		return getTarget(uriOrPath, externalAccountProvider, fileIndex, credentials, false, interactionLogger,
				cancelable, progressListener);
	}

	/**
	 * Returns a {@link IBackupTarget} to write backups to from the given path or
	 * URL.
	 * 
	 * @param uriOrPath
	 *            the path or URL to write backups to.
	 */
	public static IBackupTarget getWriteTarget(String uriOrPath, @Nullable IExternalAccountProvider externalAccountProvider,
											   TemporaryFileIndex fileIndex, Logger interactionLogger) throws StorageException {
		return getTarget(uriOrPath, externalAccountProvider, fileIndex, null, true,
				interactionLogger, ICancelable.neverCanceled(), IBackupReadProgressListener.IGNORE);
	}

	private static IBackupTarget getTarget(String uriOrPath,
			@Nullable IExternalAccountProvider externalAccountProvider,
			TemporaryFileIndex fileIndex, @Nullable InstanceCredentials instanceCredentials, boolean writeTarget,
			Logger interactionLogger, ICancelable cancelable,
			IBackupReadProgressListener progressListener) throws StorageException {
		// A null provider is replaced by an empty one so targets never receive null.
		if (externalAccountProvider == null) {
			externalAccountProvider = IExternalAccountProvider.provideNone();
		}

		// The string is first tried as a URI; unknown schemes or unparseable input fall back to a
		// local file path.
		Optional<URI> uri = createUriIfValid(uriOrPath);

		if (uri.isPresent()) {
			String scheme = uri.get().getScheme();

			// For file URIs only the path part is used; other parts of the URI are discarded.
			if ("file".equalsIgnoreCase(scheme)) {
				return getLocalFileBackupTargetForPath(uri.get().getPath(), writeTarget);

			} else if ("s3+http".equalsIgnoreCase(scheme) ||
					"s3+https".equalsIgnoreCase(scheme) ||
					"s3".equalsIgnoreCase(scheme) || "gs".equalsIgnoreCase(scheme)) {
				return new S3BackupTarget(uri.get(), externalAccountProvider);

			} else if ("ts+http".equalsIgnoreCase(scheme) || "ts+https".equalsIgnoreCase(scheme)) {
				// Only this target uses the credentials, cancelable and progress listener; write
				// targets always get null credentials and no-op listeners.
				return new InstanceBackupTarget(uri.get(), instanceCredentials, interactionLogger, cancelable,
						progressListener);

			} else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				return new HttpBackupTarget(uri.get());

			} else if ("index".equalsIgnoreCase(scheme)) {
				return new TemporaryFileIndexBackupTarget(uri.get(), fileIndex);
			}
		}

		// Reached for invalid URIs, URIs without a recognized scheme and plain paths such as
		// relative ones; the original, unnormalized string is passed on.
		return getLocalFileBackupTargetForPath(uriOrPath, writeTarget);
	}

	private static Optional<URI> createUriIfValid(String uriOrPath) {
		try {
			// Separators are normalized first because a Windows path like C:\x would otherwise
			// fail to parse; C:/x then parses with scheme "c" and falls through to the file path.
			URI uri = URI.create(normalizeSeparators(uriOrPath));
			return Optional.of(uri);
		} catch (IllegalArgumentException e) {
			// not a valid URI
			return Optional.empty();
		}
	}

	private static IBackupTarget getLocalFileBackupTargetForPath(String path, boolean writeTarget)
			throws StorageException {
		try {
			return new LocalFileBackupTarget(path, writeTarget);
		} catch (IOException e) {
			// Wraps the IO failure so callers only handle StorageException.
			throw new StorageException(e.getMessage(), e);
		}
	}

	/**
	 * Normalizes separators such that only forward slashes are used. URIs should
	 * contain forward slashes, but backslashes (the default path separator on
	 * Windows) are not valid in URIs and make parsing fail.
	 */
	public static String normalizeSeparators(String uriString) {
		return uriString.replace('\\', '/');
	}

}
