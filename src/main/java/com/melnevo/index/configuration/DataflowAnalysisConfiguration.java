package com.melnevo.index.configuration;

import com.melnevo.core.analysis.configuration.model.AnalysisConfigurationBase;

/**
 * Configuration of the data flow analyses of code other than the taint analysis (which
 * {@link TaintAnalysisConfiguration} configures). This program has no analysis step for them, so the configuration
 * only registers itself in the templates and creates no indexes or triggers.
 */
public class DataflowAnalysisConfiguration extends AnalysisConfigurationBase {
}
