package com.melnevo.index.dependencies;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.dependencies.DependencySynchronizer;
import org.solmerio.engine.index.dependencies.TypeDeltaIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;

import com.melnevo.core.runtime.impl.analysis.step.AnalysisStepRunner;
import com.melnevo.index.dependencies.python.PyProjectTomlSynchronizer;
import com.melnevo.index.resource.TokenElementIndex;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ELanguage;

/** Runs the dependency steps that the architecture analysis registers, in their order, on a small project. */
public class BuildFileDependenciesTest {

	/**
	 * The packages that a pyproject.toml declares (setuptools with a package-dir) resolve the imports of another
	 * file to the package's files, so the file dependency is listed.
	 */
	@Test
	void pyprojectPackagesResolveImports() throws Exception {
		AnalysisStepRunner runner = new AnalysisStepRunner();
		analyseShopProject(runner);
		DependencyListIndex dependencies = runner.storage.openProjectIndex(DependencyListIndex.class, "dependencies",
				null);
		assertEquals(List.of("src/shop/cart.py"), dependencies.getDependencies("app/main.py"));
	}

	/**
	 * An alias imported by "use" in one PHP namespace does not resolve names in a later namespace of the file, so
	 * "Foo" in namespace B is B\Foo.
	 */
	@Test
	void phpAliasesEndWithTheirNamespace() throws Exception {
		AnalysisStepRunner runner = new AnalysisStepRunner();
		PairList<String, TokenElementInfo> files = new PairList<>();
		for (String namespace : List.of("X", "B")) {
			String path = namespace + "/Foo.php";
			files.add(path, TokenElementInfo.createWithLocalPreprocessing(path, ELanguage.PHP,
					"<?php\nnamespace " + namespace + ";\n\nclass Foo {\n}\n"));
		}
		files.add("app/main.php", TokenElementInfo.createWithLocalPreprocessing("app/main.php", ELanguage.PHP,
				"<?php\nnamespace A;\n\nuse X\\Foo;\n\nclass U {\n\tfunction f() { return new Foo(); }\n}\n\n"
						+ "namespace B;\n\nclass V {\n\tfunction g() { return new Foo(); }\n}\n"));
		runner.storage.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME, null)
				.setTokenElements(files);
		runner.run(TypeIndexSynchronizer.class, TokenElementIndex.class, files.getFirstList());
		runner.run(DependencySynchronizer.class, TypeDeltaIndex.class, files.getFirstList());
		DependencyListIndex dependencies = runner.storage.openProjectIndex(DependencyListIndex.class, "dependencies",
				null);
		assertEquals(List.of("B/Foo.php", "X/Foo.php"), dependencies.getDependencies("app/main.php"));
	}

	/**
	 * Stores a pyproject.toml declaring the package "shop" under "src", the package's file src/shop/cart.py and
	 * app/main.py using it, and runs the package, type and dependency steps on them.
	 */
	public static void analyseShopProject(AnalysisStepRunner runner) throws Exception {
		String toml = "[tool.setuptools]\npackages = [\"shop\"]\npackage-dir = {\"\" = \"src\"}\n";
		runner.storage.openProjectIndex(BasicTokenElementIndex.class, null).setTokenElements(
				List.of(new BasicTokenElementInfo("pyproject.toml", ELanguage.LINE, toml, List.of(), List.of())));
		PairList<String, TokenElementInfo> files = new PairList<>();
		files.add("src/shop/cart.py", TokenElementInfo.createWithLocalPreprocessing("src/shop/cart.py",
				ELanguage.PYTHON, "class Cart:\n    pass\n"));
		files.add("app/main.py", TokenElementInfo.createWithLocalPreprocessing("app/main.py", ELanguage.PYTHON,
				"from shop.cart import Cart\n\ncart = Cart()\n"));
		runner.storage.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME, null)
				.setTokenElements(files);

		runner.run(PyProjectTomlSynchronizer.class, BasicTokenElementIndex.class, List.of("pyproject.toml"));
		runner.run(TypeIndexSynchronizer.class, TokenElementIndex.class, files.getFirstList());
		runner.run(DependencySynchronizer.class, TypeDeltaIndex.class, files.getFirstList());
	}
}
