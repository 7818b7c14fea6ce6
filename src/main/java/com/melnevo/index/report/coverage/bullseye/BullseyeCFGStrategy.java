package com.melnevo.index.report.coverage.bullseye;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowGraph;
import com.melnevo.index.dataflow.controlflowgraph.ControlFlowNode;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.EProbeEvent;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.EProbeKind;
import com.melnevo.index.report.coverage.bullseye.BullseyeReportHandler.Probe;
import com.melnevo.index.resource.TokenElementInfo;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.sourcecode.coverage.CoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.CompactLines;
import org.solmerio.lib.commons.graph.GraphDebuggingUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Uses the {@link BullseyeCfgProvider} to retrieve {@link ControlFlowGraph}s which are used to compute branch
 * coverage instead of the heuristic approach implemented by {@link BullseyeSimpleHeuristicStrategy}.
 */
public class BullseyeCFGStrategy extends BullseyeStrategyBase {

    private final BullseyeSimpleHeuristicStrategy fallbackStrategy;
    private final BullseyeCfgProvider cfgProvider;

    /** Always use {@link #getEntityByToken()}, as this field is lazily initialized. */
    private @Nullable Map<IToken, ShallowEntity> entityByToken;
    private @Nullable TokenElementInfo currentFileElement;

    BullseyeCFGStrategy(BullseyeReportHandler reportHandler, CoverageInfoRetriever lineCoverageInfoRetriever,
                        BullseyeCfgProvider cfgProvider) {
        super(reportHandler, lineCoverageInfoRetriever);
        this.fallbackStrategy = new BullseyeSimpleHeuristicStrategy(reportHandler, lineCoverageInfoRetriever);
        this.cfgProvider = cfgProvider;
    }

    @Override
    protected void importCoverage(String file, String uniformPath, TokenElementInfo fileElement,
                                  CompactLines coverableLines) throws SolmeRioException {
        // The per-file state is reset before anything else, so the lazy token map is rebuilt for
        // this file and not reused from the previous one.
        currentFileElement = fileElement;
        entityByToken = null;
        BullseyeCfgProvider.FileGraphs cfgs = cfgProvider.getControlFlowGraphs(uniformPath, fileElement);
        BullseyeCfgProvider.FileSummary summary = cfgs.getSummary();
        // When the provider flags the file, no graphs are used at all and the heuristic handles
        // every line.
        if (summary.needsFallback()) {
            // Use the heuristic strategy for the whole file.
            fallbackStrategy.importCoverage(file, uniformPath, fileElement, coverableLines);
            return;
        }

        LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.getOrCreateLineCoverageInfo(uniformPath);
        // Coverable lines are set once per file, before any graph adds coverage.
        lineCoverageInfo.setCoverableLines(coverableLines);

        List<BullseyeCfgProvider.GraphSummary> graphSummaries = summary.graphSummaries();
        // Graph summaries and graphs are matched by index, so both lists must have the same order
        // and size.
        for (int i = 0; i < graphSummaries.size(); i++) {
            BullseyeCfgProvider.GraphSummary graphSummary = graphSummaries.get(i);
            try {
                boolean isMethodCovered =
                        processMethodHeader(graphSummary.rootEntities(), file, lineCoverageInfo);

                // When the method header shows no execution, the body is not walked. Its lines
                // then get only what the header probe added.
                if (isMethodCovered) {
                    processGraphBody(cfgs.getGraphs().get(i), file, lineCoverageInfo);
                }
            } catch (Exception | AssertionError exception) {
                // CCSMAssert throws AssertionErrors, so we have to catch those too
                List<ControlFlowGraph> graphs = cfgs.getLoadedGraphs();
                // The graphs are only dumped if they were already loaded. Loading them here could
                // fail again inside the handler.
                if (graphs != null) {
                    // If the graphs are loaded, dump them to get more insights into the issue.
                    ControlFlowGraph graph = graphs.get(i);
                    LOGGER.debug(GraphDebuggingUtils.getDotString(graph.getRoot(),  ControlFlowNode::getId, ControlFlowNode.LAMBDA_WALKER));
                }

                if (!EFeatureToggle.DISABLE_BULLSEYE_COVERAGE_FALLBACK.isEnabled()) {
                    LOGGER.warn(String.format("Importing coverage for method '%s' in '%s' failed. Using fallback.",
                            graphSummary.methodName(), uniformPath), exception);
                    fallbackStrategy.importCoverageForEntities(file, uniformPath, graphSummary.rootEntities());
                } else {
                    LOGGER.warn(String.format("Importing coverage for method '%s' in '%s' failed. Skipping.",
                            graphSummary.methodName(), uniformPath), exception);
                }
            }
        }
    }

