/*
 * Runs the analysis steps in memory on the shop fixture and stores a project configuration. It
 * then feeds the two source files through the architecture scope synchronizer into the type
 * dependency index. Finally, it assesses the same architecture twice, with different policy XML,
 * and compares the violation counts.
 */
package com.melnevo.service.architecture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.shared.PublicProjectId;
import org.solmerio.engine.persistence.index.MetaIndex;

import com.melnevo.core.analysis.configuration.index.model.ProjectConfiguration;
import com.melnevo.core.concurrency.IParallelTaskExecutor;
import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepRunner;
import com.melnevo.index.architecture.ArchitectureAssessmentInfo;
import com.melnevo.index.architecture.incremental.ArchitectureScopeSynchronizer;
import com.melnevo.index.architecture.scope.ArchitectureDefinitionReader;
import com.melnevo.index.dependencies.BuildFileDependenciesTest;
import com.melnevo.index.dependencies.TypeDependencyIndex;
import com.melnevo.service.architecture.ArchitectureAssessmentComputer.AssessmentEnvironment;

/** Assesses an architecture against the dependencies that the analysis steps extracted from a small project. */
class ArchitectureAssessmentComputerTest {

	/** The architecture: app may use nothing (the default policy denies), so app/main.py using shop violates it. */
	private static final String ARCHITECTURE = """
			<solmerio-architecture xmlns="http://solmerio.cs.tum.edu/ns/architecture" file-based="true">
			  <component name="App" pos="0,0" dim="100,50">
			    <code-mapping regex="app/.*"/>
			  </component>
			  <component name="Shop" pos="0,100" dim="100,50">
			    <code-mapping regex="src/shop/.*"/>
			  </component>
			  %s
			</solmerio-architecture>
			""";

	/** A denied dependency is reported as a violation; allowing it leaves none. */
	@Test
	void deniedDependencyIsViolation() throws Exception {
		AnalysisStepRunner runner = new AnalysisStepRunner();
		BuildFileDependenciesTest.analyseShopProject(runner);
		// Puts a project configuration named shop into the runner's meta index before the
		// synchronizer runs on the same storage.
		runner.storage.openProjectIndex(MetaIndex.class, null)
				.setValue(new ProjectConfiguration("shop", PublicProjectId.of("shop"), null), ProjectConfiguration.class);
		// Only these two uniform paths are processed; cart.py falls under the Shop component's
		// regex and main.py under App's.
		runner.run(ArchitectureScopeSynchronizer.class, TypeDependencyIndex.class,
				List.of("src/shop/cart.py", "app/main.py"));

		// An empty policy slot leaves the default deny in place, which gives one violation;
		// inserting an allow element from App to Shop brings the count to zero.
		assertEquals(1, assess(runner, "").getViolationCount());
		assertEquals(0, assess(runner, "<allow source=\"App\" target=\"Shop\"/>").getViolationCount());
	}

	/**
	 * Parses the template with the policies inserted at the placeholder, under the path
	 * architectures/shop.architecture, and assesses it against the runner's storage with a
	 * same-thread executor; the other environment parts are null.
	 */
	private static ArchitectureAssessmentInfo assess(AnalysisStepRunner runner, String policies) throws Exception {
		return ArchitectureAssessmentComputer.computeAssessmentInfo(
				ArchitectureDefinitionReader.read("architectures/shop.architecture", ARCHITECTURE.formatted(policies)),
				null, new AssessmentEnvironment(runner.storage, null, null, null, IParallelTaskExecutor.sameThread()));
	}
}
