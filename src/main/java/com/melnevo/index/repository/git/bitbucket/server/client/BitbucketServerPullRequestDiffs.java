package com.melnevo.index.repository.git.bitbucket.server.client;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/** The pull request diffs according to the Bitbucket Server Api JSON response. */
public class BitbucketServerPullRequestDiffs {

  /** Holds the parsed data of the {@link PullRequestDiffs} from the diffs end point. */
  public static class PullRequestDiffs implements IParsedDiffHandler<PullRequestDiff> {

    @JsonProperty("fromHash")
    private String fromHash;

    @JsonProperty("toHash")
    private String toHash;

    @JsonProperty("diffs")
    private PullRequestDiff[] diffs;

    /**
     * Throws a NullPointerException if the response had no "diffs" array.
     */
    private List<PullRequestDiff> getDiffs() {
      return Arrays.asList(diffs);
    }

    @Override
    public Map<String, PairList<Integer, Integer>> getPathToDiffRightSideRangesMap() {
      Map<String, PairList<Integer, Integer>> result = new HashMap<>();
      // If two diffs share a destination path, the later one replaces the earlier one in the map.
      getRightSideDiffs()
          .forEach(
              diff ->
                  result.put(diff.getDestinationPath(), diff.getDestinationRangesFromHunks()));
      return result;
    }

    /**
     * This method differs from the {@link #getPathToDiffRightSideRangesMap()} in that it only takes
     * into account unidiff ranges of added lines.
     */
    public Map<String, PairList<Integer, Integer>>
        getPathToChangedLinesDiffRightSideRangesMap() {
      Map<String, PairList<Integer, Integer>> result = new HashMap<>();
      getRightSideDiffs()
          .forEach(
              diff ->
                  result.put(
                      diff.getDestinationPath(),
                      diff.getDestinationRangesForChangedLinesOnlyFromHunks()));
      return result;
    }

    @Override
    public Map<String, Map<Integer, Integer>> getPathToDiffLinesMap() {
      Map<String, Map<Integer, Integer>> result = new HashMap<>();
      getRightSideDiffs()
          .forEach(
              diff -> {
                // Maps each unchanged (context) line in the new file to its line in the old file.
                // Collectors.toMap throws on a duplicate destination line.
                Map<Integer, Integer> contextLinesMap =
                    diff.getAllDiffLines().stream()
                        .filter(x -> x.getLineType().equals("CONTEXT"))
                        .collect(
                            Collectors.toMap(DiffLine::getDestinationLine, DiffLine::getSourceLine));
                result.put(diff.getDestinationPath(), contextLinesMap);
              });
      return result;
    }

    @Override
    public List<PullRequestDiff> getRightSideDiffs() {
      // Leaves out deletions, which have no destination path, and diffs without hunks, such as
      // binary or unchanged files.
      return CollectionUtils.filter(
          getDiffs(),
          diff -> diff.getDestinationPath() != null && !diff.getHunks().isEmpty());
    }
  }

  /** Holds the data of a particular pull request diff. */
  private static class PullRequestDiff {
    @JsonProperty("source")
    private DiffSide source;

    @JsonProperty("destination")
    private DiffSide destination;

    @JsonProperty("hunks")
    private DiffHunk[] hunks;

    // Right side destination file path
    private String getDestinationPath() {
      if (destination == null) {
        return null;
      }
      return destination.getPath();
    }

    /** Returns the hunks to the new version of the file */
    private List<DiffHunk> getHunks() {
      // A missing "hunks" array is treated as empty, so callers can iterate without a null check.
      if (hunks == null) {
        return Collections.emptyList();
      }
      return Arrays.asList(hunks);
    }

    /** Parses the pairs of line ranges from all hunks in the diff to the right revision. */
    private PairList<Integer, Integer> getDestinationRangesFromHunks() {
      PairList<Integer, Integer> ranges = new PairList<>();
      // One inclusive range per hunk. A hunk counts its context lines as well, so the range can
      // cover more than the changed lines.
      getHunks()
          .forEach(
              hunk ->
                  ranges.add(hunk.getDestinationStartLine(), hunk.getDestinationEndLine()));

      return ranges;
    }

