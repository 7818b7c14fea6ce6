package com.melnevo.index.s3;

import java.util.Comparator;
import java.util.List;

import org.solmerio.lib.commons.string.StringUtils;
import org.solmerio.lib.commons.utils.UtilsInstantiationNotSupportedException;

import com.melnevo.core.config.MelnevoSystemProperties;

import software.amazon.awssdk.regions.Region;

/** Determines the signing region of S3 clients from the endpoint they talk to. */
public final class S3RegionUtils {

	private S3RegionUtils() {
		throw new UtilsInstantiationNotSupportedException();
	}

	/**
	 * Extracts the region from the base URI of an S3 endpoint: the AWS region the URI names, else one of the custom
	 * regions configured by {@link MelnevoSystemProperties#CUSTOM_AWS_REGIONS} that it names, else the region of this
	 * server instance ({@link MelnevoSystemProperties#AWS_REGION}) or the default region.
	 */
	public static Region extractRegionFromBaseUri(String baseUri) {
		// Longer ids first, so that e.g. "us-east-1" does not shadow a longer id containing it.
		List<Region> regions = Region.regions().stream()
				.sorted(Comparator.comparingInt((Region region) -> region.id().length()).reversed()).toList();
		for (Region region : regions) {
			if (StringUtils.containsIgnoreCase(baseUri, region.id())) {
				return region;
			}
		}
		String customRegions = MelnevoSystemProperties.CUSTOM_AWS_REGIONS.getValue();
		if (!StringUtils.isEmpty(customRegions)) {
			for (String customRegion : customRegions.split(",")) {
				if (!customRegion.isBlank() && StringUtils.containsIgnoreCase(baseUri, customRegion.strip())) {
					return Region.of(customRegion.strip());
				}
			}
		}
		return MelnevoSystemProperties.AWS_REGION.getValue().map(Region::of).orElse(Region.US_WEST_2);
	}
}
