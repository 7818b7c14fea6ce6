package com.melnevo.service.reports.slides;

import com.melnevo.index.quality_report.ImageSlideIndex;

import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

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
