package com.melnevo.service.reports.slides;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.index.quality_report.ImageSlideIndex;
import com.melnevo.index.quality_report.QualityReportsIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import org.solmerio.engine.service.error.BadRequestException;

/**
 * Helper service that returns images of image slides when the slide id is not
 * known.
 */
@Path("api/reports/%7BreportId%7D/slides/")
public class ImageSlideServiceHotfix extends ApiBase {

	@GET
	@Path("image-slide/images/{imageId}")
	@Operation(summary = "Returns an image for a image slide with unknown slide id. This service is only intended for a "
			+ "hotfix and will be removed very soon.", tags = { "Reporting", "Slides" })
	@Produces({ "image/png", "image/jpg", "image/gif", "image/tiff" })
	@RequiresNoPermission
	public Response getSlideImage(@PathParam("imageId") String imageId)
			throws StorageException, BadRequestException {
		// The report is not part of the path, so an image that reports show is served only to a caller who may view
		// one of them; otherwise the check of the first of them fails.
		List<String> reportIds = openGlobalIndex(QualityReportsIndex.class, null).getIdsOfReportsUsingImage(imageId);
		if (reportIds.stream().noneMatch(reportId -> getPermissions().hasBasicPermission(EBasicPermissionScope.REPORTS,
				reportId, EBasicPermission.VIEW))) {
			getPermissions().checkBasicPermissionForAll(EBasicPermissionScope.REPORTS, reportIds, EBasicPermission.VIEW);
		}
		ImageSlideIndex imageSlideIndex = openGlobalIndex(ImageSlideIndex.class, null);

		byte[] image = imageSlideIndex.getSlideImage(imageId);

		if (image == null || image.length == 0) {
			throw new BadRequestException("Requested image not found on server");
		}

		return Response.ok().entity((StreamingOutput) output -> {
			output.write(image);
			output.flush();
		}).build();
	}

}