    private Map<IToken, ShallowEntity> getEntityByToken() {
        // The map is built on first use per file, because files falling back to the heuristic
        // never need it.
        if (entityByToken == null) {
            entityByToken = mapEntitiesByTokenValues(Objects.requireNonNull(currentFileElement));
        }
        return entityByToken;
    }

    /**
     * Creates a mapping from a token to its smallest enclosing {@link ShallowEntity} among the selected entities. If a
     * token is already mapped to the parent of an entity, the mapping is replaced by the nested entity.
     */
    private static Map<IToken, ShallowEntity> mapEntitiesByTokenValues(TokenElementInfo tokenElementInfo) {
        List<ShallowEntity> selectedEntities = selectEntities(tokenElementInfo.getShallowEntitiesWithPreprocessorTokens());
        HashMap<IToken, ShallowEntity> result = new HashMap<>();
        for (ShallowEntity entity : selectedEntities) {
            entity.ownTokens().stream()
                    .flatMap(Collection::stream).forEach(token -> {
                // A token keeps its first entity unless a later entity is a direct child of the
                // current one. Entities are visited in selection order, so nesting deeper than one
                // level per pass depends on parents coming before their children.
                if (!result.containsKey(token) || entity.equals(result.get(token).getParent())) {
                    result.put(token, entity);
                }
            });
        }
        return result;
    }

    /**
     * Breadth-first traversal across the entire graph which keeps track of visited nodes to avoid cycles in the
     * graph, and potentially already visited methods which are also represented by a CFG.
     */
    private void processGraphBody(ControlFlowGraph graph, String file, LineCoverageInfo lineCoverageInfo) {
        Set<ControlFlowNode> visitedGraphNodes = new HashSet<>();
        Deque<ControlFlowNode> worklist = new LinkedList<>();
        worklist.add(graph.getRoot());
        while (!worklist.isEmpty()) {
            ControlFlowNode work = worklist.pop();
            // A node is processed only once, even when reached from several predecessors or
            // through a loop edge.
            if (visitedGraphNodes.add(work)) {
                worklist.addAll(processGraphNode(lineCoverageInfo, file, work));
            }
        }
    }

    private boolean processMethodHeader(List<ShallowEntity> rootEntities, String file, LineCoverageInfo lineCoverageInfo) {
        boolean hasCoveredRootEntity = false;
        for (ShallowEntity rootEntity : rootEntities) {
            Probe probe = reportHandler.getProbe(file, rootEntity);
            if (probe != null) {
                // Only root entities with a probe change the result, and any executed probed root
                // marks the method as covered.
                hasCoveredRootEntity |= probe.getProbeEvent() != EProbeEvent.NONE;
                addLineCoverageWithProbe(rootEntity, probe, lineCoverageInfo);
            }
        }
        return hasCoveredRootEntity;
    }

    private List<ControlFlowNode> processGraphNode(LineCoverageInfo coverageReceiver, String file, @NonNull ControlFlowNode node) {
        ShallowEntity entity = getEntityForNode(node);
        // Nodes whose first token maps to no entity are passed through without adding coverage.
        if (entity == null) {
            return node.getSuccessors();
        }

        List<ControlFlowNode> proceedFrom = new ArrayList<>();

        Probe probe = reportHandler.getProbe(file, entity);
        // A probe that never fired stops the walk here, so everything reachable only through this
        // node stays without coverage.
        if (probe != null && probe.getProbeEvent() == EProbeEvent.NONE) {
            return proceedFrom;
        }

        // Without a probe, block entry data is used for plain nodes only. A null answer means
        // unknown and the walk goes on.
        if (probe == null && !node.isConditional()) {
            Boolean blockEntered = reportHandler.getBlockWasEntered(file, entity);
            if (blockEntered != null && !blockEntered) {
                return proceedFrom;
            }
        }

        List<ControlFlowNode> switchNodes = processSwitch(coverageReceiver, file, node, entity, probe);
        proceedFrom.addAll(switchNodes);

        List<ControlFlowNode> lambdaNodes = processLambdas(coverageReceiver, file, node);
        proceedFrom.addAll(lambdaNodes);
        return proceedFrom;
    }

