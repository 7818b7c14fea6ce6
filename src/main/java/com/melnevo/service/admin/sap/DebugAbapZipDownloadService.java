/*
 * Packs archived ABAP export Zips of one SAP connection into a single downloadable Zip, filtered
 * by date and update mode. The request defaults and validates the date, widens an empty type set
 * to all modes and checks that the connection exists. It then walks the connection's archive
 * directory and keeps files whose names match the date and one of the requested mode suffixes.
 * Matching files are copied into an in-memory archive returned as an attachment, or 204 is
 * returned when none match.
 */
package com.melnevo.service.admin.sap;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.permissions.roles.EGlobalPermission;
import com.melnevo.core.rest.MoreMediaTypes;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.sap.abapsystem.importer.EUpdateMode;
import com.melnevo.index.repository.sap.abapsystem.repository.AbapRepositoryUtil;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresGlobalPermission;
import com.melnevo.service.framework.util.ResponseUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.filesystem.CanonicalFile;
import org.solmerio.lib.commons.string.StringUtils;

/** Endpoint to download collected ABAP zip files for a particular ABAP SAP connection. */
@Path("api/debug/abap-archive-zips")
public class DebugAbapZipDownloadService extends ApiBase {

	/**
	 * Used with matches(), so the whole date must be exactly eight digits and nothing else.
	 */
	private static final Pattern DATE_PATTERN = Pattern.compile("\\d{8}");

	private static final Logger LOGGER = LogManager.getLogger();

	@GET
	@Path("{sapConfigurationId}")
	@Produces("application/zip")
	@Operation(summary = "Download ABAP Archive Zips", description = "Downloads zip files from the given SAP connection's archive.", tags = {
			"SAP" }, responses = { @ApiResponse(responseCode = "404", description = "No SAP connection configuration found for given ID."),
					@ApiResponse(responseCode = "400", description = "Illegal format for date parameter. Use yyyyMMdd."),
					@ApiResponse(responseCode = "204", description = "No zip files available for the given date."), })
	@RequiresGlobalPermission(EGlobalPermission.ACCESS_ADMINISTRATIVE_SERVICES)
	public Response downloadAbapArchiveZips(
			@Parameter(description = "Identifier of the SAP connection in the Admin perspective.", required = true) @PathParam(
					"sapConfigurationId") String sapConfigurationId,
			@QueryParam("date") @Parameter(description = "Date for which to return the archive zips in yyyyMMdd format. "
					+ "Default is today.") String date,
			@QueryParam("type") @Parameter(description = "Type of zips to return. Default is all.") Set<EUpdateMode> includedExportTypes)
			throws StorageException, IOException {
		// A missing date becomes today's date in the server's default time zone, formatted the
		// same way as a supplied one.
		date = Objects.requireNonNullElse(date, LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")));

		if (!DATE_PATTERN.matcher(date).matches()) {
			throw new BadRequestException("Date '%s' is not in yyyyMMdd format.".formatted(date));
		}

		// An absent type parameter arrives as an empty set, which is widened to every update mode,
		// so no filter means all zips.
		if (includedExportTypes.isEmpty()) {
			includedExportTypes = EnumSet.allOf(EUpdateMode.class);
		}

		ServerOptionIndex serverOptionsIndex = openGlobalIndex(ServerOptionIndex.class);
		AbapSystemDescription abapSystemDescription = AbapSystemDescription
				.getInstanceFromOptionIndex(sapConfigurationId, serverOptionsIndex);
		if (abapSystemDescription == null) {
			throw new NotFoundException("No SAP connection configuration found for ID '" + sapConfigurationId + "'.");
		}

		// The suffixes are sorted so the download name stays the same whatever order the types
		// were given in. They drive both the file filter and the name.
		String[] requestedSuffixes = includedExportTypes.stream().map(EUpdateMode::getZipFileNameSuffix).sorted()
				.toArray(String[]::new);
		List<java.nio.file.Path> files = collectFiles(sapConfigurationId, date, requestedSuffixes, serverOptionsIndex);
		// When nothing matched, the response is 204 with no body rather than an empty archive.
		if (files.isEmpty()) {
			return Response.status(Response.Status.NO_CONTENT).build();
		}

		// The whole archive is built in memory before the response is created. Entries use the
		// bare file name, without the archive subdirectory. A file that fails to read is logged
		// and skipped, and the remaining files are still added.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (ZipArchiveOutputStream zos = new ZipArchiveOutputStream(bos)) {
			files.forEach(file -> {
				try {
					zos.putArchiveEntry(new ZipArchiveEntry(file.getFileName().toString()));
					zos.write(Files.readAllBytes(file));
					zos.closeArchiveEntry();
				} catch (IOException e) {
					LOGGER.error(e);
				}
			});
		}

		// The name joins the connection id, the date and the sorted suffixes. For example,
		// connection c1 with suffixes A and B gives abap-zip-archive-c1-<date>-A_B.zip.
		return ResponseUtils.getFileDownloadResponse(bos.toByteArray(), MoreMediaTypes.APPLICATION_ZIP_TYPE,
				"abap-zip-archive-%s-%s-%s.zip".formatted(sapConfigurationId, date,
						String.join("_", requestedSuffixes)));
	}

	/**
	 * Walks the archive directory recursively. A missing directory, a failure to resolve its
	 * location and I/O errors during the walk all surface as 404.
	 */
	private static List<java.nio.file.Path> collectFiles(String configurationId, String date, String[] requestedSuffixes,
			ServerOptionIndex serverOptionsIndex) {
		try {
			CanonicalFile archiveDirectory = AbapRepositoryUtil.buildRepositoryLocation(configurationId, "archive",
					serverOptionsIndex);
			if (!archiveDirectory.exists() || !archiveDirectory.isDirectory()) {
				throw new NotFoundException("'%s' does not exist or is not a directory.".formatted(archiveDirectory));
			}

			try (Stream<java.nio.file.Path> stream = Files.walk(archiveDirectory.toPath())) {
				return stream.filter(p -> isRelevantFile(p, date, requestedSuffixes)).toList();
			}
		} catch (StorageException e) {
			throw new NotFoundException("Failed to get archive location for configuration " + configurationId, e);
		} catch (IOException e) {
			throw new NotFoundException("Issue while processing the zip files.", e);
		}
	}

	/**
	 * The name, minus a trailing .zip, must end with one of the requested suffixes. It must also
	 * contain an underscore, the requested date and a hyphen in a row. For a date D and suffix S,
	 * a name like export_D-1S.zip is kept, while export_D.zip is dropped for lacking the hyphen.
	 */
	private static boolean isRelevantFile(java.nio.file.Path path, String date, String[] requestedSuffixes) {
		String fileName = path.getFileName().toString();
		if (!StringUtils.endsWithOneOf(StringUtils.stripSuffix(fileName, ".zip"), requestedSuffixes)) {
			return false;
		}
		return fileName.contains("_%s-".formatted(date));
	}
}
