package com.melnevo.service.reports.slides;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.UUID;

import org.solmerio.engine.persistence.store.StorageException;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.quality_report.ImageSlideIndex;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresBasicPermission;

import io.swagger.v3.oas.annotations.Operation;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

/** Uploads and serves the images shown on the slides of a report, stored in the {@link ImageSlideIndex}. */
@Path(ReportImageService.PATH)
public class ReportImageService extends ApiBase {

	/** The path of this service, below which each image is served under its key. */
	static final String PATH = "api/reports/{reportId}/images";

	/** Returns the URL (relative to the server's root) under which the image with the given key is served. */
	public static String getFullUrlForImageKey(String reportId, String imageKey) {
		return PATH.replace("{reportId}", reportId) + "/" + imageKey;
	}

	/** Returns the image with the given key. */
	@GET
	@Path("{imageKey}")
	@Operation(summary = "Returns an image of a slide of the report", tags = { "Reporting", "Slides" })
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId",
			permissions = EBasicPermission.VIEW)
	public Response getImage(@PathParam("imageKey") String imageKey) throws StorageException, IOException {
		byte[] image = openGlobalIndex(ImageSlideIndex.class).getSlideImage(imageKey);
		if (image == null || image.length == 0) {
			throw new NotFoundException("Image " + imageKey + " not found");
		}
		String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image));
		return Response.ok(image,
				type == null || !type.startsWith("image/") ? MediaType.APPLICATION_OCTET_STREAM : type).build();
	}

	/** Stores the image of the request body and returns the key under which it is served. */
	@POST
	@Consumes({ "image/*", MediaType.APPLICATION_OCTET_STREAM })
	@Operation(summary = "Uploads an image for a slide of the report and returns its key", tags = { "Reporting",
			"Slides" })
	@RequiresBasicPermission(scope = EBasicPermissionScope.REPORTS, entityPathParameter = "reportId",
			permissions = EBasicPermission.EDIT)
	public String uploadImage(byte[] image) throws StorageException {
		if (image == null || image.length == 0) {
			throw new BadRequestException("No image given");
		}
		String imageKey = UUID.randomUUID().toString();
		openGlobalIndex(ImageSlideIndex.class).storeSlideImage(imageKey, image);
		return imageKey;
	}
}
