package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;
import edu.dalremex.cse.mobilab.openworkflow.workflow.ConfigurationNode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import lights.adapters.Tuple;
import lights.interfaces.ITuple;

import lime.AgentID;
import lime.AgentLocation;
import lime.LimeException;
import lime.LimeTupleSpace;
import lime.NoSuchReactionException;
import lime.Reaction;
import lime.ReactionEvent;
import lime.ReactionListener;
import lime.RegisteredReaction;
import lime.StationaryAgent;
import lime.TupleSpaceEngineException;
import lime.UbiquitousReaction;

/**
 * One agent serves one (configuration node, listener) subscription. It reacts to (node, id) tuples
 * and delivers the fragment stored under that id.
 */
public class FragmentQueryableAgent extends StationaryAgent implements ReactionListener {
    /**
     * Executor for the supplied listener.
     */
    private Executor m_executor;
    private static final long serialVersionUID = 1L;

    // be sure to use this so that tuples moving to others will still work as expected.
    private ConfigurationNode m_configurationNode;

    private FragmentQueryable.Listener m_listener;

    /**
     * Moves one way only: subscribe takes UNINITIALIZED to READY, and unsubscribe takes READY to
     * DISPOSED.
     */
    enum State {
        UNINITIALIZED,
        READY,
        DISPOSED
    }

    private State m_state = State.UNINITIALIZED;

    private LimeTupleSpace m_lts;
    private RegisteredReaction[] m_reactions;

	// Work queue processed by the agent thread.
	private final BlockingQueue<Runnable> m_runnables = new LinkedBlockingQueue<Runnable>();
	// Shutdown runnable
	private static final Runnable SHUTDOWN = new Runnable() {
		public void run() {
			Assert.statementNeverExecuted();
		}
	};



	/**
	 * The tuple space is created before any queued work is taken, so the subscribe runnable can
	 * register its reaction on it.
	 */
	@Override
	public void run() {
        try {
            m_lts = new LimeTupleSpace("OpenWorkflow");
            m_lts.setShared(true);

        } catch (TupleSpaceEngineException e) {
            Assert.exceptionNeverCaught(e);
        }

		while(true) {
			Runnable runnable = null;

			try {
				runnable = m_runnables.take();
			} catch (InterruptedException e) {
				Assert.exceptionNeverCaught(e);
			}

			// Reactions are removed on the agent thread, after all earlier queued work has run.
			if (SHUTDOWN == runnable) {
                try {
                    m_lts.removeWeakReaction(m_reactions);
                } catch (TupleSpaceEngineException e) {
                    Assert.exceptionNeverCaught(e);
                } catch (NoSuchReactionException e) {
                    Assert.exceptionNeverCaught(e);
                }
				return;
			} else {
				runnable.run();
			}
		}
	}

    /**
     * Lime callback. The lookup is queued so the tuple-space read runs on the agent thread.
     */
    @Override
    public void reactsTo(final ReactionEvent event) {
	    		m_runnables.add(
	    				new Runnable() {


							@Override
							public void run() {
								//find the agent
								final ITuple tuple = event.getEventTuple();
							    // Reads at the source agent's location. Field 1 of the event tuple
							    // is the workflow id, which keys the (id, wrapper) tuple.
							    final AgentID agentID = event.getSourceAgent();
								// get the fragment ID
								final Long idx = (Long)tuple.get(1).getValue();

								// now grab the composite workflow
								ITuple template =
										new Tuple().addActual(idx)
												.addFormal(CompositeWorkflowWrapper.class);

								// rdp reads without removing, so the fragment stays in place for
								// other subscribers.
								try {

									// retrieve the composite workflow associated with it:
									ITuple workflowTuple = m_lts.rdp(new AgentLocation(agentID), AgentLocation.UNSPECIFIED, template);
									if (workflowTuple == null) {
										// No matching (id, wrapper) tuple; this event is dropped.
										return;
									}

									final CompositeWorkflowWrapper wrapper =
											 (CompositeWorkflowWrapper)workflowTuple.get(1).getValue();

									// Call the supplied listener
									m_executor.execute(
											new Runnable()
                                            {
                                                // Runs on the supplied executor, so a slow listener
                                                // does not hold up the agent thread.
                                                @Override
                                                public void run()
                                                {
                                                    m_listener.handleFragment(wrapper.getCompositeWorkflow());
                                                }
                                            }
                                    );





						        } catch (LimeException le) {
						        	// A failed read is only logged. This event is dropped and the
						        	// agent keeps running.
						        	System.err.println("Couldn't react.");
						        	System.err.println(le.getMessage());
						        }

							}
	    				} );
    }
    /**
     * Subscribes {@code listener} to fragments that contain {@code configurationNode}.
     *
     * @param listener the <j>Listener</j> object that will be handed the matching fragments.
     * @param configurationNode the <j>ConfigurationNode</j> to watch for in a fragment.
     * @param executor the <j>Executor</j> on which {@code listener} is called.
     * @throws IllegalArgumentException if {@code listener} is {@code null}.
     */
    public void subscribe(FragmentQueryable.Listener listener, ConfigurationNode configurationNode, Executor executor)
    {
        // Accepted once, and only before unsubscribe. The state changes at once, but the reaction
        // is registered later on the agent thread.
        Require.neqNull(listener, "listener");
        Require.neqNull(configurationNode, "configurationNode");
        Require.neqNull(executor, "executor");
        Require.eq(m_state, "m_state", State.UNINITIALIZED, "State.UNINITIALIZED");

        // lock the init
        m_state = State.READY;

        m_listener = listener;
        m_executor = executor;

        m_configurationNode = configurationNode;

        // Add this as a weak UbiquitousReaction to the tuple space.
        m_runnables.add(
        		new Runnable() {
    				@Override
    				public void run() {

                		// add a reaction to the fragment, the first parameter is for a fixed configuration node.
                		ITuple template =
                                new Tuple().addActual(new ConfigurationNodeWrapper(m_configurationNode))
                                        .addFormal(Long.class);

                		try {
							// Weak ubiquitous reaction on (node wrapper, any Long). The handle is
							// kept so shutdown can remove it.
							m_reactions = m_lts.addWeakReaction( new Reaction[] {
							        					new UbiquitousReaction(template, FragmentQueryableAgent.this, (short) 2) } );
						} catch (TupleSpaceEngineException e) {
							Assert.exceptionNeverCaught(e);
						}


    				}
        		} );
    }

    /**
     * Unsubscribes from notifications of fragments matching the subscribed configuration node.
     *
     */
    public void unsubscribe()
    {

    	// Only valid after subscribe. Events queued before SHUTDOWN are still delivered.
    	Require.eq(m_state, "m_state", State.READY, "State.READY");

    	// lock the dispose
    	m_state = State.DISPOSED;

    	// queue a shutdown for the agent thread.
    	m_runnables.add(SHUTDOWN);

    }
}
