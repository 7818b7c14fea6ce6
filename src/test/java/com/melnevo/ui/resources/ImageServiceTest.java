package com.melnevo.ui.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.net.http.HttpRequest;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** Images of the web UI are served without login from the UI's assets. */
class ImageServiceTest {

	/** An image the assets do not hold is not found (and needs no login to find that out). */
	@Test
	void unknownImageIsNotFound() throws Exception {
		RunningServer server = RunningServer.get();
		URI image = URI.create(server.api.replace("api/", "images/no-such-web-test-image.png"));
		assertEquals(404, server.send(HttpRequest.newBuilder(image), null).statusCode());
	}
}