    /**
     * Parses the pairs of added line ranges marked with segment type 'ADDED' from all hunks in the
     * diff to the right revision. This differs from the
     * #getDestinationRangesFromHunks()-method which also includes context lines.
     */
    private PairList<Integer, Integer>
        getDestinationRangesForChangedLinesOnlyFromHunks() {
      PairList<Integer, Integer> ranges = new PairList<>();
      // Inside a segment, the added lines are numbered consecutively, so the first and last line
      // give an inclusive range.
      for (DiffHunk hunk : getHunks()) {
        List<DiffSegment> changedLinesSegments =
            CollectionUtils.filter(
                hunk.getSegments(), diffSegment -> "ADDED".equals(diffSegment.type));

        for (DiffSegment segment : changedLinesSegments) {
          int segmentLines = segment.lines.length;
          // An ADDED segment with an empty "lines" array would throw an
          // ArrayIndexOutOfBoundsException here.
          ranges.add(segment.lines[0].destination, segment.lines[segmentLines - 1].destination);
        }
      }
      return ranges;
    }

    /**
     * Parses including source lines, right side lines and type of line from all hunks in the diff.
     */
    private List<DiffLine> getAllDiffLines() {
      List<DiffLine> diffLines = new ArrayList<>();
      for (DiffHunk hunk : getHunks()) {
        for (DiffSegment segment : hunk.getSegments()) {
          diffLines.addAll(segment.getDiffLines());
        }
      }
      return diffLines;
    }
  }

  /** Parses one side (source or destination file) of a Bitbucket server pr diff. */
  private static class DiffSide {
    /**
     * The file path is read from the "toString" property of the response's path object.
     */
    @JsonProperty("toString")
    private String path;

    public String getPath() {
      return path;
    }
  }

  /** Parses a diff 'hunk', a group of segments and their location in the source and new file. */
  private static class DiffHunk {
    // Unidiff metadata
    @JsonProperty("sourceLine")
    private int sourceLine;

    @JsonProperty("destinationLine")
    private int destinationLine;

    @JsonProperty("sourceSpan")
    private int sourceSpan;

    @JsonProperty("destinationSpan")
    private int destinationSpan;

    @JsonProperty("segments")
    private DiffSegment[] segments;

    /** Start line number in the right file of the diff. */
    int getDestinationStartLine() {
      return destinationLine;
    }

    /** End line number in the right file of the diff. */
    int getDestinationEndLine() {
      // The span counts lines, so the end is inclusive: start 10 with span 3 covers lines 10 to
      // 12, and a span of 0 gives an end before the start.
      return destinationLine + destinationSpan - 1;
    }

    private List<DiffSegment> getSegments() {
      // Throws a NullPointerException if the hunk had no "segments" array.
      return Arrays.asList(segments);
    }
  }

  /** Parsed segment within the scope of the hunk. */
  private static class DiffSegment {
    // type can be "ADDED", "REMOVED" or "CONTEXT"
    @JsonProperty("type")
    private String type;

    @JsonProperty("lines")
    private DiffSegmentLine[] lines;

    public String getType() {
      return type;
    }

    private List<DiffSegmentLine> getSegmentLines() {
      return Arrays.asList(lines);
    }

    private List<DiffLine> getDiffLines() {
      List<DiffLine> lines = new ArrayList<>();
      getSegmentLines().forEach(line -> lines.add(new DiffLine(getType(), line.getSource(), line.getDestination())));
      return lines;
    }
  }

  private static class DiffSegmentLine {
    @JsonProperty("source")
    private int source;

    @JsonProperty("destination")
    private int destination;

    public int getDestination() {
      return destination;
    }

    public int getSource() {
      return source;
    }
  }

  /**
   * Flattened view of a single diff line, carrying the type of its segment and its line number on
   * each side.
   */
  private static class DiffLine {

    private final String lineType;
    private final int destinationLine;
    private final int sourceLine;

    DiffLine(String lineType, int sourceLine, int destinationLine) {
      this.lineType = lineType;
      this.sourceLine = sourceLine;
      this.destinationLine = destinationLine;
    }

    private String getLineType() {
      return lineType;
    }

    int getDestinationLine() {
      return destinationLine;
    }

    int getSourceLine() {
      return sourceLine;
    }
  }
}
