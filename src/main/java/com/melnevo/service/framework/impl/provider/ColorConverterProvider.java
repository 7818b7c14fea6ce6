/*
 * Turns string parameters into java.awt.Color objects through ColorUtils, wrapped in a
 * FunctionalConverter. A string that cannot be parsed becomes a BadRequestException naming the
 * parameter and value, while empty input yields null.
 */
package com.melnevo.service.framework.impl.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.awt.Color;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Provider to convert color strings to {@link Color} objects.
 */
@Provider
public class ColorConverterProvider implements ParamConverterProvider {

	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		// This also matches parameters declared as a supertype of Color, such as Object.
		if (rawType.isAssignableFrom(Color.class)) {
			return (ParamConverter<P>) new FunctionalConverter<>(annotations, value -> convert(value));
		}

		return null;
	}

	private static Color convert(String colorString) throws InvalidValueException {
		if (StringUtils.isEmpty(colorString)) {
			return null;
		}
		Color color = ColorUtils.fromString(colorString);
		// ColorUtils signals an unparseable string by returning null, which is turned into the
		// exception here.
		if (color == null) {
			throw new InvalidValueException(
					"Color value must either be of the form #AABBCC or a simple color name.");
		}
		return color;
	}

}
