/*
 * Serves a GET endpoint that needs no login and is hidden from the generated OpenAPI docs. It
 * reports the current and minimum supported service API version numbers together with an
 * administrator contact URL read from the global server options.
 */
package com.melnevo.service.version;

import com.melnevo.core.option.server.ServerOptionIndex;
import com.melnevo.core.option.server.ServerOptionRegistry;
import com.melnevo.core.options.AdminContactUrlOption;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authentication.RequiresNoLogin;
import com.melnevo.service.framework.versioning.LegacyApi;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.Operation;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A service that returns information about the legacy service API.
 */
@Hidden
@LegacyApi
@Path("service-api-info")
public class LegacyServiceApiInfoService extends ApiBase {

  /**
   * Returns information about the current service API.
   */
  @GET
  @Operation(summary = "Get API version", description = "Returns information about the service API.")
  @RequiresNoLogin
  public ServiceApiInfo getApiVersion() throws StorageException {
    // Fallback sent to clients when no admin contact option is stored or its URL is empty; only a
    // non-empty configured URL replaces it.
    String adminContextUrl = "<no admin contact provided>";

    ServerOptionIndex serverOptionIndex = openGlobalIndex(ServerOptionIndex.class);
    AdminContactUrlOption option = ServerOptionRegistry.getInstance()
            .getServerOption("admin.contact.url", AdminContactUrlOption.class, serverOptionIndex);
    if (option != null && !StringUtils.isEmpty(option.url)) {
      adminContextUrl = option.url;
    }

    // Both version numbers come from the version enum rather than from storage, so only the
    // contact URL depends on the server option index.
    return new ServiceApiInfo(EServiceApiVersion.CURRENT_VERSION.getVersionNumber(),
            EServiceApiVersion.MIN_SUPPORTED_VERSION.getVersionNumber(), adminContextUrl);
  }

}
