package com.melnevo.ui.user.avatar;

import com.melnevo.core.permissions.roles.EBasicPermission;
import com.melnevo.core.permissions.roles.EBasicPermissionScope;
import com.melnevo.core.user.User;
import com.melnevo.core.user.UserIndex;
import com.melnevo.core.utils.XXHashUtils;
import com.melnevo.index.helper.ImageUtil;
import com.melnevo.ui.user.avatar.AvatarIndex;
import com.melnevo.ui.user.avatar.EAvatarSize;
import com.melnevo.service.base.ApiBase;
import com.melnevo.service.framework.authorization.RequiresNoPermission;
import com.melnevo.service.framework.cache.Cache;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.resources.Resource;
import org.solmerio.lib.commons.resources.ResourceException;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.imgscalr.Scalr;
import org.jetbrains.annotations.VisibleForTesting;

/**
 * Allows accessing and setting user's avatars via a REST API
 */
@Path("api/users/{user}/avatar")
public class UserAvatarService extends ApiBase {

	/** Path parameter for the user argument */
	private static final String USER_PATH_PARAMETER = "user";

	/** Full generic media type. */
	@VisibleForTesting
	static final String GENERIC_IMAGE = "image/*";

	/**
	 * Returns the image file that serves as the avatar for the user in the first path parameter.
	 *
	 * <p>
	 * Returns an image
	 * </p>
	 *
	 * @return A response that contains the image binary data or a generated default image.
	 * @throws BadRequestException
	 *             if the requested size is invalid.
	 */
	@GET
	@RequiresNoPermission()
	@Operation(summary = "Get user avatar image", description = "Returns the image file that serves as the avatar for the user in the first path parameter.", tags = {
			"Avatars", "Users" })
	@Cache(maxAge = 1)
	@Produces(GENERIC_IMAGE)
	public Response getUserAvatar(@PathParam(USER_PATH_PARAMETER) String username,
			@Parameter(description = "Controls the least size of the image.", required = true) @QueryParam("size") String avatarSize,
			@Parameter(description = "Hash of the avatar to improve caching. Can be set to an arbitrary string but should change when the image has been updated.", required = true) @QueryParam("avatar-hash") String avatarHash)
			throws StorageException {
		// The built-in import users are answered from a bundled SVG before any index is opened,
		// whatever the size parameter holds.
		if (isMelnevoUser(username)) {
			return Response.ok(readMelnevoImportAvatar()).type("image/svg+xml").build();
		}

		AvatarIndex avatarIndex = openGlobalIndex(AvatarIndex.class);
		UserIndex userIndex = openGlobalIndex(UserIndex.class);

		// For unknown users the size parameter is never parsed, so an invalid size only causes a
		// 400 for existing users.
		User user = userIndex.getUser(username);
		if (user == null) {
			return getOrCreateDefaultAvatar(username, avatarIndex);
		} else {
			return getImage(avatarIndex, username, user, getAvatarSize(avatarSize));
		}
	}

	private static boolean isMelnevoUser(String username) {
		return "Melnevo import".equals(username) || "Melnevo".equals(username);
	}

	/**
	 * Uploads the image file given in the multipart called 'avatar' as the avatar of the user in the first path
	 * parameter.
	 * <p>
	 * Requires the permission to edit the user, except if the path parameter is the current logged in user.
	 * </p>
	 *
	 * @param uploadedImageInputStream
	 *            The user's input stream of the uploaded avatar picture.
	 */
	@PUT
	@RequiresNoPermission(description = "Users can change their own avatar only but admin users can change someone else's avatar.")
	@Operation(summary = "Update user avatar image", description = "Uploads the image file given in the multipart called 'avatar' as the avatar of the user in the first path parameter.", tags = {
			"Avatars", "Users" })
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public void updateUserAvatar(@PathParam(USER_PATH_PARAMETER) String username,
			@Parameter(description = "User avatar image") @FormDataParam("avatar") InputStream uploadedImageInputStream)
			throws StorageException {
		// Users changing their own avatar need no permission; any other target requires EDIT
		// permission on that user, which throws if missing.
		if (!getUser().getUsername().equals(username)) {
			getPermissions().checkBasicPermission(EBasicPermissionScope.USERS, username, EBasicPermission.EDIT);
		}

		byte[] avatarPicture;
		try {
			avatarPicture = FileSystemUtils.readStreamBinary(uploadedImageInputStream);
		} catch (IOException ex) {
			throw new InternalServerErrorException("Could not read uploaded image file", ex);
		}

		// An empty upload is rejected before any index write, so an existing avatar is never
		// replaced by nothing.
		if (avatarPicture.length == 0) {
			throw new BadRequestException("No valid image file upload given");
		}

		AvatarIndex avatarIndex = openGlobalIndex(AvatarIndex.class);

		try {
			updateThumbnail(username, avatarIndex, avatarPicture);
		} catch (IOException e) {
			throw new InternalServerErrorException("Unable to generate avatar thumbnails.", e);
		}
		// The hash is taken from the stored ORIGINAL bytes, which after upscaling are the
		// re-encoded JPEG, not the uploaded bytes.
		updateUserAvatarHash(username, avatarIndex.getImage(username, EAvatarSize.ORIGINAL));
	}

