package com.melnevo.migration.analysis_profile.finding;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.solmerio.lib.commons.collections.CollectionUtils;

import com.melnevo.core.migration.IJsonMigration;
import com.melnevo.core.migration.MigrationException;

import tools.jackson.databind.node.ObjectNode;

/**
 * Migrates the findings (check enablements) of analysis profiles by data files read from the classpath: tab separated
 * lines, one per check, relative to a location (e.g. {@code /META-INF/migrations/sonarlint/}) and named after the
 * profile version the data describes. A missing data file yields no migrations.
 * <ul>
 * <li>{@code quality-indicator-and-category-<version>.tsv}: check id, old analysis group, new analysis group</li>
 * <li>{@code readable-name-to-id-<version>.tsv}: readable check name, check id, analysis group</li>
 * </ul>
 */
public class DataDrivenFindingMigration implements IJsonMigration {

	/** The migrations of the single checks. */
	private final List<IJsonMigration> innerMigrations;

	private DataDrivenFindingMigration(List<IJsonMigration> innerMigrations) {
		this.innerMigrations = innerMigrations;
	}

	/**
	 * Returns the migration moving checks (with their enablement) to their new analysis groups as described by the data
	 * of the given version.
	 *
	 * @param removeOldOption whether the checks are removed from their old groups (else they are copied)
	 */
	public static DataDrivenFindingMigration migrateQualityIndicatorAndCategory(Class<?> resourceBase,
			String location, int version, boolean removeOldOption) {
		List<IJsonMigration> migrations = new ArrayList<>();
		for (String[] columns : readData(resourceBase, location + "quality-indicator-and-category-" + version + ".tsv", 3)) {
			if (!columns[1].equals(columns[2])) {
				migrations.add(new ConfigurationOptionReplacement(columns[0], columns[1], columns[0], columns[2],
						removeOldOption));
			}
		}
		return new DataDrivenFindingMigration(migrations);
	}

	/** Returns the migrations renaming checks from their readable names to their ids, as described by the data. */
	public static List<IJsonMigration> migrateFromReadableNameToIds(Class<?> resourceBase, String location,
			int version) {
		List<IJsonMigration> migrations = new ArrayList<>();
		for (String[] columns : readData(resourceBase, location + "readable-name-to-id-" + version + ".tsv", 3)) {
			migrations.add(new ConfigurationOptionReplacement(columns[0], columns[1], columns[2]));
		}
		return migrations;
	}

	/**
	 * Returns one migration per line (with at least {@code minColumns} columns) of the data file at the path, if it
	 * exists.
	 */
	public static List<IJsonMigration> migrationsFromData(Class<?> resourceBase, String path, int minColumns,
			Function<String[], IJsonMigration> migrationOfLine) {
		return CollectionUtils.map(readData(resourceBase, path, minColumns), migrationOfLine);
	}

	/** Reads the tab separated lines (with at least the given number of columns) of the data file, if it exists. */
	public static List<String[]> readData(Class<?> resourceBase, String path, int minColumns) {
		List<String[]> lines = new ArrayList<>();
		try (InputStream stream = resourceBase.getResourceAsStream(path)) {
			if (stream == null) {
				return lines;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String[] columns = line.split("\t");
				if (columns.length >= minColumns && !line.startsWith("#")) {
					lines.add(columns);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Could not read migration data " + path, e);
		}
		return lines;
	}

	/** Returns the migrations of the single checks. */
	public List<IJsonMigration> getInnerMigrations() {
		return innerMigrations;
	}

	@Override
	public void migrateJson(ObjectNode analysisProfile) throws MigrationException {
		for (IJsonMigration migration : innerMigrations) {
			migration.migrateJson(analysisProfile);
		}
	}
}