    private List<ControlFlowNode> processLambdas(LineCoverageInfo coverageReceiver, String file, @NonNull ControlFlowNode node) {
        if (node.hasLambdas()) {
            // A lambda's body is walked only when its own header probe shows it ran, and the walk
            // starts at its root.
            return node.getLambdas().stream()
                    .filter(lambda -> processMethodHeader(lambda.getEntities(), file, coverageReceiver))
                    .map(ControlFlowGraph::getRoot)
                    .toList();
        }

        return CollectionUtils.emptyList();
    }

    private List<ControlFlowNode> processSwitch(LineCoverageInfo coverageReceiver, String file,
                                                @NonNull ControlFlowNode node, ShallowEntity entity, Probe probe) {
        // Switch heads are checked first, because a switch node may also be conditional or have
        // several successors.
        if (isSwitchHead(node)) {
            return handleSwitchGraphNode(node, entity, file, coverageReceiver);
        } else if (node.isConditional()) {
            return handleConditionalGraphNode(node, entity, probe, coverageReceiver);
        } else if (node.getSuccessors().size() > 1) {
            return handleMultiSuccessorNode(node, entity, probe, coverageReceiver);
        } else {
            return handleNonConditionalGraphNode(node, entity, probe, coverageReceiver);
        }
    }

    private static List<ControlFlowNode> handleMultiSuccessorNode(ControlFlowNode node, ShallowEntity entity,
                                                                  Probe probe, LineCoverageInfo coverageReceiver) {
        if (probe == null) {
            // Dummy probe in case Bullseye provides no probe for this entity.
            probe = new Probe(entity.getStartLine(), EProbeKind.DECISION, EProbeEvent.FULL);
        }
        addLineCoverageWithProbe(entity, probe, coverageReceiver);
        return node.getSuccessors();
    }

    private List<ControlFlowNode> handleSwitchGraphNode(ControlFlowNode switchNode, ShallowEntity switchEntity,
                                                        String file, LineCoverageInfo lineCoverageInfo) {
        List<ControlFlowNode> proceedFrom = new ArrayList<>();
        CCSMAssert.isTrue(isSwitchHead(switchNode), "Assuming to be executed on a switch node");
        Map<ControlFlowNode, ShallowEntity> caseMapping = buildCaseMapping(switchNode, switchEntity);
        int numberOfCases = 0;
        int numberCoveredCases = 0;

        // A switch label probe at the end line of the switch entity is treated as an implicit default probe
        // indicating whether the switch statement's default case was covered or not.
        Probe implicitDefaultProbe = reportHandler.getProbeAtLine(file, switchEntity.getEndLine());
        // The implicit default only counts when the probe at the switch's end line is a switch
        // label probe. Any other probe kind on that line is ignored.
        boolean hasImplicitDefault = implicitDefaultProbe != null &&
                implicitDefaultProbe.getProbeKind() == EProbeKind.SWITCH_LABEL;
        boolean implicitDefaultWasHit = hasImplicitDefault && implicitDefaultProbe.getProbeEvent() != EProbeEvent.NONE;

        for (int i = 0; i < switchNode.getSuccessors().size(); i++) {
            ControlFlowNode successorNode = switchNode.getSuccessors().get(i);
            ShallowEntity caseEntity = caseMapping.get(successorNode);
            boolean proceedInCase = true;

            if (caseEntity != null) {
                Probe caseProbe = reportHandler.getProbe(file, caseEntity);
                numberOfCases++;

                // A case with no probe is still counted and still followed, but adds no line
                // coverage and does not count as covered.
                if (caseProbe != null && caseProbe.getProbeEvent() == EProbeEvent.NONE) {
                    addLineCoverage(lineCoverageInfo, caseEntity, ELineCoverage.NOT_COVERED);
                    proceedInCase = false;
                } else if (caseProbe != null) {
                    numberCoveredCases += 1;
                    addLineCoverageWithProbe(caseEntity, caseProbe, lineCoverageInfo);
                }
            } else if (!implicitDefaultWasHit) {
                // Maps to the implicit default case, but that case was not covered.
                proceedInCase = false;
            }

            if (proceedInCase) {
                proceedFrom.add(successorNode);
            }
        }

        EProbeEvent event;
        // With no covered case and no hit default, the switch counts as never decided. Full
        // coverage needs every counted case covered and, if an implicit default exists, that it
        // was hit. Everything in between is reported as TRUE, which shows as partial coverage.
        if (numberCoveredCases == 0 && !implicitDefaultWasHit) {
            event = EProbeEvent.NONE;
        } else if (numberCoveredCases >= numberOfCases && (!hasImplicitDefault || implicitDefaultWasHit)) {
            event = EProbeEvent.FULL;
        } else {
            event = EProbeEvent.TRUE;
        }

        // A synthetic decision probe on the switch start line turns the aggregated event into
        // partial or full line coverage.
        addLineCoverageWithProbe(switchEntity, new Probe(switchEntity.getStartLine(), EProbeKind.DECISION, event), lineCoverageInfo);
        return proceedFrom;
    }

