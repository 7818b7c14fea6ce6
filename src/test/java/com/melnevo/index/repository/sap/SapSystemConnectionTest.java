package com.melnevo.index.repository.sap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import com.melnevo.ui.RunningServer;

/** SAP system connections, configured as server options, without the SAP connector library (JCo) at hand. */
class SapSystemConnectionTest {

	/**
	 * A complete connection that fetches from the SAP system is validated by connecting to it: as JCo's native runtime is
	 * missing, it is refused with that reason.
	 */
	@Test
	void connectionToSapSystemIsRefusedWithoutJco() throws Exception {
		RunningServer server = RunningServer.get();
		HttpResponse<String> put = server.send(server.request("options/server/sap.abap.system%2Ferp")
				.header("Content-Type", "application/json").PUT(HttpRequest.BodyPublishers.ofString(
						"{\"fetchFromSapSystem\": true, \"jcoAshost\": \"sap.example\", \"jcoSysnr\": \"00\", "
								+ "\"jcoR3Name\": \"ERP\", \"jcoClient\": \"001\", \"jcoUser\": \"melnevo\", "
								+ "\"jcoPasswd\": \"secret\"}")), "admin:" + server.adminKey);
		assertEquals(400, put.statusCode(), put.body());
		assertTrue(put.body().contains("The SAP JCo library is not loaded"), put.body());
	}
}
