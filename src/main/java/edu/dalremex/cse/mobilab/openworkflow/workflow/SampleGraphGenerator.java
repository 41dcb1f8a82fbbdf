/*
 * Generates a random bipartite directed graph of condition nodes and task nodes, then turns it
 * into workflow tasks and condition-pair experiments. Nodes 0..nConditions-1 are conditions and
 * the rest are tasks. generate first links each condition to the task with the same index, then
 * repeatedly adds one cross edge between a pair with no directed path yet, updating an all-pairs
 * hop-count matrix after each addition. A GenerationMethod bundles the per-round steps: refresh
 * the candidates, order them, group them into ranks, and pick one. After generate, the dump
 * methods print statistics or DOT text, and getTasks must run before getConditions or
 * getExperiments, which read the conditions it creates.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.util.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class SampleGraphGenerator
    implements Serializable
{
    /**
     * Named flags for the boolean parameters of generate and dumpGraph, so call sites such as
     * generate(VERBOSE, SKIP_NAMES) read as words.
     */
    public final static boolean VERBOSE = true;
    public final static boolean QUIET = false;

    public final static boolean GEN_NAMES = true;
    public final static boolean SKIP_NAMES = false;

    public final static boolean DI_GRAGPH = true;
    public final static boolean UN_GRAPH = false;

    public final static boolean LABELS = true;
    public final static boolean NO_LABELS = false;

    /**
     * Word lists drawn at random by initializeNames: a task name is a verb, an adjective and a
     * noun, and a condition name is an adjective and a noun.
     */
    private final static String[] VERBS =
            { "Implement", "Utilize", "Integrate", "Streamline", "Optimize", "Evolve", "Transform", "Embrace",
              "Enable", "Orchestrate", "Leverage", "Reinvent", "Aggregate", "Architect", "Enhance", "Incentivize",
              "Empower", "Envisioneer", "Monetize", "Harness", "Facilitate", "Seize", "Disintermediate", "Synergize",
              "Strategize", "Deploy", "Brand", "Grow", "Target", "Syndicate", "Synthesize", "Deliver", "Mesh",
              "Incubate", "Engage", "Maximize", "Benchmark", "Expedite", "Reintermediate", "Visualize", "Repurpose",
              "Innovate", "Scale", "Unleash", "Drive", "Extend", "Engineer", "Revolutionize", "Generate", "Exploit",
              "Transition", "E-Enable", "Iterate", "Cultivate", "Productize", "Redefine", "Recontextualize" };
    private final static String[] ADJECTIVES = { "Clicks-and-Mortar", "Value-Added", "Vertical", "Proactive", "Robust",
                                                 "Revolutionary", "Scalable", "Leading-Edge", "Innovative",
                                                 "Intuitive", "Strategic", "E-Business", "Mission-Critical", "Sticky",
                                                 "One-to-One", "24/7", "End-to-End", "Global", "B2B", "B2C",
                                                 "Granular", "Frictionless", "Virtual", "Viral", "Dynamic", "24/365",
                                                 "Best-of-Breed", "Killer", "Magnetic", "Bleeding-Edge", "Web-Enabled",
                                                 "Interactive", "Dot-Com", "Back-End", "Real-Time", "Efficient",
                                                 "Front-End", "Distributed", "Seamless", "Extensible", "Turn-Key",
                                                 "World-Class", "Open-Source", "Cross-Platform", "Cross-Media",
                                                 "Synergistic", "Bricks-and-Clicks", "Out-of-the-Box", "Enterprise",
                                                 "Integrated", "Impactful", "Wireless", "Transparent",
                                                 "Next-Generation", "Cutting-Edge", "User-Centric", "Visionary",
                                                 "Customized", "Ubiquitous", "Plug-and-Play", "Collaborative",
                                                 "Compelling", "Holistic", "Rich" };

    private final static String[] NOUNS = { "Synergies", "Web-Readiness", "Paradigms", "Markets", "Partnerships",
                                            "Infrastructures", "Platforms", "Initiatives", "Channels", "Eyeballs",
                                            "Communities", "ROI", "Solutions", "E-Tailers", "E-Services",
                                            "Action-Items", "Portals", "Niches", "Technologies", "Content", "Vortals",
                                            "Supply-Chains", "Convergence", "Relationships", "Architectures",
                                            "Interfaces", "E-Markets", "E-Commerce", "Systems", "Bandwidth",
                                            "Infomediaries", "Models", "Mindshare", "Deliverables", "Users", "Schemas",
                                            "Networks", "Applications", "Metrics", "E-Business", "Functionalities",
                                            "Experiences", "Web Services", "Methodologies" };

    /**
     * Seeded once in the constructor and shared by name generation and edge choice, so the same
     * seed and sizes reproduce the same graph and names.
     */
    private final Random m_random;

    private final int m_nConditions;
    private final int m_nTasks;
    /**
     * Conditions occupy indices 0..m_nConditions-1 and tasks take the indices after them, in every
     * per-node array and matrix.
     */
    private final int m_nTotalNodes;
    /**
     * Generation stops once the best candidate edge's shortest-path distance is at most this
     * value; see buildGraph.
     */
    private final int m_nMaxDiameter;

    /**
     * Filled only when generate is called with bCreateNames; dumpGraph with labels and getTasks
     * read these.
     */
    private String[] m_conditionNames;
    /**
     * Created by getTasks; getConditions and getExperiments read it, so they need getTasks to have
     * run.
     */
    private Condition[] m_conditions;
    private String[] m_tasks;
    /**
     * m_connectivity[from][to] is true for each directed edge added by Edge.connect; the dump and
     * task-building code read the graph only from here.
     */
    private boolean[][] m_connectivity;
    private Node[] m_nodes;
    /**
     * Directed hop counts between every ordered node pair: 0 on the diagonal and Integer.MAX_VALUE
     * when unreachable, kept current by connect and calculateShortestPathsIncremental.
     */
    private int[][] m_shortestPaths;
    /**
     * Candidate edges, of which only the first m_nRankedEdges slots are live. Removals swap the
     * last live entry into the freed slot, so order is not kept. The array is sized
     * 2*nConditions*nTasks, one slot per ordered cross pair.
     */
    private transient Edge[] m_rankedEdges;
    private transient int m_nRankedEdges;
    /**
     * One Edge object per ordered condition-task or task-condition pair, and null for same-side
     * pairs. connect uses it to find the reverse of an edge, and its identity comparison relies on
     * there being one instance per pair.
     */
    private transient Edge[][] m_edges;
    /**
     * Sizes of consecutive groups of tied edges at the front of the ordered candidates; the first
     * entry is the size of the best group. FIRST_RANK_SORTER leaves a single entry.
     */
    private final transient List<Integer> m_ranks = new ArrayList<Integer>();

    public static void main(String[] args)
    {
        // Seed 1, 1000 conditions, 1000 tasks and maximum diameter 10000; this builds 2000 by 2000
        // matrices.
        final SampleGraphGenerator graphGenerator = new SampleGraphGenerator(1, 1000, 1000, 10000);

        graphGenerator.generate(VERBOSE, SKIP_NAMES);
        graphGenerator.dumpNodeDegreeDistribution();
        graphGenerator.dumpEdgeDistanceDistribution();
    }

    /**
     * Only stores the sizes and seeds the generator; no arrays exist until generate runs.
     */
    public SampleGraphGenerator(final int nSeed, final int nConditions, final int nTasks, final int nMaxDiameter)
    {
        m_random = new Random(nSeed);
        m_nConditions = nConditions;
        m_nTasks = nTasks;
        m_nTotalNodes = m_nConditions + m_nTasks;
        m_nMaxDiameter = nMaxDiameter;
    }

    /**
     * initializeDataStructures must come first, because it allocates the arrays buildGraph works
     * on and adds the starting edges. A second call allocates fresh arrays, but the Random
     * continues from its current state, so the second graph differs from the first.
     */
    public void generate(final boolean bVerbose, final boolean bCreateNames)
    {
        initializeDataStructures();

        buildGraph(bVerbose);

        if (bCreateNames) {
            initializeNames();
        }
    }

    /**
     * Draws names for each index up to the larger of the two counts, so one draw serves both the
     * task and the condition at that index when both exist.
     */
    private void initializeNames()
    {
        m_conditionNames = new String[m_nConditions];
        m_tasks = new String[m_nTasks];
        final int nMax = Math.max(m_nConditions, m_nTasks);
        int nIndex = 0;
        while (nIndex < nMax) {
            int nOldIndex;
            String sNoun;
            // Redraws all three words until the names at this index differ from every earlier name
            // of the same kind. A clash in either the task or the condition name restarts the
            // whole draw, so both stay unique. The loop only ends if enough distinct word
            // combinations exist for the requested count.
            for (;;) {
                sNoun = NOUNS[m_random.nextInt(NOUNS.length)];
                final String sAdjective = ADJECTIVES[m_random.nextInt(ADJECTIVES.length)];
                final String sVerb = VERBS[m_random.nextInt(VERBS.length)];
                if (nIndex < m_nTasks) {
                    m_tasks[nIndex] = sVerb + " " + sAdjective + " " + sNoun;
                    nOldIndex = 0;
                    // Linear scan over the earlier names; nOldIndex reaching nIndex means no
                    // duplicate was found, which makes the whole naming quadratic in the count.
                    while (nOldIndex < nIndex) {
                        if (m_tasks[nIndex].equals(m_tasks[nOldIndex])) {
                            break;
                        }
                        nOldIndex++;
                    }
                    if (nOldIndex != nIndex) {
                        continue;
                    }
                }

                if (nIndex < m_nConditions) {
                    m_conditionNames[nIndex] = sAdjective + " " + sNoun;
                    nOldIndex = 0;
                    while (nOldIndex < nIndex) {
                        if (m_conditionNames[nIndex].equals(m_conditionNames[nOldIndex])) {
                            break;
                        }
                        nOldIndex++;
                    }
                    if (nOldIndex != nIndex) {
                        continue;
                    }
                }

                // Reached only when every name written for this index is unique.
                break;
            }
            nIndex++;
        }
    }

    /**
     * Resets all graph state. It creates fresh nodes with zero degrees, the distance matrix, an
     * empty connectivity matrix, and one Edge per ordered cross pair in both m_edges and the
     * candidate list, then adds the starting edges.
     */
    private void initializeDataStructures()
    {
        m_nodes = new Node[m_nTotalNodes];
        for (int nIndex = 0; nIndex < m_nTotalNodes; nIndex++) {
            final Node node = new Node();
            m_nodes[nIndex] = node;
        }
        // The diagonal is 0 because a node reaches itself in zero hops. MAX_VALUE marks no path
        // yet, which the update code checks before adding, to avoid int overflow.
        m_shortestPaths = new int[m_nTotalNodes][m_nTotalNodes];
        for (int nFromIndex = 0; nFromIndex < m_nTotalNodes; nFromIndex++) {
            for (int nToIndex = 0; nToIndex < m_nTotalNodes; nToIndex++) {
                if (nFromIndex == nToIndex) {
                    m_shortestPaths[nFromIndex][nToIndex] = 0;
                }
                else {
                    m_shortestPaths[nFromIndex][nToIndex] = Integer.MAX_VALUE;
                }
            }
        }
        m_connectivity = new boolean[m_nTotalNodes][m_nTotalNodes];
        m_edges = new Edge[m_nTotalNodes][m_nTotalNodes];
        m_rankedEdges = new Edge[2 * m_nConditions * m_nTasks];
        m_nRankedEdges = 0;
        for (int nFromIndex = 0; nFromIndex < m_nTotalNodes; nFromIndex++) {
            for (int nToIndex = 0; nToIndex < m_nTotalNodes; nToIndex++) {
                // Only pairs on opposite sides get an Edge, which keeps the graph bipartite:
                // conditions point only to tasks and tasks only to conditions. Example with 2
                // conditions and 3 tasks: 2*3 condition-to-task plus 3*2 task-to-condition edges
                // fill the 12 slots.
                if ((nFromIndex < m_nConditions && nToIndex >= m_nConditions) ||
                    (nFromIndex >= m_nConditions && nToIndex < m_nConditions)) {
                    final Edge edge = new Edge(nFromIndex, nToIndex);
                    m_edges[nFromIndex][nToIndex] = edge;
                    m_rankedEdges[m_nRankedEdges++] = edge;
                }
            }
        }

        // connect all conditions to a task
        for (int nFromIndex = 0; nFromIndex < m_nTotalNodes; nFromIndex++) {
            for (int nToIndex = 0; nToIndex < m_nTotalNodes; nToIndex++) {
                // Condition i goes to node i + m_nConditions, the task with the same index, and
                // conditions with no task of that index stay unlinked. These edges share no
                // endpoints, so no longer paths arise, and connect setting distance 1 is enough
                // without the incremental update. connect also drops each pair and its reverse
                // from the candidates.
                if (nFromIndex < m_nConditions && nFromIndex + m_nConditions == nToIndex) {
                    m_edges[nFromIndex][nToIndex].connect();
                }
            }
        }
    }

    /**
     * Each round refreshes and orders the candidates, and stops if none remain or the best one's
     * distance is within m_nMaxDiameter. Otherwise it picks and connects one edge and updates the
     * distances. With UPDATE_EDGES_AND_COMPACT_DISTANCE every remaining candidate has distance
     * Integer.MAX_VALUE, so unless m_nMaxDiameter is Integer.MAX_VALUE the loop runs until every
     * ordered cross pair has a directed path.
     */
    private void buildGraph(final boolean bVerbose)
    {
        // The method used here drops pairs that are already reachable, moves the candidates tied
        // with the best one to the front, and picks one of those uniformly.
        GenerationMethod generationMethod = UNIFORM_1ST_RANK_FAST;
        int nRound = 0;
        while (true) {
            nRound++;
            final long nTimeA = System.nanoTime();
            generationMethod.getRankedEdgesUpdater().run();
            final long nTimeB = System.nanoTime();
            generationMethod.getSorter().run();
            // The ranks check comes first, so m_rankedEdges[0] is not read when no candidates are
            // live.
            if (0 == m_ranks.get(0) || m_nMaxDiameter >= m_rankedEdges[0].getDistance())
                break;
            final long nTimeC = System.nanoTime();
            generationMethod.getRankCalculator().run();
            final long nTimeD = System.nanoTime();
            final int nChosen = generationMethod.choose();

            // The edge must be read before connect, which removes it and its reverse by swapping
            // entries around.
            final Edge chosenEdge = m_rankedEdges[nChosen];
            chosenEdge.connect();
            final long nTimeE = System.nanoTime();

            // The distance matrix must be updated before the next round's updater, which reads it
            // to drop pairs that are now reachable.
            calculateShortestPathsIncremental(chosenEdge);
            final long nTimeF = System.nanoTime();

            // Times in nanoseconds: AB is the candidate refresh, BC the ordering, CD the rank
            // grouping, DE choosing and connecting, and EF the distance update.
            if (bVerbose) {
                final long nDurationAB = nTimeB - nTimeA;
                final long nDurationBC = nTimeC - nTimeB;
                final long nDurationCD = nTimeD - nTimeC;
                final long nDurationDE = nTimeE - nTimeD;
                final long nDurationEF = nTimeF - nTimeE;
                System.out.println(
                        "Round: " + nRound + " RankedEdges: " + m_nRankedEdges + " AB: " + LogUtil.formatNumber(
                                nDurationAB) + " BC: " + LogUtil.formatNumber(nDurationBC) + " CD: " + LogUtil.formatNumber(
                                nDurationCD) + " DE: " + LogUtil.formatNumber(nDurationDE) + " EF: " + LogUtil.formatNumber(
                                        nDurationEF));
            }
        }
    }

    /**
     * Does a full refresh with no removal and a full sort. The rank is then chosen by a
     * half-normal draw: its integer part picks a rank and its fraction a position inside that
     * rank, so better ranks are picked far more often.
     */
    private final GenerationMethod STD_RANK_FULL = new GenerationMethod()
    {
        @Override
        public Runnable getRankedEdgesUpdater()
        {
            return UPDATE_EDGES;
        }

        @Override
        public Runnable getSorter()
        {
            return SORTER;
        }

        @Override
        public Runnable getRankCalculator()
        {
            return RANK_CALCULATOR;
        }

        @Override
        public int choose()
        {
            double dRandom;
            do {
                // Rejects draws at or beyond the rank count, so the iterator below never runs past
                // the last rank.
                dRandom = Math.abs(m_random.nextGaussian());
            } while (dRandom >= m_ranks.size());
            final Iterator<Integer> rankItr = m_ranks.iterator();
            int nChosen = 0;
            // Adds one whole rank size for each unit of the draw. Example: ranks [4, 6, 3] and a
            // draw of 1.5 skip the 4 edges of rank 0 and then add 6 * 0.5, giving index 7, inside
            // rank 1 at indices 4 to 9.
            while (dRandom >= 1.0) {
                nChosen += rankItr.next();
                dRandom -= 1.0;
            }
            // The compound assignment truncates the int-plus-double sum back to int, so the
            // fractional part stays below the rank's size.
            nChosen += rankItr.next() * dRandom;
            return nChosen;
        }
    };

    /**
     * Same rank-based choice as STD_RANK_FULL, but the updater first drops candidates whose
     * endpoints are already joined by a path.
     */
    private final GenerationMethod STD_RANK_LTD = new GenerationMethod()
    {
        @Override
        public Runnable getRankedEdgesUpdater()
        {
            return UPDATE_EDGES_AND_COMPACT_DISTANCE;
        }

        @Override
        public Runnable getSorter()
        {
            return SORTER;
        }

        @Override
        public Runnable getRankCalculator()
        {
            return RANK_CALCULATOR;
        }

        @Override
        public int choose()
        {
            double dRandom;
            do {
                dRandom = Math.abs(m_random.nextGaussian());
            } while (dRandom >= m_ranks.size());
            final Iterator<Integer> rankItr = m_ranks.iterator();
            int nChosen = 0;
            while (dRandom >= 1.0) {
                nChosen += rankItr.next();
                dRandom -= 1.0;
            }
            nChosen += rankItr.next() * dRandom;
            return nChosen;
        }
    };

    /**
     * Ignores ranks and maps a half-normal draw divided by 6 across all live candidates, so the
     * front of the ordering is favoured without regard to ties.
     */
    private final GenerationMethod SCALED_NORM_FULL = new GenerationMethod()
    {
        @Override
        public Runnable getRankedEdgesUpdater()
        {
            return UPDATE_EDGES;
        }

        @Override
        public Runnable getSorter()
        {
            return SORTER;
        }

        @Override
        public Runnable getRankCalculator()
        {
            return RANK_CALCULATOR;
        }

        @Override
        public int choose()
        {
            // 99.99% of all values will be between 0 and 1
            double dOriginalRandom;
            do {
                dOriginalRandom = Math.abs(m_random.nextGaussian()) / 6;
            } while (dOriginalRandom >= 1.0);
            // Example: a draw of 0.3 gives 0.05, which with 200 live edges gives index 10.
            // Rejecting values of 1 or more keeps the index below m_nRankedEdges.
            return (int) (m_nRankedEdges * dOriginalRandom);
        }
    };

    /**
     * Same choice as SCALED_NORM_FULL, over the compacted candidate list.
     */
    private final GenerationMethod SCALED_NORM_LTD = new GenerationMethod()
    {
        @Override
        public Runnable getRankedEdgesUpdater()
        {
            return UPDATE_EDGES_AND_COMPACT_DISTANCE;
        }

        @Override
        public Runnable getSorter()
        {
            return SORTER;
        }

        @Override
        public Runnable getRankCalculator()
        {
            return RANK_CALCULATOR;
        }

        @Override
        public int choose()
        {
            // 99.99% of all values will be between 0 and 1
            double dOriginalRandom;
            do {
                dOriginalRandom = Math.abs(m_random.nextGaussian()) / 6;
            } while (dOriginalRandom >= 1.0);
            return (int) (m_nRankedEdges * dOriginalRandom);
        }
    };

    /**
     * Deterministic: after the full sort it always takes index 0, the candidate with the greatest
     * distance and then the smallest endpoint degree sum.
     */
    private final GenerationMethod FIRST = new GenerationMethod()
    {
        @Override
        public Runnable getRankedEdgesUpdater()
        {
            return UPDATE_EDGES_AND_COMPACT_DISTANCE;
        }

        @Override
        public Runnable getSorter()
        {
            return SORTER;
        }

        @Override
        public Runnable getRankCalculator()
        {
            return NO_OP;
        }

        @Override
        public int choose()
        {
            return 0;
        }
    };

    /**
     * Full sort and rank grouping, then a uniform pick within the first rank, which holds the
     * edges tied with the best one.
     */
    private final GenerationMethod UNIFORM_1ST_RANK = new GenerationMethod()
    {
        @Override
        public Runnable getRankedEdgesUpdater()
        {
            return UPDATE_EDGES_AND_COMPACT_DISTANCE;
        }

        @Override
        public Runnable getSorter()
        {
            return SORTER;
        }

        @Override
        public Runnable getRankCalculator()
        {
            return RANK_CALCULATOR;
        }

        @Override
        public int choose()
        {
            return m_random.nextInt(m_ranks.get(0));
        }
    };

    /**
     * Same pick as UNIFORM_1ST_RANK, but FIRST_RANK_SORTER only moves the best-tied edges to the
     * front in one pass instead of sorting. It records their count as the only rank, so no rank
     * calculation is needed.
     */
    private final GenerationMethod UNIFORM_1ST_RANK_FAST = new GenerationMethod()
    {
        @Override
        public Runnable getRankedEdgesUpdater()
        {
            return UPDATE_EDGES_AND_COMPACT_DISTANCE;
        }

        @Override
        public Runnable getSorter()
        {
            return FIRST_RANK_SORTER;
        }

        @Override
        public Runnable getRankCalculator()
        {
            return NO_OP;
        }

        @Override
        public int choose()
        {
            // m_ranks.get(0) is at least 1 here, because buildGraph breaks out when it is 0 and
            // nextInt needs a positive bound.
            return m_random.nextInt(m_ranks.get(0));
        }
    };

    /**
     * Uniform pick over every live candidate after compaction; the order left by the sorter does
     * not affect the result.
     */
    private final GenerationMethod UNIFORM_LTD = new GenerationMethod()
    {
        @Override
        public Runnable getRankedEdgesUpdater()
        {
            return UPDATE_EDGES_AND_COMPACT_DISTANCE;
        }

        @Override
        public Runnable getSorter()
        {
            return SORTER;
        }

        @Override
        public Runnable getRankCalculator()
        {
            return NO_OP;
        }

        @Override
        public int choose()
        {
            return m_random.nextInt(m_nRankedEdges);
        }
    };

    /**
     * Walks the sorted live candidates and records the length of each run of equal distance and
     * degree sum. Example: (5,2),(5,2),(5,3),(4,1) gives ranks [2, 1, 1]. It assumes a sorted
     * list, since equal keys that are not adjacent would form separate runs.
     */
    private final Runnable RANK_CALCULATOR = new Runnable()
    {
        @Override
        public void run()
        {
            m_ranks.clear();
            // The first edge seeds the run key, so it matches itself in the loop and starts the
            // first count at 1.
            int nRankDistance = m_rankedEdges[0].getDistance();
            int nRankTotalDegree = m_rankedEdges[0].getTotalDegree();
            int nCount = 0;
            for (int nIndex = 0; nIndex < m_nRankedEdges; nIndex++) {
                final Edge edge = m_rankedEdges[nIndex];
                final int nDistance = edge.getDistance();
                final int nTotalDegree = edge.getTotalDegree();
                if (nDistance != nRankDistance || nTotalDegree != nRankTotalDegree) {
                    m_ranks.add(nCount);
                    nRankDistance = nDistance;
                    nRankTotalDegree = nTotalDegree;
                    nCount = 1;
                }
                else {
                    nCount++;
                }
            }
            // Adds the last run, which the loop never closes.
            m_ranks.add(nCount);
        }
    };

    private final Runnable NO_OP = new Runnable()
    {
        @Override
        public void run()
        {
            // do nothing
        }
    };

    /**
     * Sorts only the live prefix using Edge.compareTo: greatest distance first, then smallest
     * degree sum.
     */
    private final Runnable SORTER = new Runnable()
    {
        @Override
        public void run()
        {
            Arrays.sort(m_rankedEdges, 0, m_nRankedEdges);
        }
    };

    /**
     * One pass that moves every edge tied with the best candidate to the front and leaves the rest
     * in any order. nFirstPoorEdge is the count of best-tied edges found so far and the slot where
     * the next one goes.
     */
    private final Runnable FIRST_RANK_SORTER = new Runnable()
    {
        @Override
        public void run()
        {
            Edge bestEdge = null;
            int nFirstPoorEdge = 0;
            for (int nIndex = 0; nIndex < m_nRankedEdges; nIndex++) {
                final Edge edge = m_rankedEdges[nIndex];
                // A null best makes the first edge count as better, so it becomes the best.
                final int nRelation = null == bestEdge ? 1 : bestEdge.compareTo(edge);
                // A negative result means the current best sorts before this edge, so the edge is
                // poorer and stays where it is.
                if (nRelation < 0)
                    continue;
                // A better edge restarts the group at slot 0; edges tied with the old best now
                // count as poorer and get overwritten by later swaps.
                if (nRelation > 0) {
                    bestEdge = edge;
                    nFirstPoorEdge = 0;
                }
                // Swaps the tied or new best edge into the next group slot. Example: for
                // candidates B, A, A2, where A and A2 tie and beat B, B starts the group, A resets
                // it and is swapped to slot 0, and A2 goes to slot 1, giving a count of 2.
                if (nIndex > nFirstPoorEdge) {
                    final Edge temp = m_rankedEdges[nFirstPoorEdge];
                    m_rankedEdges[nFirstPoorEdge] = m_rankedEdges[nIndex];
                    m_rankedEdges[nIndex] = temp;
                }
                nFirstPoorEdge++;
            }
            // With no live candidates the single rank is 0, which buildGraph reads as the end of
            // generation.
            m_ranks.clear();
            m_ranks.add(nFirstPoorEdge);
        }
    };

    /**
     * Refreshes distances and degree sums and keeps only candidates tied with the best. Poorer
     * ones are dropped by swapping in the last live entry.
     */
    private final Runnable UPDATE_EDGES_AND_COMPACT_DISTANCE_DEGREE = new Runnable()
    {
        @Override
        public void run()
        {
            Edge bestEdge = null;
            for (int nIndex = 0; nIndex < m_nRankedEdges; nIndex++) {
                final Edge edge = m_rankedEdges[nIndex];
                edge.updateDistance();
                if (null == bestEdge) {
                    bestEdge = edge;
                    continue;
                }
                final int nRelation = bestEdge.compareTo(edge);
                if (nRelation > 0) {
                    bestEdge = edge;
                    // A better edge resets the scan to index 0 after the increment, so edges
                    // already kept against the old best are checked again and removed as poorer.
                    nIndex = -1;
                }
                else if (nRelation < 0) {
                    // Moves the last live edge into this slot and steps back, so the moved edge is
                    // examined next.
                    m_nRankedEdges--;
                    m_rankedEdges[nIndex] = m_rankedEdges[m_nRankedEdges];
                    nIndex--;
                }
            }
        }
    };

    /**
     * Refreshes each candidate and removes every one whose pair already has a directed path. The
     * survivors all have distance Integer.MAX_VALUE and differ only in degree sum.
     */
    private Runnable UPDATE_EDGES_AND_COMPACT_DISTANCE = new Runnable()
    {
        @Override
        public void run()
        {
            for (int nIndex = 0; nIndex < m_nRankedEdges; nIndex++) {
                final Edge edge = m_rankedEdges[nIndex];
                edge.updateDistance();
                // A finite distance covers both pairs with a direct edge and pairs linked through
                // other nodes.
                if (edge.getDistance() != Integer.MAX_VALUE) {
                    m_nRankedEdges--;
                    m_rankedEdges[nIndex] = m_rankedEdges[m_nRankedEdges];
                    nIndex--;
                }
            }
        }
    };

    /**
     * Refreshes the cached distance and degree sum of every live candidate without removing any.
     */
    private Runnable UPDATE_EDGES = new Runnable()
    {
        @Override
        public void run()
        {
            for (int nIndex = 0; nIndex < m_nRankedEdges; nIndex++) {
                m_rankedEdges[nIndex].updateDistance();
            }
        }
    };

    /**
     * Updates the matrix for one new edge from u to v in two passes. First, every node f that
     * reaches u gets dist[f][v] = min(dist[f][v], dist[f][u] + 1). Then every pair (f, t) is
     * relaxed through v using dist[f][v] + dist[v][t]. Row v needs no change, because a shortest
     * path out of v never uses an edge into v. Example: if node 3 reaches u in 2 hops and v
     * reaches node 7 in 4, dist[3][7] becomes at most 3 + 4 = 7.
     */
    private void calculateShortestPathsIncremental(final Edge chosenEdge)
    {
        final int nViaIndex = chosenEdge.m_nFrom;
        final int nToIndex = chosenEdge.m_nTo;
        for (int nFromIndex = 0; nFromIndex < m_nTotalNodes; nFromIndex++) {
            // This includes f = u itself, whose distance 0 gives dist[u][v] = 1.
            final int nFromViaDistance = m_shortestPaths[nFromIndex][nViaIndex];
            if (Integer.MAX_VALUE == nFromViaDistance)
                continue;
            if (m_shortestPaths[nFromIndex][nToIndex] > nFromViaDistance + 1) {
                m_shortestPaths[nFromIndex][nToIndex] = nFromViaDistance + 1;
            }
        }

        final int nViaIndex1 = chosenEdge.m_nTo;
        for (int nFromIndex = 0; nFromIndex < m_nTotalNodes; nFromIndex++) {
            for (int nToIndex1 = 0; nToIndex1 < m_nTotalNodes; nToIndex1++) {
                final int nFromViaDistance = m_shortestPaths[nFromIndex][nViaIndex1];
                final int nViaToDistance = m_shortestPaths[nViaIndex1][nToIndex1];
                // Skipping unreachable legs keeps MAX_VALUE out of the sum, where it would
                // overflow to a negative distance.
                if (Integer.MAX_VALUE == nFromViaDistance || Integer.MAX_VALUE == nViaToDistance) {
                    continue;
                }
                if (m_shortestPaths[nFromIndex][nToIndex1] > nFromViaDistance + nViaToDistance) {
                    m_shortestPaths[nFromIndex][nToIndex1] = nFromViaDistance + nViaToDistance;
                }
            }
        }
    }

    /**
     * Sorts a copy of the nodes by total degree so that equal degrees are adjacent, then prints
     * each degree value with its count. It needs at least one node, since the first entry seeds
     * the run.
     */
    public void dumpNodeDegreeDistribution()
    {
        System.out.println("Node total degree distribution:");
        final Node[] rankedNodes = m_nodes.clone();
        Arrays.sort(rankedNodes, new Comparator<Node>()
        {
            @Override
            public int compare(final Node leftNode, final Node rightNode)
            {
                if (leftNode.m_nTotalDegree < rightNode.m_nTotalDegree) {
                    return -1;
                }
                if (leftNode.m_nTotalDegree > rightNode.m_nTotalDegree) {
                    return 1;
                }
                return 0;
            }
        });
        int nValue = rankedNodes[0].m_nTotalDegree;
        int nCount = 0;
        for (final Node node : rankedNodes) {
            final int nTotalDegree = node.m_nTotalDegree;
            if (nTotalDegree == nValue) {
                nCount++;
            }
            else {
                System.out.println("V: " + nValue + " C: " + nCount);
                nValue = nTotalDegree;
                nCount = 1;
            }
        }
        System.out.println("V: " + nValue + " C: " + nCount);
    }

    /**
     * Counts every ordered node pair by distance and then by the two nodes' summed total degree.
     * This includes each node with itself at distance 0 and unreachable pairs under
     * Integer.MAX_VALUE. The TreeMaps print both keys in ascending order.
     */
    public void dumpEdgeDistanceDegreeDistribution()
    {
        System.out.println("Edge distance, total degree distribution:");
        final Map<Integer, Map<Integer, int[]>> distanceToTotalDegreeToCountMap = new TreeMap<Integer, Map<Integer, int[]>>();
        for (int nFromIndex = 0; nFromIndex < m_nTotalNodes; nFromIndex++) {
            for (int nToIndex = 0; nToIndex < m_nTotalNodes; nToIndex++) {
                final Integer distance = m_shortestPaths[nFromIndex][nToIndex];
                Map<Integer, int[]> totalDegreeToCountMap = distanceToTotalDegreeToCountMap.get(distance);
                if (null == totalDegreeToCountMap) {
                    totalDegreeToCountMap = new TreeMap<Integer, int[]>();
                    distanceToTotalDegreeToCountMap.put(distance, totalDegreeToCountMap);
                }
                final Integer totalDegree = m_nodes[nFromIndex].m_nTotalDegree + m_nodes[nToIndex].m_nTotalDegree;
                int[] count = totalDegreeToCountMap.get(totalDegree);
                if (null == count) {
                    count = new int[1];
                    totalDegreeToCountMap.put(totalDegree, count);
                }
                // A one-element array serves as a mutable counter, so the map entry is updated in
                // place without boxing a new Integer each time.
                count[0]++;
            }
        }

        for (final Map.Entry<Integer, Map<Integer, int[]>> entry : distanceToTotalDegreeToCountMap.entrySet()) {
            final Integer distance = entry.getKey();
            for (final Map.Entry<Integer, int[]> entry2 : entry.getValue().entrySet()) {
                System.out.println("V: " + distance + " " + entry2.getKey() + " C: " + entry2.getValue()[0]);
            }
        }
    }

    /**
     * Same pair counting as dumpEdgeDistanceDegreeDistribution but by distance alone, printing one
     * line per distance in ascending order.
     */
    public void dumpEdgeDistanceDistribution()
    {
        System.out.println("Edge distance, total degree distribution:");
        final Map<Integer, int[]> distanceToCountMap = new TreeMap<Integer, int[]>();
        for (int nFromIndex = 0; nFromIndex < m_nTotalNodes; nFromIndex++) {
            for (int nToIndex = 0; nToIndex < m_nTotalNodes; nToIndex++) {
                final Integer distance = m_shortestPaths[nFromIndex][nToIndex];
                int[] count = distanceToCountMap.get(distance);
                if (null == count) {
                    count = new int[1];
                    distanceToCountMap.put(distance, count);
                }
                count[0]++;
            }
        }

        for (final Map.Entry<Integer, int[]> entry : distanceToCountMap.entrySet()) {
            System.out.println("V: " + entry.getKey() + " C: " + entry.getValue()[0]);
        }
    }

    /**
     * Prints the graph in Graphviz DOT form, with conditions as ellipses, tasks as boxes and each
     * node named by its index. Labels need the names made by generate with bCreateNames.
     */
    public void dumpGraph(final boolean bDigraph, final boolean bWithLabels)
    {
        if (bDigraph) {
            System.out.println("digraph G {");
        }
        else {
            System.out.println("graph G {");
            System.out.println("overlap=scale;");
            System.out.println("splines=true;");
        }
        System.out.println("node [shape=ellipse];");
        for (int nIndex = 0; nIndex < m_nConditions; nIndex++) {
            if (bWithLabels) {
                System.out.println(nIndex + " [label=\"" + m_conditionNames[nIndex] + "\"];");
            }
            else {
                System.out.println(nIndex + ";");
            }
        }
        System.out.println("node [shape=box];");
        for (int nIndex = 0; nIndex < m_nTasks; nIndex++) {
            if (bWithLabels) {
                System.out.println((nIndex + m_nConditions) + " [label=\"" + m_tasks[nIndex] + "\"];");
            }
            else {
                System.out.println((nIndex + m_nConditions) + ";");
            }
        }
        System.out.println("");
        if (!bDigraph) {
            // In undirected output each edge is written condition first; this default arrow
            // direction applies to condition-to-task edges.
            System.out.println("edge [dir=forward];");
        }
        boolean bBackwardPrinted = false;
        for (int nFromIndex = 0; nFromIndex < m_nTotalNodes; nFromIndex++) {
            // Rows are visited in index order, so once a task row is reached all remaining edges
            // run from task to condition. They are still written condition first and drawn with
            // the arrow reversed.
            if (!bDigraph && !bBackwardPrinted && nFromIndex >= m_nConditions) {
                System.out.println("edge [dir=back];");
                bBackwardPrinted = true;
            }
            for (int nToIndex = 0; nToIndex < m_nTotalNodes; nToIndex++) {
                if (m_connectivity[nFromIndex][nToIndex]) {
                    if (bDigraph) {
                        System.out.println(nFromIndex + " -> " + nToIndex + ";");
                    }
                    else {
                        System.out.println(nFromIndex < m_nConditions ? nFromIndex + " -- " + nToIndex + ";"
                                : nToIndex + " -- " + nFromIndex + ";");
                    }
                }
            }
        }

        System.out.println("}");
    }

    /**
     * Builds one task per task node, named from m_tasks with Junction.DISJUNCT. Edges from a
     * condition into the task add preconditions, and edges out of it add postconditions. It also
     * sets m_conditions, one Condition per condition name, and needs the names made by generate
     * with bCreateNames.
     */
    public Task[] getTasks()
    {
        m_conditions = new Condition[m_nConditions];
        final TaskBuilder[] taskBuilders = new TaskBuilder[m_nTasks];
        for (int nIndex = 0; nIndex < m_nConditions; nIndex++) {
            m_conditions[nIndex] = Attributes.getConditionWithMeaning(m_conditionNames[nIndex]);
        }
        for (int nIndex = 0; nIndex < m_nTasks; nIndex++) {
            taskBuilders[nIndex] = new TaskBuilder(m_tasks[nIndex], Junction.DISJUNCT);
        }
        for (int nFromIndex = 0; nFromIndex < m_nTotalNodes; nFromIndex++) {
            for (int nToIndex = 0; nToIndex < m_nTotalNodes; nToIndex++) {
                if (m_connectivity[nFromIndex][nToIndex]) {
                    // In the bipartite layout a row below m_nConditions is a condition pointing to
                    // a task, and any other row is a task pointing to a condition. Subtracting
                    // m_nConditions gives the task's array index.
                    if (nFromIndex < m_nConditions) {
                        taskBuilders[nToIndex - m_nConditions].addPrecondition(m_conditions[nFromIndex]);
                    }
                    else {
                        taskBuilders[nFromIndex - m_nConditions].addPostcondition(m_conditions[nToIndex]);
                    }
                }
            }
        }

        final Task[] tasks = new Task[m_nTasks];
        for (int nIndex = 0; nIndex < m_nTasks; nIndex++) {
            tasks[nIndex] = taskBuilders[nIndex].toTask();
        }
        return tasks;
    }

    /**
     * Returns the Condition objects made by the latest getTasks call, in node index order.
     */
    public Collection<Condition> getConditions()
    {
        return Arrays.asList(m_conditions);
    }

    /**
     * Reuses the candidate array for every ordered pair of distinct conditions, n * (n - 1)
     * entries. They are ordered by greatest distance and then smallest degree sum, and each
     * becomes an Experiment. It reads the distance matrix and degrees left by generate and the
     * m_conditions set by getTasks. Distances between two conditions are even or
     * Integer.MAX_VALUE, since every path alternates sides, and unreachable pairs come first.
     */
    public List<Experiment> getExperiments()
    {
        m_nRankedEdges = 0;
        m_rankedEdges = new Edge[m_nConditions * m_nConditions];
        for (int nFromIndex = 0; nFromIndex < m_nConditions; nFromIndex++) {
            for (int nToIndex = 0; nToIndex < m_nConditions; nToIndex++) {
                if (nFromIndex == nToIndex) {
                    continue;
                }
                final Edge edge = new Edge(nFromIndex, nToIndex);
                // The cached values must be set before sorting, because compareTo reads only the
                // cache.
                edge.updateDistance();
                m_rankedEdges[m_nRankedEdges++] = edge;
            }
        }
        Arrays.sort(m_rankedEdges, 0, m_nRankedEdges);

        final LinkedList<Experiment> experiments = new LinkedList<Experiment>();
        for (int nIndex = 0; nIndex < m_nRankedEdges; nIndex++) {
            final Edge edge = m_rankedEdges[nIndex];
            experiments.add(
                    new Experiment(m_conditions[edge.m_nFrom], m_conditions[edge.m_nTo],
                            edge.getDistance(), edge.getTotalDegree()));
        }
        return experiments;
    }

    /**
     * Immutable pair of start and end conditions, with the graph distance and summed endpoint
     * degree they had when getExperiments built it.
     */
    public static class Experiment
    {
        private final Condition m_initialCondition;
        private final Condition m_finalCondition;
        private final int m_nDistance;
        private final int m_nTotalDegree;

        public Experiment(final Condition initialCondition, final Condition finalCondition, final int nDistance,
                final int nTotalDegree)
        {
            m_initialCondition = initialCondition;
            m_finalCondition = finalCondition;
            m_nDistance = nDistance;
            m_nTotalDegree = nTotalDegree;
        }

        public Condition getInitialCondition()
        {
            return m_initialCondition;
        }

        public Condition getFinalCondition()
        {
            return m_finalCondition;
        }

        public int getDistance()
        {
            return m_nDistance;
        }

        public int getTotalDegree()
        {
            return m_nTotalDegree;
        }
    }

    /**
     * Degree counters raised by Edge.connect, which keeps the total equal to in degree plus out
     * degree.
     */
    private static class Node
    {
        public int m_nInDegree;
        public int m_nOutDegree;
        public int m_nTotalDegree;
    }

    /**
     * A directed, ordered node pair. It is an inner class because connect and updateDistance read
     * the outer matrices and nodes. Its distance and degree sum are cached and only as fresh as
     * the last updateDistance call.
     */
    private class Edge
            implements Comparable<Edge>
    {
        public final int m_nFrom;
        public final int m_nTo;
        public int m_nDistance;
        public int m_nTotalDegree;

        public Edge(final int nFrom, final int nTo)
        {
            m_nFrom = nFrom;
            m_nTo = nTo;
        }

        /**
         * Order is reversed on distance, so sorting ascending puts the greatest distance first;
         * ties then go to the smaller degree sum. Example: distance 5 with degree sum 4 sorts
         * before distance 5 with sum 6, which sorts before distance 3.
         */
        @Override
        public int compareTo(final Edge rightEdge)
        {
            int nLeftDistance = this.getDistance();
            int nRightDistance = rightEdge.getDistance();
            if (nLeftDistance < nRightDistance) {
                return 1;
            }
            if (nLeftDistance > nRightDistance) {
                return -1;
            }

            // The distance variables are reused here to hold degree sums.
            nLeftDistance = this.getTotalDegree();
            nRightDistance = rightEdge.getTotalDegree();
            if (nLeftDistance < nRightDistance) {
                return -1;
            }
            if (nLeftDistance > nRightDistance) {
                return 1;
            }
            return 0;
        }

        private int getTotalDegree()
        {
            return m_nTotalDegree;
        }

        public int getDistance()
        {
            return m_nDistance;
        }

        /**
         * Records the edge, marks the pair as one hop apart and raises both nodes' degrees. It
         * then removes this edge and its reverse from the live candidates, so buildGraph never
         * links a pair in both directions.
         */
        public void connect()
        {
            m_connectivity[m_nFrom][m_nTo] = true;
            m_shortestPaths[m_nFrom][m_nTo] = 1;
            m_nodes[m_nFrom].m_nOutDegree++;
            m_nodes[m_nFrom].m_nTotalDegree++;
            m_nodes[m_nTo].m_nInDegree++;
            m_nodes[m_nTo].m_nTotalDegree++;

            boolean bFoundThis = false;
            boolean bFoundThat = false;
            // m_edges holds the only Edge for each pair, so the identity comparison done by equals
            // finds the reverse in the list.
            final Edge thatEdge = m_edges[m_nTo][m_nFrom];
            for (int nIndex = 0; nIndex < m_nRankedEdges; nIndex++) {
                // Removal swaps the last live entry into this slot and steps back so that entry is
                // also checked. The scan stops early once both edges are gone; otherwise it covers
                // the whole list.
                if (m_rankedEdges[nIndex].equals(this)) {
                    m_rankedEdges[nIndex] = m_rankedEdges[m_nRankedEdges - 1];
                    m_nRankedEdges--;
                    nIndex--;
                    bFoundThis = true;
                    if (bFoundThis && bFoundThat) {
                        break;
                    }
                }
                else if (m_rankedEdges[nIndex].equals(thatEdge)) {
                    m_rankedEdges[nIndex] = m_rankedEdges[m_nRankedEdges - 1];
                    m_nRankedEdges--;
                    nIndex--;
                    bFoundThat = true;
                    if (bFoundThis && bFoundThat) {
                        break;
                    }
                }
            }
        }

        /**
         * Copies the current matrix distance and the two nodes' present total degrees into this
         * edge's cache for compareTo and the rank code.
         */
        public void updateDistance()
        {
            m_nDistance = m_shortestPaths[m_nFrom][m_nTo];
            m_nTotalDegree = m_nodes[m_nFrom].m_nTotalDegree + m_nodes[m_nTo].m_nTotalDegree;
        }
    }

    /**
     * One generation round: refresh the candidates, order them, group them into ranks, then return
     * the index in m_rankedEdges of the edge to connect.
     */
    interface GenerationMethod
    {
        Runnable getRankedEdgesUpdater();

        Runnable getSorter();

        Runnable getRankCalculator();

        int choose();
    }
}