    /**
     * Matches the {@link ControlFlowNode ControlFlowNodes} originating from the given {@code switchEntity} to its
     * case branches represented by child {@link ShallowEntity ShallowEntities} of {@code switchEntity}. Relies heavily
     * on assumptions about the structure of the given {@link ControlFlowGraph}.
     *
     * @throws AssertionError if any of our assumptions, as mentioned above, does not hold true
     */
    private Map<ControlFlowNode, ShallowEntity> buildCaseMapping(
            ControlFlowNode switchNode, ShallowEntity switchEntity
    ) {
        // The mapping relies on the switch statement shape, so other entity subtypes fail the
        // method here.
        CCSMAssert.isTrue(switchEntity.getSubtype().equals("switch"),
                String.format("Assuming given `switchEntity` to be a switch statement but is '%s': %s", switchEntity.getSubtype(), switchEntity));
        ListMultimap<ShallowEntity, ShallowEntity> reachedViaSwitchLabelsInOrder =
                computeReachedViaSwitchLabelsInOrder(switchEntity);
        Map<ControlFlowNode, ShallowEntity> lastReachingNodesToFirstEntityMap =
                mapFirstBlockEntityToControlFlowNode(switchNode, switchEntity, reachedViaSwitchLabelsInOrder.keySet());
        Set<ControlFlowNode> caseChainSynthetics = computeCaseChainSynthetics(switchNode);
        return mapSwitchLabelsToReachedControlFlowNodes(caseChainSynthetics, reachedViaSwitchLabelsInOrder,
                lastReachingNodesToFirstEntityMap);
    }

    /**
     * Creates a {@link ListMultimap} mapping from each first code block entity of some sub-switch body to the switch
     * labels ("case"/"default") that will be evaluated before entering this code block.
     * <p>
     * If the same first code block entity can be reached by multiple switch labels {@code SL_0, ..., SL_n} (in that
     * order!), the resulting map will contain an entry from that first code block to the list {@code [SL_0, ..., SL_n]}.
     */
    private static @NonNull ListMultimap<ShallowEntity, ShallowEntity> computeReachedViaSwitchLabelsInOrder(ShallowEntity switchEntity) {
        LinkedListMultimap<ShallowEntity, ShallowEntity> multimap = LinkedListMultimap.create();
        boolean lastWasSwitchLabel = false;
        ShallowEntity lastNonSwitchLabelEntity = null;
        List<ShallowEntity> switchLabels = new LinkedList<>();
        // Children are walked from last to first so each run of switch labels is met only after
        // the code block that follows it, which is then known in lastNonSwitchLabelEntity. For
        // children [case A, case B, stmt1, default, stmt2], stmt2 maps to [default] and stmt1 to
        // [case A, case B].
        for (int i = switchEntity.getChildren().size() - 1; i >= 0; i--) {
            ShallowEntity childEntity = switchEntity.getChildren().get(i);
            if (isControlFlowNeutralEntity(childEntity)) {
                continue;
            }

            if (isSwitchLabel(childEntity)) {
                lastWasSwitchLabel = true;
                // Prepending while walking backwards keeps the labels in source order, which the
                // later zip with the control flow chain relies on.
                switchLabels.addFirst(childEntity);
            }

            // Is it the last concrete code block before a block of switch labels?
            // OR is it the last concrete code block within the set of entities?
            if (i == 0 || (lastWasSwitchLabel && !isSwitchLabel(childEntity))) {
                CCSMAssert.isNotNull(lastNonSwitchLabelEntity, "Expecting the `lastNonSwitchLabelEntity` to be non-null.");
                multimap.putAll(lastNonSwitchLabelEntity, switchLabels);
                // The list is cleared rather than replaced, so this only works because putAll
                // copies the values into the multimap.
                switchLabels.clear();
            }

            if (!isSwitchLabel(childEntity)) {
                lastWasSwitchLabel = false;
                lastNonSwitchLabelEntity = childEntity;
            }
        }

        return multimap;
    }

