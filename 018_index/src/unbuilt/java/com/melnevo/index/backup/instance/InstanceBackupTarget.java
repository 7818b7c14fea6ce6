/*
 * Downloads a backup from another running instance over HTTP so that it can be read like any
 * cached backup; writing and deleting are not supported. The constructor turns the "ts+"-prefixed
 * URI into the base URL of a Retrofit client with basic NTLM credentials, and every later call
 * goes through that client. validate only probes access with HEAD requests. writeToTemporaryFile
 * first polls the remote export status until it reports success and only then streams the download
 * into the given file.
 */
package com.melnevo.index.backup.instance;

import com.melnevo.commons.service.client.ServiceCallException;
import com.melnevo.core.rest.client.IRetrofitApi;
import com.melnevo.core.rest.client.Retrofit;
import com.melnevo.index.admin.instance_import.InstanceCredentials;
import com.melnevo.index.backup.BackupInfo;
import com.melnevo.index.backup.BackupLocationInfo;
import com.melnevo.index.backup.ReadCachedBackupTargetBase;
import com.melnevo.index.backup.write.BackupExportStatus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.waiting.IConditionResult;
import org.solmerio.lib.commons.waiting.WaitResult;
import org.solmerio.lib.commons.waiting.WaitUtil;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.HEAD;
import retrofit2.http.Streaming;

/**
 * A {@link IBackupTarget} that downloads a backup directly from a remote melnevo instance.
 */
public class InstanceBackupTarget extends ReadCachedBackupTargetBase {

	/** URIs specifying an instance backup have to start with this prefix. */
	public static final String PREFIX = "ts+";

	/**
	 * Last path segment of the URI, used only to name the backup in validation messages.
	 */
	private final String backupId;
	private final IBackupExportService exportService;

	/** Creates an instance. */
	public InstanceBackupTarget(URI uri, InstanceCredentials instanceCredentials, Logger interactionLogger)
			throws StorageException {
		String path = uri.toString();
		if (!path.startsWith(PREFIX)) {
			throw new StorageException("InstanceBackupTarget uri needs to start with %s.".formatted(PREFIX));
		}

		path = path.substring(PREFIX.length());
		// Example: "ts+X/exports/b7" leaves the base path "X/exports/b7" and the id "b7"; a path
		// without '/' gives lastIndexOf -1, so the whole path becomes the id.
		backupId = path.substring(path.lastIndexOf('/') + 1);

		// The stripped path is the base for the relative "status" and "download" endpoints
		// declared in IBackupExportService.
		exportService = (IBackupExportService) Retrofit.builder(path)
				.withBasicNTLMAuthentication(instanceCredentials.getUsername(),
						instanceCredentials.getApiToken())
				.withInteractionLogger(interactionLogger)
				.create(IBackupExportService.class);
	}

	@Override
	public String validate() {
		// Returns null when both probes pass; only 401 and 403 produce a message, any other
		// response code counts as accessible, and an IOException from either request reports the
		// instance as unreachable.
		try {
			if (isNotAuthenticated(exportService.getStatusHead().execute().code())) {
				return "The user is not authenticated to access the status of the backup %s.".formatted(backupId);
			}
			if (isNotAuthenticated(exportService.getDownloadHead().execute().code())) {
				return "The user is not authenticated to download the backup %s.".formatted(backupId);
			}
		} catch (IOException e) {
			return "The remote melnevo instance is not reachable.";
		}
		return null;
	}

	private static boolean isNotAuthenticated(int code) {
		return code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		throw new UnsupportedOperationException("It is not possible to write to a remote instance.");
	}

	@Override
	protected void writeToTemporaryFile(File temporaryFile) throws IOException {
		// The export must be complete before the download starts; a ServiceCallException from the
		// status poll is wrapped so that callers only see IOException.
		try {
			waitForBackupToFinishAtRemote();
		} catch (ServiceCallException e) {
			throw new IOException(e);
		}
		// Closing the byte stream in this try also releases the HTTP response body.
		try (InputStream input = readBackupFromRemote();
			 FileOutputStream output = new FileOutputStream(temporaryFile)) {
			FileSystemUtils.copy(input, output);
		}
	}

	private void waitForBackupToFinishAtRemote() throws ServiceCallException, IOException {
		// Polls getStatus every 10 seconds for at most 5 hours, so up to about 1800 requests;
		// FAILURE ends the wait at once instead of running into the timeout.
		WaitResult<?> result = WaitUtil
				.condition(() -> {
					return switch (exportService.getStatus().getStatus()) {
						case SUCCESS ->
								IConditionResult.fulfilled("backup completed successfully");
						case FAILURE ->
								IConditionResult.terminated("Backup could not be created at the remote instance.");
						case IN_PROGRESS ->
								IConditionResult.pending("Backup still in progress", "backup to complete");
					};
				}).asWaitingFor("remote backup to complete")
				.timeout(Duration.ofHours(5))
				.pollInterval(Duration.ofSeconds(10))
				.continueSilentlyOnTimeoutOrInterrupt()
				.execute();
		// Any result that is not a success, whether from FAILURE or from the wait ending early,
		// becomes an IOException here.
		if (!result.isSuccess()) {
			throw new IOException("Waiting for remote backup failed: " + result);
		}
	}

	private InputStream readBackupFromRemote() throws IOException {
		// Because download is marked @Streaming, the body is read from the connection rather than
		// buffered in memory, so it must stay open until the copy finishes.
		Response<ResponseBody> response = exportService.download().execute();
		if (response.isSuccessful()) {
			ResponseBody body = response.body();
			if (body != null) {
				return body.byteStream();
			}
		}

		// Reached for non-2xx responses and for a successful response without a body; this try
		// closes the error body after its text is added to the message.
		try (ResponseBody errorBody = response.errorBody()) {
			String message = "The backup could not be downloaded from the remote instance.\nError " + response.code()
					+ ": " + response.message();
			if (errorBody != null) {
				message += "\n" + errorBody.string();
			}
			throw new IOException(message);
		}
	}

	@Override
	public void deleteBackupFile() {
		// there is nothing to delete at the remote instance
	}

	@Override
	public List<BackupInfo> getBackupsInSameLocation(BackupLocationInfo backupLocationInfo) {
		// A remote instance lists no neighbouring backups, so the list is always empty.
		return Collections.emptyList();
	}

	@Override
	public void deleteBackupsInSameLocation(List<BackupInfo> backupInfos) {
		// there's nothing to delete at the remote instance
	}

	/**
	 * Endpoints are relative to the base path from the constructor; the HEAD variants check access
	 * without fetching the status or the backup itself.
	 */
	private interface IBackupExportService extends IRetrofitApi {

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
