package edu.dalremex.cse.mobilab.openworkflow.workflow.construction;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.workflow.Junction;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * This class implements Search as an approximate solution for finding solution in Supergraph.
 * Parents are chosen at random, weighted by their green distance, and the walk is retried
 * up to an error allowance.
 * 
 * TODO: implement
 */
public class SimulatedAnnealingSearch implements Search{
    
    /**
     * This creates a search per supergraph without naming the class.
     */
    public static final Search.Factory FACTORY = new Search.Factory() {
        public Search createSearch(final Supergraph supergraph) {
            return new SimulatedAnnealingSearch(supergraph);
        }
    };
    
    // TODO: find principled value for this
    private static final int MAX_ERROR_ALLOWANCE = 1000;
    
    private final Supergraph m_supergraph;
    /**
     * The supergraph is kept as given, with no null check.
     */
    public SimulatedAnnealingSearch(final Supergraph supergraph) {
        m_supergraph = supergraph;
    }
    
    public Search.Result search() {
        // TODO: implement
        return Search.Result.NO_ANSWER;
    }
    
    /**
     * search() never reports ANSWER here, so there is no answer to hand out.
     */
    public Answer getAnswer() {
        Assert.statementNeverExecuted();
        return null;
    }
    
    /**
     * Sketch of how the search can be implemented: a path is walked back from
     * subpath heads towards their parents, with a different path structure
     * for and and or nodes.
     *
     * TODO: rest of algorithm is not yet implemented
     * @return always null for now
     */
    public Answer _search_() {
        // TODO use red distance to test if it is a solution
        for (int nErrorAllowance = MAX_ERROR_ALLOWANCE; nErrorAllowance > 0; nErrorAllowance--) {
            final List<NodeId> subpathHeadNodeIds = new LinkedList<>();
            final List<LinkInfo> pathLinkInfos = new LinkedList<>();
            final List<LinkInfo> workingLinkInfos = new LinkedList<>();
            while (!subpathHeadNodeIds.isEmpty()) {
                final NodeId subpathHeadNodeId = subpathHeadNodeIds.remove(0);
                final Supergraph.SupergraphNode supergraphNode = m_supergraph.getNodeById(subpathHeadNodeId, Supergraph.SupergraphNode.class);
                final int nodeDistance = supergraphNode.getGreenDistance();
                // A node with green distance zero ends its subpath, and no parents are followed.
                if (0 == nodeDistance) {
                    continue;
                }
                // The list is reused per head node, so it must be emptied before collecting that
                // node's parents.
                workingLinkInfos.clear();
                supergraphNode.visitParents(new Node.Visitor() {
                    public void visit(final NodeId parentNodeId) {
                        workingLinkInfos.add(new LinkInfo(parentNodeId, supergraphNode.getNodeId(), m_supergraph.getNodeById(parentNodeId, Supergraph.SupergraphNode.class).getGreenDistance()));
                    }
                });
                // which parent to choose at random?
                Collections.sort(workingLinkInfos);
                // Only disjunctive nodes narrow their parents to one link; other junctions keep
                // every parent link.
                if (Junction.DISJUNCT == supergraphNode.getJunction()) {
                    double dDenominator = 1;
                    // get reversed relative weights: e.g., if probabilities are 0.7, 0.2, and 0.1, then values will be 0.07, 0.2, and 0.7
                    for (final LinkInfo linkInfo : workingLinkInfos) {
                        linkInfo.m_nPathWeight += 2 - nodeDistance;
                        // Worked example: weights 1, 2 and 4 give a product of 8.
                        dDenominator *= linkInfo.m_nPathWeight;
                    }
                    // normalize reversed relative weights to probabilities: e.g., if probabilities are 0.07, 0.2, and 0.7, then p-values will be 0.7, 0.2, and 0.1
                    double dSum = 0;
                    for (final LinkInfo linkInfo : workingLinkInfos) {
                        // Each share is the product over its own weight, so smaller weights get
                        // larger shares: 8, 4 and 2.
                        linkInfo.m_dRelativePathWeight = dDenominator / linkInfo.m_nPathWeight;
                        dSum += linkInfo.m_dRelativePathWeight;
                    }
                    // With a sum of 14, the shares become 8/14, 4/14 and 2/14, which add up to 1.
                    final double dNormalizationFactor = 1 / dSum;
                    for (final LinkInfo linkInfo : workingLinkInfos) {
                        linkInfo.m_dRelativePathWeight *= dNormalizationFactor;
                    }
                    // select a parent using roulette wheel selection
                    final Random random = new Random();
                    double dChosen = random.nextDouble();
                    LinkInfo chosenLinkInfo = null;
                    for (final LinkInfo linkInfo : workingLinkInfos) {
                        if (linkInfo.m_dRelativePathWeight > dChosen) { // rest of wheel is probability of no more selected parent
                            chosenLinkInfo = linkInfo;
                            break;
                        }
                        dChosen -= linkInfo.m_dRelativePathWeight;
                    }
                    workingLinkInfos.clear();
                    workingLinkInfos.add(chosenLinkInfo);
                }
                pathLinkInfos.addAll(workingLinkInfos);
                for (LinkInfo linkInfo : workingLinkInfos) {
                    // Chosen parents become new subpath heads, so the walk continues backward from
                    // them.
                    subpathHeadNodeIds.add(linkInfo.m_parentNodeId);
                }
            }
            pathLinkInfos.listIterator();
        }
        // no answer found
        return null;
    }
    
    public static class LinkInfo implements Comparable<LinkInfo> {
        
        public NodeId m_parentNodeId, m_childNodeId;
        /**
         * Holds the parent's green distance until a disjunctive node adjusts it.
         */
        public int m_nPathWeight;
        public double m_dRelativePathWeight;
        
        public LinkInfo(final NodeId parentNodeId, final NodeId childNodeId, final int nPathWeight) {
            m_parentNodeId = parentNodeId;
            m_childNodeId = childNodeId;
            m_nPathWeight = nPathWeight;
        }
        
        /**
         * Links are ordered by path weight alone, so links with equal weight compare as equal.
         */
        public int compareTo(final LinkInfo linkInfo) {
            if (m_nPathWeight < linkInfo.m_nPathWeight) {
                return -1;
            }
            if (m_nPathWeight > linkInfo.m_nPathWeight) {
                return 1;
            }
            return 0;
        }
        
    }
    
}