    /**
     * Returns {@code true} if the given entity is neutral to the control flow (annotations or empty anonymous
     * blocks).
     */
    private static boolean isControlFlowNeutralEntity(ShallowEntity childEntity) {
        // The "and" binds tighter than the "or", so an anonymous block counts as neutral only when
        // it is empty.
        return childEntity.getSubtype().equals("attribute annotation")
                || childEntity.getSubtype().equals("anonymous block") && childEntity.getChildren().isEmpty();
    }

    /**
     * Returns {@code true} if the subtype corresponds to a switch label ("case"/"default") and {@code false} otherwise.
     */
    private static boolean isSwitchLabel(ShallowEntity entity) {
        // Only META entities count as labels, so a statement whose subtype happens to read "case"
        // is not taken for one.
        return entity.getType() == EShallowEntityType.META &&
                (entity.getSubtype().equals("case") || entity.getSubtype().equals("default"));
    }

    /**
     * For all first code block control flow nodes, linked to one or more switch cases by
     * {@code switchLabelNodeToReachedEntityMapping}, create mappings from each respective intermediate synthetic
     * {@link ControlFlowNode} to its respective shallow entity.
     *
     * @param caseChainSynthetics                     the set created by {@link #computeCaseChainSynthetics(ControlFlowNode)}
     * @param reachedViaSwitchLabelsInOrder           the multimap created by {@link #computeReachedViaSwitchLabelsInOrder(ShallowEntity)}
     * @param switchLabelNodeToReachedEntityMapping   the map created by {@link #mapFirstBlockEntityToControlFlowNode(ControlFlowNode, ShallowEntity, Set)}
     * @return a mapping from case-indicating control flow nodes to their shallow entities
     */
    private static Map<ControlFlowNode, ShallowEntity> mapSwitchLabelsToReachedControlFlowNodes(
            Set<ControlFlowNode> caseChainSynthetics,
            ListMultimap<ShallowEntity, ShallowEntity> reachedViaSwitchLabelsInOrder,
            Map<ControlFlowNode, ShallowEntity> switchLabelNodeToReachedEntityMapping
    ) {
        // The first body nodes stay in the result, so a case without synthetic chain nodes still
        // maps its body node to the body entity.
        Map<ControlFlowNode, ShallowEntity> result = new HashMap<>(switchLabelNodeToReachedEntityMapping);
        for (Map.Entry<ControlFlowNode, ShallowEntity> reachedBlock : switchLabelNodeToReachedEntityMapping.entrySet()) {
            List<ControlFlowNode> nodesAfterSwitchHeadToBody =
                    getNodesFromSwitchHeadToCaseBody(reachedBlock.getKey(), caseChainSynthetics);
            ShallowEntity firstBlockEntity = switchLabelNodeToReachedEntityMapping.get(reachedBlock.getKey());
            List<ShallowEntity> caseEntities = reachedViaSwitchLabelsInOrder.get(firstBlockEntity);

            // Each label in a run must match exactly one synthetic node on the chain from the
            // switch head to the body. Otherwise the zip below would pair labels with the wrong
            // nodes, so a mismatch fails the method instead.
            CCSMAssert.isTrue(nodesAfterSwitchHeadToBody.size() == caseEntities.size(),
                    "We expect one case transition, starting from the switch head, to the first code block of the case.");

            // The chain is ordered from the head side, and the labels are in source order, so the
            // first chain node gets the first label.
            CollectionUtils.zipAsStream(nodesAfterSwitchHeadToBody, caseEntities)
                    .forEach(pair -> result.put(pair.getFirst(), pair.getSecond()));
        }
        return result;
    }

