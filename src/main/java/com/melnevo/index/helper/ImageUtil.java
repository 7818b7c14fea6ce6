package com.melnevo.index.helper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Helpers to read, convert and encode raster images. */
public final class ImageUtil {

	private ImageUtil() {
		// utility class
	}

	/**
	 * Reads an image from its encoded bytes (any format ImageIO supports).
	 *
	 * @throws IOException
	 *             if the bytes are no readable image
	 */
	public static BufferedImage createBufferedImage(byte[] imageBytes) throws IOException {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(imageBytes));
		if (image == null) {
			throw new IOException("The data is no supported image.");
		}
		return image;
	}

	/** Returns the image as RGB image without alpha channel; transparent parts become white. */
	public static BufferedImage convertToRGB(BufferedImage image) {
		if (image.getType() == BufferedImage.TYPE_INT_RGB) {
			return image;
		}
		BufferedImage rgbImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = rgbImage.createGraphics();
		try {
			graphics.drawImage(image, 0, 0, Color.WHITE, null);
		} finally {
			graphics.dispose();
		}
		return rgbImage;
	}

	/** Encodes the image as JPEG (converting it to RGB first). */
	public static byte[] createJpegBytes(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!ImageIO.write(convertToRGB(image), "jpg", out)) {
			throw new IOException("No JPEG writer available.");
		}
		return out.toByteArray();
	}
}
