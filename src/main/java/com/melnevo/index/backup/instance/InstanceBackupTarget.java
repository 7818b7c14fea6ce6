package com.melnevo.index.backup.instance;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.core.rest.client.retry.HttpRequestRetryPolicy;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.EBackupStatus;
import com.melnevo.index.backup.IBackupReadProgressListener;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;
import com.melnevo.index.backup.write.BackupExportStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.core.cancel.ICancelable;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.waiting.IConditionResult;
import org.solmerio.lib.commons.waiting.WaitResult;
import org.solmerio.lib.commons.waiting.WaitSpec;
import org.solmerio.lib.commons.waiting.WaitUtil;
import org.jetbrains.annotations.TestOnly;
import org.jspecify.annotations.Nullable;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Streaming;

/**
 * Allows to read a backup from a remote(!) Melnevo instance via a backup id. Downloads the backup lazily via the
 * {@link IBackupExportService}.
 */
public class InstanceBackupTarget extends ReadCachedBackupTargetBase {

	private static final Logger LOGGER = LogManager.getLogger();

	/** Marker for backups that should be read from remote instances instead of local files. */
	public static final String PREFIX = "ts+";

	private static final Duration DEFAULT_TIMEOUT = Duration.ofHours(24);
	private static final Duration DEFAULT_POLL_INTERVAL = Duration.ofSeconds(10);
	private static final int DEFAULT_MAX_DOWNLOAD_ATTEMPTS = 3;
	private static final int DOWNLOAD_BUFFER_SIZE = 8192;

	private final String backupId;

	private final IBackupExportService exportService;

	private final Duration timeout;

	private final Duration pollInterval;

	private final int maxDownloadAttempts;

	private final ICancelable cancelable;

	private final IBackupReadProgressListener progressListener;

	/**
	 * Progress message reported last. Kept to avoid repeating the same message on every poll.
	 */
	private @Nullable String lastReportedProgressMessage;

	/**
	 * Creates a backup target reading backups from a remote instance.
	 *
	 * @param uri the URI to read from. Needs to start with {@link #PREFIX}
	 * @param instanceCredentials credentials to authorize HTTP requests
	 * @param interactionLogger the logger to use for HTTP requests
	 * @param cancelable cancels waiting for the backup and downloading it when the import is cancelled
	 * @param progressListener receives human-readable progress updates about the download
	 * @throws StorageException if the URI has the wrong format
	 */
	public InstanceBackupTarget(URI uri, InstanceCredentials instanceCredentials, Logger interactionLogger,
			ICancelable cancelable, IBackupReadProgressListener progressListener) throws StorageException {
		String uriString = uri.toString();
		if (!uriString.startsWith(PREFIX)) {
			throw new StorageException("InstanceBackupTarget uri needs to start with " + PREFIX + ".");
		}
		uriString = uriString.substring(PREFIX.length());
		// With no slash, lastIndexOf returns -1 and the whole remainder becomes the backup id.
		int lastSlash = uriString.lastIndexOf('/');
		backupId = uriString.substring(lastSlash + 1);
		exportService = Retrofit.builder(uriString)
				.withBasicNTLMAuthentication(instanceCredentials.getUsername(), instanceCredentials.getApiToken())
				.withInteractionLogger(interactionLogger)
				.create(IBackupExportService.class);
		this.timeout = DEFAULT_TIMEOUT;
		this.pollInterval = DEFAULT_POLL_INTERVAL;
		this.maxDownloadAttempts = DEFAULT_MAX_DOWNLOAD_ATTEMPTS;
		this.cancelable = cancelable;
		this.progressListener = progressListener;
	}

	@TestOnly
	InstanceBackupTarget(String backupId, IBackupExportService exportService, Duration timeout, Duration pollInterval,
			int maxDownloadAttempts, ICancelable cancelable, IBackupReadProgressListener progressListener) {
		this.backupId = backupId;
		this.exportService = exportService;
		this.timeout = timeout;
		this.pollInterval = pollInterval;
		this.maxDownloadAttempts = maxDownloadAttempts;
		this.cancelable = cancelable;
		this.progressListener = progressListener;
	}