    /**
     * Walks backwards from the first node of a case body through the predecessors contained in
     * {@code caseChainSynthetics}, visiting each of them at most once.
     *
     * @param firstNodeInCaseBlock these nodes are the output of
     *                             {@link #mapFirstBlockEntityToControlFlowNode(ControlFlowNode, ShallowEntity, Set)}
     * @param caseChainSynthetics  the set created by {@link #computeCaseChainSynthetics(ControlFlowNode)}
     * @return the ordered node chain from the switch head side to the given node, which is the last element
     */
    private static List<ControlFlowNode> getNodesFromSwitchHeadToCaseBody(
                    ControlFlowNode firstNodeInCaseBlock, Set<ControlFlowNode> caseChainSynthetics) {
        List<ControlFlowNode> result = new LinkedList<>();
        result.add(firstNodeInCaseBlock);
        Set<ControlFlowNode> visited = new HashSet<>();
        ControlFlowNode currentCaseNode = firstNodeInCaseBlock;
        while (true) {
            ControlFlowNode nextCaseNode = null;
            for (ControlFlowNode predecessor : currentCaseNode.getPredecessors()) {
                // Only unvisited chain nodes are followed, so a cycle among synthetic nodes ends
                // the walk instead of looping forever. The first matching predecessor wins when
                // there are several.
                if (caseChainSynthetics.contains(predecessor) && visited.add(predecessor)) {
                    nextCaseNode = predecessor;
                    break;
                }
            }
            if (nextCaseNode == null) break;
            currentCaseNode = nextCaseNode;
            // The walk goes backwards, so prepending leaves the switch head side first and the
            // body node last.
            result.addFirst(currentCaseNode);
        }
        return result;
    }

    /**
     * Returns the set of all synthetic, non-assume nodes that are reachable from the {@code switchHead} node via such
     * nodes only. These nodes connect the case blocks of a switch statement.
     */
    private static Set<ControlFlowNode> computeCaseChainSynthetics(ControlFlowNode switchHead) {
        Set<ControlFlowNode> result = new HashSet<>();
        Deque<ControlFlowNode> worklist = new ArrayDeque<>();
        // The head itself is not part of the set. Only synthetic non-assume nodes reachable
        // through other such nodes are collected.
        pushSyntheticSuccessors(switchHead, worklist);
        while (!worklist.isEmpty()) {
            ControlFlowNode current = worklist.pop();
            // Nodes already in the set are skipped, so cycles among synthetic nodes end the
            // traversal.
            if (!result.add(current)) continue;
            pushSyntheticSuccessors(current, worklist);
        }
        return result;
    }

    private static void pushSyntheticSuccessors(ControlFlowNode node, Deque<ControlFlowNode> worklist) {
        for (ControlFlowNode successor : node.getSuccessors()) {
            if (isNonAssumeSynthetic(successor)) {
                worklist.push(successor);
            }
        }
    }

    private static boolean isNonAssumeSynthetic(ControlFlowNode node) {
        // Assume nodes are excluded, so the chain only covers the synthetic joints between labels
        // and stops at branch assumptions.
        return node.isSynthetic() && !node.isAssumeNode();
    }

    /**
     * @param switchNode                    the switch scoped CFG node
     * @param switchEntity                  shallow entity corresponding to switchNode
     * @param switchCaseBlockStartEntities  collection of all entities that may be the first in a switch case body
     * @return map from first switch case body CFG node to the corresponding first shallow entity in that body
     * @see #buildCaseMapping(ControlFlowNode, ShallowEntity)
     */
    private Map<ControlFlowNode, ShallowEntity> mapFirstBlockEntityToControlFlowNode(
            ControlFlowNode switchNode, ShallowEntity switchEntity, Set<ShallowEntity> switchCaseBlockStartEntities
    ) {
        Map<ControlFlowNode, ShallowEntity> result = new HashMap<>();
        for (ControlFlowNode successor : switchNode.getSuccessors()) {
            // Skip successors without tokens and successors that start after the end of the switch entity.
            if (successor.getTokens().isEmpty() ||
                    switchEntity.getEndOffset() < successor.getTokens().getFirst().getOffset()) continue;
            ShallowEntity successorEntity = mapToSingleShallowEntityWithParentSubtype(successor, "switch");
            if (successorEntity == null || !switchCaseBlockStartEntities.contains(successorEntity)) continue;
            result.put(successor, successorEntity);
        }
        return result;
    }

