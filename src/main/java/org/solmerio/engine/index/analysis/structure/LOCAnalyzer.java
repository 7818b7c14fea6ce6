package org.solmerio.engine.index.analysis.structure;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.melnevo.index.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.dependencies.simulink.LazyModelLoader;
import org.solmerio.engine.index.resource.BinaryElementIndex;
import com.melnevo.index.resource.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.util.SimulinkUtils;

/** Analyzer for lines of code (LOC). */
public class LOCAnalyzer extends NumericMetricAnalyzerBase {

  /**
   * Used only to load Simulink models for Simulink model paths.
   */
  private final LazyModelLoader modelLoader;

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Constructor with the binary element index required for loading simulink
   * models.
   */
  public LOCAnalyzer(BinaryElementIndex binaryElementIndex) {
    modelLoader = new LazyModelLoader(binaryElementIndex);
  }

  /** {@inheritDoc} */
  @Override
  protected String getMetricName() {
    return "LoC";
  }

  /**
   * Reports the LOC of the element. For Simulink models, the block count is
   * reported instead.
   */
  @Override
  protected void calculateMetrics(TokenElementInfo element) {
    // Skipped elements report nothing, so the base class records 0 for them.
    if (isSkipped(element)) {
      return;
    }

    try {
      reportMetricValue(countLoc(element));
    } catch (SolmeRioException e) {
      // On failure no value is reported, and the base class records 0 for the element.
      LOGGER.error("Error counting LOC for " + element + ": " + e.toString(), e);
    }
  }

  /**
   * Some languages or file types are explicitly skipped from creating LOC
   * metrics. These are DDIC files and architecture files.
   */
  static boolean isSkipped(TokenElementInfo element) {
    // Also used by SLOCAnalyzer. Text files are skipped only when they are architecture files;
    // other text files are counted.
    if (element.getLanguage() == ELanguage.ABAP_DDIC) {
      return true;
    }
    if (element.getLanguage() == ELanguage.TEXT) {
      return ArchitectureDefinition.isArchitectureFile(element.getUniformPath());
    }
    return false;
  }

  /** Count LOC for an element */
  private int countLoc(TokenElementInfo element) throws SolmeRioException {
    // Simulink models report their block count instead of lines. Both the language and the path
    // must match; other Simulink files are counted as text.
    if (element.getLanguage() == ELanguage.SIMULINK && SimulinkUtils.isSimulinkModelPath(element.getUniformPath())) {
      try {
        Optional<SimulinkModel> model = modelLoader.getModelByUniformPath(element.getUniformPath());
        if (!model.isPresent()) {
          // A missing model becomes a SolmeRioException, so calculateMetrics logs it instead of
          // reporting a value.
          throw new SolmeRioException("Model not found: " + element.getUniformPath());
        }
        return SimulinkUtils.getBlockCount(model.get());
      } catch (StorageException e) {
        throw new SolmeRioException("Error loading model " + element.getUniformPath() + ":" + e.toString(), e);
      }
    }

    // Counts the lines of the filtered text, not the raw text.
    return countLoc(element.getFilteredText());
  }

  /** Counts LOC in the supplied String */
  private static int countLoc(String code) {
    try (Reader reader = new StringReader(code);) {
      return countLoc(reader);
    } catch (IOException e) {
      // A StringReader never throws IOException here, so this is unreachable.
      throw new AssertionError("Impossible with StringReader", e);
    }
  }

  /** Count LOC in the supplied source */
  public static int countLoc(Reader reader) throws IOException {
    try (LineNumberReader lineNumberReader = new LineNumberReader(reader);) {
      // Starting at 1 makes the number equal the line count. For example, "a\nb" has one
      // terminator and gives 2; "a\n" also gives 2.
      lineNumberReader.setLineNumber(1);
      // Reads through the whole input, keeping its last character.
      char[] buffer = new char[8192];
      int lastChar = -1;
      for (int read = lineNumberReader.read(buffer); read != -1; read = lineNumberReader.read(buffer)) {
        lastChar = buffer[read - 1];
      }
      // Empty input has no lines, although the line number starts at 1.
      if (lastChar == -1) {
        return 0;
      }
      // The reader also counts the end of an unterminated last line, which the start at 1 already
      // counts.
      return lineNumberReader.getLineNumber() - (lastChar == '\n' || lastChar == '\r' ? 0 : 1);
    }
  }
}