	@Override
	public String validate() {
		try {
			// Only 401 and 403 count as failures here; other status codes, including 404 or 5xx,
			// pass validation.
			if (isNotAuthenticated(exportService.getStatusHead().execute().code())) {
				return "The user is not authenticated to access the status of the backup %s.".formatted(backupId);
			}
			if (isNotAuthenticated(exportService.getDownloadHead().execute().code())) {
				return "The user is not authenticated to download the backup %s.".formatted(backupId);
			}
			return null;
		} catch (IOException e) {
			return "The remote melnevo instance is not reachable.";
		}
	}

	private static boolean isNotAuthenticated(int code) {
		return code == 401 || code == 403;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new UnsupportedOperationException("It is not possible to write to a remote instance.");
	}

	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		// The download endpoint is only called once the remote instance reports the backup as
		// finished, so a half-built backup is never fetched.
		waitForBackupToFinishAtRemote();
		downloadWithRetry(temporaryFile);
	}

	/**
	 * Downloads the backup (already fully built at the remote instance) to a local file. Failed downloads are retried
	 * up to {@link #maxDownloadAttempts} times.
	 */
	private void downloadWithRetry(File temporaryFile) throws IOException {
		reportProgressIfChanged("Downloading the backup from the remote instance...");
		IOException lastException = null;
		// Each attempt reopens the file output stream without append, so a retry overwrites the
		// bytes of a failed attempt instead of extending them.
		for (int attempt = 1; attempt <= maxDownloadAttempts; attempt++) {
			throwIfCanceled();
			try {
				downloadToFile(temporaryFile);
				return;
			} catch (BackupImportCanceledException e) {
				throw e;
			} catch (IOException e) {
				lastException = e;
				LOGGER.warn("Download of remote backup {} failed (attempt {} of {}).", backupId, attempt,
						maxDownloadAttempts, e);
				reportProgressIfChanged("Download of the remote backup failed (attempt " + attempt + " of "
						+ maxDownloadAttempts + "), retrying: " + e.getMessage());
			}
		}
		// Reached only after all attempts fail; with maxDownloadAttempts of zero or less no
		// download is tried and the cause is null.
		throw new IOException(
				"Failed to download remote backup " + backupId + " after " + maxDownloadAttempts + " attempts.",
				lastException);
	}

	private void downloadToFile(File temporaryFile) throws IOException {
		try (InputStream input = readBackupFromRemote(); FileOutputStream output = new FileOutputStream(temporaryFile)) {
			copyAbortingWhenCanceled(input, output);
		}
	}

	private void copyAbortingWhenCanceled(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
		// Cancellation is checked once per chunk of up to 8192 bytes, so a cancel stops the copy
		// after at most one more buffer write.
		for (int read = input.read(buffer); read != -1; read = input.read(buffer)) {
			throwIfCanceled();
			output.write(buffer, 0, read);
		}
	}

	private void throwIfCanceled() throws BackupImportCanceledException {
		if (cancelable.isCanceled()) {
			throw new BackupImportCanceledException();
		}
	}

	private void reportProgressIfChanged(String message) {
		// A null last message never equals the first message, so the first report always goes
		// through.
		if (message.equals(lastReportedProgressMessage)) {
			return;
		}
		lastReportedProgressMessage = message;
		progressListener.reportProgress(message);
	}

	private void waitForBackupToFinishAtRemote() throws IOException {
		WaitResult<?> result = WaitUtil
				.condition(() -> {
					// Checked on every poll so a cancel ends waiting within one poll interval
					// instead of after the 24-hour timeout.
					if (cancelable.isCanceled()) {
						return IConditionResult.terminated("Backup import was canceled.");
					}
					try {
						return switch (exportService.getStatus().getStatus()) {
							case SUCCESS -> IConditionResult.fulfilled("backup completed successfully");
							case FAILURE ->
								IConditionResult.terminated("Backup could not be created at the remote instance.");
							case IN_PROGRESS -> {
								reportProgressIfChanged("Waiting for the backup to be created at the remote instance..."
								);
								yield IConditionResult.<String>pending("Backup still in progress",
										"backup to complete");
							}
						};
					} catch (ServiceCallException e) {
						if (isRetryable(e)) {
							// Keep polling: a transient error while the remote instance is still creating the
							// backup would otherwise fail the whole import
							LOGGER.warn("Failed to check remote backup status, will retry: {}", e.getMessage());
							reportProgressIfChanged("Could not check the status of the remote backup, will retry: "
									+ e.getMessage());
							return IConditionResult.<String>pending("Status check failed: " + e.getMessage(),
									"backup to complete");
						}
						// Non-retryable errors fail fast so that a wrong URL, missing permissions or bad credentials
						// don't hang the import until the timeout
						return IConditionResult.<String>terminated(
								"Status check failed with a non-retryable error: " + e.getMessage()
						);
					}
				})
				.asWaitingFor("remote backup to complete")
				.timeout(timeout)
				.pollInterval(pollInterval)
				.continueSilentlyOnTimeoutOrInterrupt()
				.execute();
		// Checked before the result so that a cancel surfaces as a cancellation, not as a generic
		// wait failure.
		throwIfCanceled();
		// Failure, non-retryable status errors, timeout and interrupt all end here, since timeouts
		// and interrupts do not throw.
		if (!result.isSuccess()) {
			throw new IOException("Waiting for remote backup failed: " + result);
		}
	}

	private static boolean isRetryable(ServiceCallException exception) {
		int statusCode = exception.getStatusCode();
		// A status code of 0 means no HTTP response was received, so retrying depends on the kind
		// of I/O failure in the cause.
		if (statusCode == 0) {
			// no HTTP response at all, i.e. the connection was dropped
			return exception.getCause() instanceof IOException cause
					&& HttpRequestRetryPolicy.SYSTEM_DEFAULT.isExceptionToRetry(cause);
		}
		// server-side failures (5xx), request timeouts (408) and rate limiting (429) may resolve themselves,
		// other client errors (4xx) indicate a permanent problem (bad URL, missing permissions, ...)
		return statusCode == 408 || statusCode == 429 || statusCode >= 500;
	}

	/**
	 * The caller owns the returned stream and must close it, which releases the response body.
	 */
	private InputStream readBackupFromRemote() throws IOException {
		Response<ResponseBody> response = exportService.download().execute();
		if (response.isSuccessful()) {
			ResponseBody body = response.body();
			if (body != null) {
				return body.byteStream();
			}
		}
		// Also reached on a successful response with a null body; then the error body is normally
		// null and only code and message are reported.
		try (ResponseBody error = response.errorBody()) {
			String errorMessage = "The backup could not be downloaded from the remote instance.\nError "
					+ response.code() + ": " + response.message();
			if (error != null) {
				errorMessage += "\n" + error.string();
			}
			throw new IOException(errorMessage);
		}
	}

	@Override
	public void deleteBackupFile() {
		// Nothing to do here
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		return Collections.emptyList();
	}

	@Override
	public List<String> deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		return CollectionUtils.map(backupInfos, BackupInfo::getBackupIdentifier);
	}

	interface IBackupExportService extends IRetrofitApi {

		@GET("status")
		BackupExportStatus getStatus() throws ServiceCallException;

		@HEAD("status")
		Call<Void> getStatusHead();

		@GET("download")
		@Streaming
		Call<ResponseBody> download();

		@HEAD("download")
		Call<Void> getDownloadHead();
	}

}