    private @Nullable ShallowEntity mapToSingleShallowEntityWithParentSubtype(ControlFlowNode successor,
                                                                              String expectedParentSubType) {
        Set<ShallowEntity> successorEntities = mapToShallowEntities(successor,
                entity -> entity.getParent() != null && expectedParentSubType.equals(entity.getParent().getSubtype())
                        && !isSwitchLabel(entity));
        // Tokens of one case body node must resolve to a single direct child of the switch.
        // Several matches would make the case mapping ambiguous, so they fail the method.
        CCSMAssert.isTrue(successorEntities.size() <= 1,
                "Expecting the case tokens to match at most 1 shallow entity. Matched instead to "
                        + successorEntities.size() + " entities. Faulty node: " + successor);
        if (successorEntities.isEmpty()) {
            return null;
        }
        return successorEntities.iterator().next();
    }

    private @NonNull Set<ShallowEntity> mapToShallowEntities(
            ControlFlowNode node,
            Predicate<ShallowEntity> filterCondition
    ) {
        return node.getTokens().stream()
                .map(getEntityByToken()::get)
                .filter(Objects::nonNull)
                .filter(filterCondition)
                .collect(Collectors.toSet());
    }

    private static boolean isSwitchHead(ControlFlowNode node) {
        // A node counts as a switch head only when its first token is the switch keyword.
        return !node.getTokens().isEmpty() && node.getTokens().getFirst().getType() == ETokenType.SWITCH;
    }

    private List<ControlFlowNode> handleConditionalGraphNode(ControlFlowNode node, ShallowEntity entity,
                                                             Probe probe, LineCoverageInfo lineCoverageInfo) {
        if (probe == null) {
            // Dummy probe in case Bullseye provides no probe for this entity.
            probe = new Probe(entity.getStartLine(), EProbeKind.DECISION, EProbeEvent.FULL);
        }
        addLineCoverageWithProbe(entity, probe, lineCoverageInfo);

        ControlFlowNode yesNode = node.getYesBranch();
        ShallowEntity yesEntity = getEntityForNode(yesNode);

        ControlFlowNode noNode = null;
        ShallowEntity noEntity = null;
        // A conditional with a single successor has no no branch, so noNode and noEntity stay
        // null.
        if (node.getSuccessors().size() > 1) {
            noNode = node.getNoBranch();
            noEntity = getEntityForNode(noNode);
        }
        List<ControlFlowNode> proceedFrom = collectNodes(entity, probe, lineCoverageInfo, noEntity, yesNode, yesEntity
                , noNode);

        // Successors beyond the yes and no branches are always followed, whatever the probe says.
        if (node.getSuccessors().size() > 2) {
            proceedFrom.addAll(node.getSuccessors().subList(2,
                    node.getSuccessors().size()));
        }
        return proceedFrom;
    }

    private static List<ControlFlowNode> collectNodes(ShallowEntity entity, Probe probe,
                                                      LineCoverageInfo lineCoverageInfo, ShallowEntity noEntity,
                                                      ControlFlowNode yesNode, ShallowEntity yesEntity,
                                                      ControlFlowNode noNode) {
        List<ControlFlowNode> proceedFrom = new ArrayList<>();
        switch (probe.getProbeEvent()) {
            // A NONE event follows no branch. This only happens for a real probe, because missing
            // probes become FULL.
            case NONE -> {
            }
            // When only the true side ran, the no branch and any trailing else are marked not
            // covered, and only the yes branch is followed.
            case TRUE -> {
                if (noEntity != null) {
                    addLineCoverageForEntityAndChildren(noEntity, lineCoverageInfo, ELineCoverage.NOT_COVERED);
                }
                handleElseEntity(entity, lineCoverageInfo, ELineCoverage.NOT_COVERED);
                proceedFrom.add(yesNode);
            }
            // When only the false side ran, the yes branch is marked not covered and the else line
            // counts as covered.
            case FALSE -> {
                if (yesEntity != null) {
                    addLineCoverageForEntityAndChildren(yesEntity, lineCoverageInfo, ELineCoverage.NOT_COVERED);
                }
                handleElseEntity(entity, lineCoverageInfo, ELineCoverage.FULLY_COVERED);
                if (noNode != null) {
                    proceedFrom.add(noNode);
                }
            }
            case FULL -> {
                proceedFrom.add(yesNode);
                handleElseEntity(entity, lineCoverageInfo, ELineCoverage.FULLY_COVERED);
                if (noNode != null) {
                    proceedFrom.add(noNode);
                }
            }
            default -> LOGGER.error("Unexpected probe event for probe: {}", probe);
        }
        return proceedFrom;
    }

