package org.solmerio.lib.commons.graph;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.solmerio.lib.commons.io.ProcessUtils;

/** Renders graphs in the DOT language with the Graphviz "dot" executable, which must be on the PATH. */
public class GraphvizGenerator {

	/** Seconds after which rendering is aborted. */
	private static final int TIMEOUT_SECONDS = 120;

	/** Renders the DOT graph to an image. */
	public BufferedImage generateImage(String dotGraph) throws GraphvizException {
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		int returnCode;
		try {
			returnCode = ProcessUtils.execute(
					new ProcessBuilder("dot", "-T" + EGraphvizOutputFormat.PNG.getFileExtension()), dotGraph,
					TIMEOUT_SECONDS, stream -> stream.transferTo(image), stream -> stream.transferTo(errors));
		} catch (IOException e) {
			throw new GraphvizException("Could not run Graphviz (dot): " + e.getMessage(), e);
		}
		if (returnCode != 0) {
			throw new GraphvizException("Graphviz failed with exit code " + returnCode + ": "
					+ errors.toString(ProcessUtils.CONSOLE_CHARSET));
		}
		try {
			BufferedImage result = ImageIO.read(new ByteArrayInputStream(image.toByteArray()));
			if (result == null) {
				throw new GraphvizException("Graphviz produced no readable image");
			}
			return result;
		} catch (IOException e) {
			throw new GraphvizException("Could not read the image rendered by Graphviz", e);
		}
	}
}
