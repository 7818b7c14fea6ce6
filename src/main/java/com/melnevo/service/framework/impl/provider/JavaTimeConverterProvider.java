/*
 * Converts string parameters into java.time values by looking up the requested class in a fixed
 * table of parse functions. Types not in the table are declined with null. Each conversion runs
 * inside a FunctionalConverter, so a DateTimeException from parsing becomes an
 * InvalidValueException and then a BadRequestException naming the parameter and value.
 */
package com.melnevo.service.framework.impl.provider;

import jakarta.ws.rs.ext.ParamConverter;
import jakarta.ws.rs.ext.ParamConverterProvider;
import jakarta.ws.rs.ext.Provider;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.MonthDay;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.Period;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.function.Function;

/**
 * Provider-interface to handle conversions from {@link String} to temporal objects (e.g. {@link Instant},
 * {@link LocalDateTime}, {@link MonthDay}, ...). Most of these classes have a {@code parse} method, which we can use in
 * the converter.
 */
@Provider
public class JavaTimeConverterProvider implements ParamConverterProvider {

	/**
	 * Lookup is by exact class, so only these fourteen classes are matched, not their supertypes.
	 * ZoneId and ZoneOffset use of() because it is their parsing factory.
	 */
	private static final Map<Class<?>, Function<String, ?>> CONVERTERS = Map.ofEntries(
			Map.entry(Instant.class, JavaTimeConverterProvider::convertInstant),
			Map.entry(LocalDate.class, LocalDate::parse),
			Map.entry(LocalTime.class, LocalTime::parse),
			Map.entry(LocalDateTime.class, LocalDateTime::parse),
			Map.entry(ZonedDateTime.class, ZonedDateTime::parse),
			Map.entry(OffsetDateTime.class, OffsetDateTime::parse),
			Map.entry(Duration.class, Duration::parse),
			Map.entry(Period.class, Period::parse),
			Map.entry(MonthDay.class, MonthDay::parse),
			Map.entry(OffsetTime.class, OffsetTime::parse),
			Map.entry(Year.class, Year::parse),
			Map.entry(YearMonth.class, YearMonth::parse),
			Map.entry(ZoneId.class, ZoneId::of),
			Map.entry(ZoneOffset.class, ZoneOffset::of));

	@Override
	public <P> ParamConverter<P> getConverter(Class<P> rawType, Type genericType, Annotation[] annotations) {
		Function<String, ?> converter = CONVERTERS.get(rawType);
		if (converter == null) {
			return null;
		}
		// The lambda captures rawType so that convert can cast the untyped parse result to the
		// requested class.
		return new FunctionalConverter<>(annotations,
				(String value) -> convert(value, rawType, converter));
	}

	private static Instant convertInstant(String value) {
		try {
			// Instant accepts two forms: a plain long is read as epoch milliseconds, so "1500" is
			// 1.5 seconds after the epoch, and anything else falls back to the ISO-8601 form of
			// Instant.parse.
			long millis = Long.parseLong(value);
			return Instant.ofEpochMilli(millis);
		} catch (NumberFormatException e) {
			return Instant.parse(value);
		}
	}

	private static <T> T convert(String value, Class<T> target, Function<String, ?> converter) throws InvalidValueException {
		try {
			// DateTimeParseException and the zone errors of ZoneId.of are subclasses of
			// DateTimeException, so this one catch covers parse failures of every table entry.
			return target.cast(converter.apply(value));
		} catch (DateTimeException e) {
			throw new InvalidValueException("Unable to parse '%s' to %s".formatted(value, target), e);
		}
	}
}
