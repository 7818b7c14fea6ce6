package com.melnevo.ui.user.avatar;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melnevo.index.helper.ImageUtil;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.js_export.ExportAsType;
import org.solmerio.lib.commons.math.MathUtils;
import org.imgscalr.Scalr;

/**
 * Information on avatars for a user. Instances are stored with any changes so
 * that the crop information and the original image is available.
 */
public class AvatarData implements Serializable {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Dimensions of the crop rectangle. Origin is at top left corner. If negative,
	 * means that original image has not yet been uploaded.
	 */
	// export this type explicitly as TypeScript's Rectangle does not conform to our
	// mapping of its actual functionality.
	@JsonProperty("cropDimensions")
	private @ExportAsType("{x: number, y: number}") Rectangle cropDimensions = new Rectangle(0, 0, -1, -1);

	/** Original image size */
	@JsonProperty("originalSize")
	private @ExportAsType("{width: number, height: number}") Dimension originalSize = new Dimension(0, 0);

	/** Username of the user. */
	@JsonProperty("username")
	private final String username;

	/** Ctor. */
	public AvatarData(String username) {
		this.username = username;
	}

	/**
	 * Changes avatar image (sets new original and resets crop dimensions to default
	 * and regenerates all images)
	 */
	public void changeImage(byte[] originalImageBytes, AvatarIndex avatarIndex) throws IOException, StorageException {
		BufferedImage newOriginal = ImageUtil.createBufferedImage(originalImageBytes);

		// Images smaller than the largest thumbnail on either side are upscaled so that every
		// thumbnail can be cut from a square of at least MAX_SIZE. For example, 150x600 with
		// MAX_SIZE 300 gives a factor of 2.0 and a result of 300x1200.
		if (newOriginal.getWidth() < EAvatarSize.MAX_SIZE || newOriginal.getHeight() < EAvatarSize.MAX_SIZE) {
			// Scaling by the shorter edge keeps the aspect ratio and brings that edge exactly to
			// MAX_SIZE. Math.ceil keeps the other edge from rounding below it.
			double scaleFactor = (double) EAvatarSize.MAX_SIZE
					/ Math.min(newOriginal.getWidth(), newOriginal.getHeight());
			newOriginal = Scalr.resize(newOriginal, (int) Math.ceil(scaleFactor * newOriginal.getWidth()),
					(int) Math.ceil(scaleFactor * newOriginal.getHeight()));
			// The stored original is replaced by the upscaled JPEG, so later crops read the
			// enlarged image and the crop bounds fit it.
			originalImageBytes = createJpegBytes(newOriginal);
		}

		this.originalSize = new Dimension(newOriginal.getWidth(), newOriginal.getHeight());

		// new crop rectangle is smallest square covering complete image
		int shortestEdge = Math.min(newOriginal.getWidth(), newOriginal.getHeight());
		// The crop starts at the top-left corner, so on non-square images the right or bottom part
		// is left out by default.
		this.cropDimensions = new Rectangle(0, 0, shortestEdge, shortestEdge);

		// The original must be stored before the thumbnails, because changeCropDimensions later
		// reloads it from the index.
		avatarIndex.putImage(username, EAvatarSize.ORIGINAL, originalImageBytes);
		regenerateThumbnails(newOriginal, avatarIndex);
	}

	/** Creates thumbnails based on the original and saves them to the index. */
	private void regenerateThumbnails(BufferedImage original, AvatarIndex avatarIndex)
			throws IOException, StorageException {
		// Flattening to RGB before cropping drops transparency, which JPEG output cannot hold.
		original = convertToRGB(original);

		BufferedImage cropped = Scalr.crop(original, cropDimensions.x, cropDimensions.y, cropDimensions.width,
				cropDimensions.height);
		for (EAvatarSize mode : EAvatarSize.values()) {
			if (!mode.isThumbnail()) {
				continue;
			}

			// Each thumbnail is resized as a whole from the cropped image; a square crop gives a
			// square thumbnail of mode.getSize() pixels.
			BufferedImage resized = Scalr.resize(cropped, Scalr.Method.ULTRA_QUALITY, mode.getSize());
			avatarIndex.putImage(username, mode, createJpegBytes(resized));
		}

		// Crop data is persisted only after every thumbnail is written, so an exception midway
		// leaves the old data stored.
		avatarIndex.putAvatarData(this);
	}

	/**
	 * Converts a given image to an RGB-colored BufferedImage without an alpha
	 * channel.
	 */
	private static BufferedImage convertToRGB(BufferedImage original) {
		BufferedImage newImage = new BufferedImage(original.getWidth(), original.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		Graphics graphics = newImage.getGraphics();
		try {
			graphics.drawImage(original, 0, 0, null);
		} finally {
			graphics.dispose();
		}
		return newImage;
	}

	/** Creates a JPEG from the given image. */
	private static byte[] createJpegBytes(BufferedImage original) throws IOException {
		if (original.getColorModel().hasAlpha()) {
			original = convertToRGB(original);
		}

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		// Explicit compression with high quality
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(0.95f);

		MemoryCacheImageOutputStream output = new MemoryCacheImageOutputStream(outputStream);
		writer.setOutput(output);
		writer.write(null, new IIOImage(original, null, null), param);
		writer.dispose();
		output.close();
		return outputStream.toByteArray();
	}

	/**
	 * Changes the crop information if the given dimensions differ from the current
	 * ones.
	 */
	public void changeCropDimensions(Rectangle newCrop, AvatarIndex avatarIndex)
			throws StorageException, IOException {
		// Rectangle.equals compares position and size, so an unchanged crop skips all decoding and
		// writing.
		if (newCrop.equals(cropDimensions)) {
			return;
		}

		byte[] originalImageBytes = avatarIndex.getImage(username, EAvatarSize.ORIGINAL);
		// With no original image stored there is nothing to crop; the new crop is then discarded
		// rather than saved.
		if (originalImageBytes == null) {
			return;
		}
		cropDimensions = newCrop;
		BufferedImage original = ImageUtil.createBufferedImage(originalImageBytes);
		fitCropDimensions(original);

		regenerateThumbnails(original, avatarIndex);
	}

	/** Fits the crop dimensions of the loaded image. */
	private void fitCropDimensions(BufferedImage original) {
		int originalWidth = original.getWidth();
		int originalHeight = original.getHeight();

		// Width and height are clamped first because the allowed x and y ranges depend on them. A
		// crop is never smaller than MAX_SIZE and never larger than the image, e.g. width 900 on
		// an 800-wide image becomes 800.
		cropDimensions.width = MathUtils.constrainValue(cropDimensions.width, EAvatarSize.MAX_SIZE, originalWidth);
		cropDimensions.height = MathUtils.constrainValue(cropDimensions.height, EAvatarSize.MAX_SIZE, originalHeight);
		// Keeps the rectangle inside the image; with width 300 on an 800-wide image, x may range
		// only from 0 to 500.
		cropDimensions.x = MathUtils.constrainValue(cropDimensions.x, 0, originalWidth - cropDimensions.width);
		cropDimensions.y = MathUtils.constrainValue(cropDimensions.y, 0, originalHeight - cropDimensions.height);
	}

	/** Returns username. */
	public String getUsername() {
		return username;
	}

	/** Return dimensions of the crop rectangle */
	public Rectangle getCropDimensions() {
		return cropDimensions;
	}
}
