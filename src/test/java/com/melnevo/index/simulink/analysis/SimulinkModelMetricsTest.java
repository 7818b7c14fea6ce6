/*
 * Stores Simulink models in text (MDL) form in an in-memory binary element index under uniform
 * paths, loads them back through LazyModelLoader, and checks the resulting block tree, port lines
 * and metrics. Each test builds its own index, so no model is shared between tests. The cases
 * cover a nested subsystem whose lines cross into the parent system, an integrator whose state
 * port carries a line, and two models that reference each other.
 */
package com.melnevo.index.simulink.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkModel;

import com.melnevo.index.simulink.analysis.metric.BlockCountMetric;
import com.melnevo.index.simulink.analysis.metric.SubsystemCountMetric;

/** Loads a Simulink model (text format) from the binary elements as the Simulink steps do and measures it. */
class SimulinkModelMetricsTest {

	/**
	 * Lines refer to blocks by name within their own System. The top level holds In1, Filter and
	 * Out1, and Filter holds x, K and y, which makes six blocks and one subsystem in total.
	 */
	private static final String MODEL = """
			Model {
			  Name "ctrl"
			  System {
			    Name "ctrl"
			    Block {
			      BlockType Inport
			      Name "In1"
			      SID "1"
			    }
			    Block {
			      BlockType SubSystem
			      Name "Filter"
			      SID "2"
			      Ports [1, 1]
			      System {
			        Name "Filter"
			        Block {
			          BlockType Inport
			          Name "x"
			          SID "3"
			        }
			        Block {
			          BlockType Gain
			          Name "K"
			          SID "4"
			          Ports [1, 1]
			        }
			        Block {
			          BlockType Outport
			          Name "y"
			          SID "5"
			        }
			        Line {
			          SrcBlock "x"
			          SrcPort 1
			          DstBlock "K"
			          DstPort 1
			        }
			        Line {
			          SrcBlock "K"
			          SrcPort 1
			          DstBlock "y"
			          DstPort 1
			        }
			      }
			    }
			    Block {
			      BlockType Outport
			      Name "Out1"
			      SID "6"
			    }
			    Line {
			      SrcBlock "In1"
			      SrcPort 1
			      DstBlock "Filter"
			      DstPort 1
			    }
			    Line {
			      SrcBlock "Filter"
			      SrcPort 1
			      DstBlock "Out1"
			      DstPort 1
			    }
			  }
			}
			""";

	/** The blocks, the nested subsystem and the lines between them are read, and the metrics count them. */
	@Test
	void mdlModelIsParsedAndMeasured() throws Exception {
		// A fresh InMemoryStore gives each test an empty index with no files on disk.
		BinaryElementIndex binaryElements = new BinaryElementIndex(new InMemoryStore());
		// The key is the uniform path that the loader is asked for below; the model text is stored
		// as its UTF-8 bytes.
		binaryElements.setValue("models/ctrl.mdl", MODEL.getBytes(StandardCharsets.UTF_8));

		// orElseThrow fails the test when no model is found at that path.
		SimulinkModel model = new LazyModelLoader(binaryElements).getModelByUniformPath("models/ctrl.mdl")
				.orElseThrow();

		assertEquals("ctrl", model.getName());
		SimulinkBlock filter = model.getSubBlock("Filter");
		// Filter's incoming line is the top-level line from In1, so it is attached to the
		// subsystem block itself.
		assertEquals("In1", filter.getInLines().get(0).getSrcPort().getBlock().getName());
		SimulinkBlock gain = filter.getSubBlock("K");
		// Inside Filter, the lines connect the gain K to x on its input side and to y on its
		// output side.
		assertEquals("x", gain.getInLines().get(0).getSrcPort().getBlock().getName());
		assertEquals("y", gain.getOutLines().get(0).getDstPort().getBlock().getName());
		// The expected 6 equals In1, Filter and Out1 plus x, K and y, so the count covers nested
		// blocks and also the subsystem block itself.
		assertEquals(6.0, new BlockCountMetric().calculateMetricValue(model));
		// Only Filter has BlockType SubSystem, which gives the expected 1.
		assertEquals(1.0, new SubsystemCountMetric().calculateMetricValue(model));
	}

	/** The state port of an integrator is an output: the line from it starts there and no input is added. */
	@Test
	void integratorStatePortIsAnOutput() throws Exception {
		// The Ports entry lists five counts for I, and the only line starts at SrcPort state
		// instead of a number.
		String model = """
				Model {
				  Name "int"
				  System {
				    Name "int"
				    Block {
				      BlockType Integrator
				      Name "I"
				      SID "1"
				      Ports [1, 1, 0, 0, 1]
				    }
				    Block {
				      BlockType Outport
				      Name "S"
				      SID "2"
				    }
				    Line {
				      SrcBlock "I"
				      SrcPort state
				      DstBlock "S"
				      DstPort 1
				    }
				  }
				}
				""";
		BinaryElementIndex binaryElements = new BinaryElementIndex(new InMemoryStore());
		binaryElements.setValue("models/int.mdl", model.getBytes(StandardCharsets.UTF_8));

		SimulinkBlock integrator = new LazyModelLoader(binaryElements).getModelByUniformPath("models/int.mdl")
				.orElseThrow().getSubBlock("I");
		// Only the first entry of Ports yields an input, so the line from the state port adds no
		// input.
		assertEquals(1, integrator.getInPorts().size());
		// The two outputs are the ordinary one from the second entry plus the state port at which
		// the line starts.
		assertEquals(2, integrator.getOutPorts().size());
	}

	/** Two models that reference each other load. */
	@Test
	void mutuallyReferencingModelsLoad() throws Exception {
		// The three %s placeholders are the model name, the system name and the name of the
		// referenced model.
		String model = """
				Model {
				  Name "%s"
				  System {
				    Name "%s"
				    Block {
				      BlockType ModelReference
				      Name "Ref"
				      SID "1"
				      ModelNameDialog "%s"
				    }
				  }
				}
				""";
		BinaryElementIndex binaryElements = new BinaryElementIndex(new InMemoryStore());
		// Model a references b and model b references a, which forms a cycle.
		binaryElements.setValue("models/a.mdl", model.formatted("a", "a", "b").getBytes(StandardCharsets.UTF_8));
		binaryElements.setValue("models/b.mdl", model.formatted("b", "b", "a").getBytes(StandardCharsets.UTF_8));

		// Loading a completes despite the cycle, and the reference block's parameter reads back as
		// "b".
		assertEquals("b", new LazyModelLoader(binaryElements).getModelByUniformPath("models/a.mdl").orElseThrow()
				.getSubBlock("Ref").getParameter("ModelNameDialog"));
	}
}