	/**
	 * Updates (replaces) the user avatar pictures
	 *
	 * @param avatarPicture
	 *            the user's avatar picture.
	 */
	@VisibleForTesting
	static void updateThumbnail(String username, AvatarIndex avatarIndex, byte[] avatarPicture) throws IOException, StorageException {
		changeImage(avatarPicture, avatarIndex, username);
	}

	/**
	 * Changes image for the user by storing all sizes in the index. Too small images are first scaled up using the
	 * original image.
	 */
	private static void changeImage(byte[] originalImage, AvatarIndex index, String username) throws IOException, StorageException {
		BufferedImage image = ImageUtil.createBufferedImage(originalImage);
		// Images smaller than MAX_SIZE on either side are scaled so the shorter side reaches
		// MAX_SIZE, keeping the aspect ratio; with MAX_SIZE 200, a 100x50 image has factor 4 and
		// becomes 400x200.
		if (image.getWidth() < EAvatarSize.MAX_SIZE || image.getHeight() < EAvatarSize.MAX_SIZE) {
			double factor = ((double) EAvatarSize.MAX_SIZE) / Math.min(image.getWidth(), image.getHeight());

			image = Scalr.resize(image, (int) Math.ceil(factor * image.getWidth()),
					(int) Math.ceil(factor * image.getHeight()));
			// Only upscaled images are re-encoded as JPEG; larger uploads are stored with their
			// original bytes and format.
			originalImage = ImageUtil.createJpegBytes(image);
		}
		index.putImage(username, EAvatarSize.ORIGINAL, originalImage);
		// Thumbnails come from the possibly upscaled image, so every thumbnail size is at most
		// MAX_SIZE and needs no upscaling.
		regenerateThumbnails(image, index, username);
	}

	/** Parses the given size string and assigns an according resolution */
	private static EAvatarSize getAvatarSize(String size) throws BadRequestException {
		// Matching ignores case, so "small" and "SMALL" both work; null or unknown text gives a
		// 400.
		EAvatarSize result = EnumUtils.valueOfIgnoreCase(EAvatarSize.class, size);
		if (result == null) {
			throw new BadRequestException("Invalid size given: " + size);
		}
		return result;
	}

	private static Response getImage(AvatarIndex avatarIndex, String username, User user, EAvatarSize size) throws StorageException {
		byte[] image = avatarIndex.getImage(username, size);
		if (image != null) {
			return Response.ok(image).type(GENERIC_IMAGE).build();
		}
		// The fallback is keyed by the full name, not the login, so the generated initials come
		// from the displayed name.
		return getOrCreateDefaultAvatar(user.getFullName(), avatarIndex);
	}

	private static Response getOrCreateDefaultAvatar(String username, AvatarIndex avatarIndex) throws StorageException {
		// Generated avatars are cached in the index by name, so each one is rendered only once;
		// later color or template changes do not reach names already stored.
		byte[] imageBytes = avatarIndex.getDefaultImage(username);
		if (imageBytes == null) {
			imageBytes = GeneratedAvatarUtils.generateSvgAvatar(username);
			avatarIndex.putDefaultImage(username, imageBytes);
		}
		return Response.ok(imageBytes).type("image/svg+xml").build();
	}

	/** Returns the melnevo import avatar from the resources */
	private static byte[] readMelnevoImportAvatar() {
		if (!Resource.exists(UserAvatarService.class, "melnevo-import-avatar.svg")) {
			throw new InternalServerErrorException("Could not locate default avatar");
		}

		try {
			return Resource.of(UserAvatarService.class, "melnevo-import-avatar.svg").getAsByteArray();
		} catch (ResourceException e) {
			throw new InternalServerErrorException("Failed to read default avatar", e);
		}
	}

	/**
	 * Regenerates the pre-generated thumbnails from a scaled version from the given image.
	 */
	private static void regenerateThumbnails(BufferedImage image, AvatarIndex index, String username) throws IOException, StorageException {
		// Converting to RGB first lets images with alpha channels be written as JPEG thumbnails.
		image = ImageUtil.convertToRGB(image);
		for (EAvatarSize size : EAvatarSize.values()) {
			if (size.isThumbnail()) {
				BufferedImage scaledImage = Scalr.resize(image, Scalr.Method.ULTRA_QUALITY, size.getSize());
				index.putImage(username, size, ImageUtil.createJpegBytes(scaledImage));
			}
		}
	}

	/** Updates the user avatar hash with the given bytes. */
	private void updateUserAvatarHash(String username, byte[] imageBytes) throws StorageException {
		UserIndex userIndex = openGlobalIndex(UserIndex.class);
		User user = userIndex.getUser(username);
		// Avatars of users without a user entry are stored, but no hash is recorded for them.
		if (user == null) {
			return;
		}

		// Clients use this hash as the avatar-hash query value, so a new image yields a new URL
		// and older cached copies are bypassed.
		String hash = Long.toHexString(XXHashUtils.xxhash64(imageBytes));
		user.setAvatarHash(hash);
		userIndex.setUser(user, serviceInfo.getMessageBroker());
	}
}
