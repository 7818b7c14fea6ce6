package com.melnevo.core.analysis.configuration.model.connectors;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.configuration.model.ConfigurationInitializationContext;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.lib.commons.assertion.CCSMAssert;

import com.melnevo.core.analysis.configuration.ConnectorValidationException;
import com.melnevo.core.analysis.configuration.ProjectConfigurationException;

/**
 * A reusable part of connector descriptors (e.g. the account settings), referenced by a field marked with
 * {@link ExposeConnectorModule}. Its options are fields marked with the config annotation.
 */
public abstract class ConnectorModuleBase {

	/** Adds the module's indexes and triggers to the project being created. */
	protected abstract void configureProjectInternal(ProjectCreationProxy proxy)
			throws ProjectConfigurationException;

	/** Validates the module's settings. */
	protected abstract void validate(ConfigurationInitializationContext context)
			throws ConnectorValidationException;

	/** Validates the modules the given connector descriptor exposes. */
	public static void validateModules(Object descriptor, ConfigurationInitializationContext context)
			throws ConnectorValidationException {
		for (ConnectorModuleBase module : getExposedModules(descriptor)) {
			module.validate(context);
		}
	}

	/** Adds the indexes and triggers of the modules the given connector descriptor exposes to the project. */
	public static void configureModules(Object descriptor, ProjectCreationProxy proxy)
			throws ProjectConfigurationException {
		for (ConnectorModuleBase module : getExposedModules(descriptor)) {
			module.configureProjectInternal(proxy);
		}
	}

	/** Returns the modules held by the fields of the descriptor marked with {@link ExposeConnectorModule}. */
	private static List<ConnectorModuleBase> getExposedModules(Object descriptor) {
		List<ConnectorModuleBase> modules = new ArrayList<>();
		for (Class<?> clazz = descriptor.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				if (!field.isAnnotationPresent(ExposeConnectorModule.class)) {
					continue;
				}
				try {
					field.setAccessible(true);
					if (field.get(descriptor) instanceof ConnectorModuleBase module) {
						modules.add(module);
					}
				} catch (IllegalAccessException e) {
					CCSMAssert.fail("Error reading connector module " + field + ": " + e.getMessage());
				}
			}
		}
		return modules;
	}
}