    private static void handleElseEntity(ShallowEntity entity, LineCoverageInfo lineCoverageInfo, ELineCoverage lineCoverage) {
        ShallowEntity parentEntity = entity.getParent();
        // An entity without a parent has no sibling, so there is no else to mark.
        if (parentEntity == null) {
            return;
        }
        ShallowEntity subsequentEntity = ShallowEntityTraversalUtils.getSubsequentEntity(entity);
        // Only an entity directly after this one with subtype "else" is treated as its else
        // branch.
        if (subsequentEntity != null && subsequentEntity.getSubtype().equals("else")) {
            addLineCoverage(lineCoverageInfo, subsequentEntity, lineCoverage);
        }
    }

    private static List<ControlFlowNode> handleNonConditionalGraphNode(ControlFlowNode node, ShallowEntity entity,
                                             Probe probe, LineCoverageInfo lineCoverageInfo) {
        if (probe == null) {
            // Without a probe, a plain node that was reached counts as fully covered.
            addLineCoverage(lineCoverageInfo, entity, ELineCoverage.FULLY_COVERED);
        } else {
            addLineCoverage(lineCoverageInfo, entity, getLineCoverageForCoverable(probe));
        }
        return node.getSuccessors();
    }

    private @Nullable ShallowEntity getEntityForNode(ControlFlowNode node) {
        if (node.getTokens().isEmpty()) {
            return null;
        }
        // Only the first token decides a node's entity, so a node spanning several entities is
        // attributed to the first one.
        IToken token = node.getTokens().getFirst();
        return getEntityByToken().get(token);
    }

    private static ELineCoverage getLineCoverageForDecision(Probe decisionProbe) {
        ELineCoverage coverage;
        switch (decisionProbe.getProbeEvent()) {
            // A decision where only one outcome ran covers its line partially.
            case TRUE, FALSE -> coverage = ELineCoverage.PARTIALLY_COVERED;
            case FULL -> coverage = ELineCoverage.FULLY_COVERED;
            default -> coverage = ELineCoverage.NOT_COVERED;
        }
        return coverage;
    }

    private static void addLineCoverageForEntityAndChildren(@NonNull ShallowEntity entity,
                                                            LineCoverageInfo lineCoverageInfo,
                                                            ELineCoverage lineCoverage) {
        addLineCoverage(lineCoverageInfo, entity, lineCoverage);
        // The subtree is marked recursively, so nested statements in a branch that never ran are
        // all marked not covered.
        for (ShallowEntity childEntity : entity.getChildren()) {
            addLineCoverageForEntityAndChildren(childEntity, lineCoverageInfo, lineCoverage);
        }
    }

    private static void addLineCoverageWithProbe(ShallowEntity entity, Probe probe, LineCoverageInfo coverageReceiver) {
        // Function and switch label probes use coverable semantics, and decisions use branch
        // semantics. Other probe kinds add nothing.
        if (probe.getProbeKind() == EProbeKind.FUNCTION) {
            addLineCoverage(coverageReceiver, entity, getLineCoverageForCoverable(probe));
        } else if (probe.getProbeKind() == EProbeKind.DECISION) {
            addLineCoverage(coverageReceiver, entity, getLineCoverageForDecision(probe));
        } else if (probe.getProbeKind() == EProbeKind.SWITCH_LABEL) {
            addLineCoverage(coverageReceiver, entity, getLineCoverageForCoverable(probe));
        }
    }
}
