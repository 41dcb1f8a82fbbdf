/*
 * Loads the fragments stored under the name "fragmentstore" once, at construction, deserializing
 * each child XML element and keeping the fragments in load order. Each fragment is indexed under
 * the PartialCondition built from every precondition and postcondition of its tasks. A subscriber
 * for a partial condition is then handed every fragment whose tasks mention those attribute names
 * and types. Both kinds of subscription deliver the current fragments synchronously, inside the
 * subscribe call itself. Every public method first checks that it runs on the thread the
 * ThreadChecker expects; the constructor does not.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.comm.FragmentQueryable;
import edu.dalremex.cse.mobilab.openworkflow.shell.PersistenceProvider;
import edu.dalremex.cse.mobilab.openworkflow.util.SimpleXmlSerializer;
import edu.dalremex.cse.mobilab.openworkflow.util.ThreadChecker;
import edu.dalremex.cse.mobilab.openworkflow.util.XmlDeserializationException;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom2.Element;

public class FragmentManagerImpl implements FragmentManager {
	private final PersistenceProvider m_persistenceProvider;
	private final Logger m_logger;
	private final ThreadChecker m_threadChecker;

	/**
	 * Index from attribute-name-and-type shape to fragments; the value is a set, so a fragment
	 * whose tasks repeat one condition shape is stored only once under that key.
	 */
	private final Map<PartialCondition, Set<Fragment>> m_partialConditionToFragmentsMap = new LinkedHashMap<>();
	private final Set<Fragment> m_fragments = new LinkedHashSet<>();

	/**
	 * Subscribers per partial condition; an entry exists only while at least one listener is
	 * registered for it.
	 */
	private final Map<PartialCondition, Set<FragmentQueryable.Listener>> m_partialConditionToFragmentQueryableListenersMap =
			new LinkedHashMap<>();

	private final Set<FragmentManager.Listener> m_fragmentManagerListeners = new LinkedHashSet<>();

	public FragmentManagerImpl(
			PersistenceProvider persistenceProvider,
			Logger logger,
			ThreadChecker threadChecker) {
		Require.neqNull(persistenceProvider, "persistenceProvider");
		Require.neqNull(logger, "logger");
		Require.neqNull(threadChecker, "threadChecker");

		m_persistenceProvider = persistenceProvider;
		m_logger = logger;
		m_threadChecker = threadChecker;

		final Element fragmentStoreElement;

		// A missing store or a malformed fragment element is not reported to the caller; either
		// one is rethrown through Assert.exceptionNeverCaught, so construction fails.
		try {
			fragmentStoreElement = m_persistenceProvider.loadXmlByName("fragmentstore");
		} catch (final PersistenceProvider.NameNotFoundException nameNotFoundException) {
			throw Assert.exceptionNeverCaught(nameNotFoundException);
		}

		final SimpleXmlSerializer simpleXmlSerializer = new SimpleXmlSerializer();

		for (final Element fragmentElement : fragmentStoreElement.getChildren()) {
			final Fragment fragment;

			try {
				fragment = simpleXmlSerializer.deserializeFragment(fragmentElement);
			} catch (final XmlDeserializationException xmlDeserializationException) {
				throw Assert.exceptionNeverCaught(xmlDeserializationException);
			}

			m_fragments.add(fragment);

			// Both preconditions and postconditions are indexed, so a query matches a fragment
			// whether one of its tasks needs the shape or produces it.
			for (final Task task : fragment.getTasks()) {
				indexFragmentByConditions(fragment, task.getPreconditions());
				indexFragmentByConditions(fragment, task.getPostconditions());
			}
		}
	}

	/**
	 * Adds the fragment to the set for each condition's PartialCondition, creating that set the
	 * first time the key is seen; conditions with equal names and types but different values share
	 * one key.
	 */
	private void indexFragmentByConditions(
			Fragment fragment,
			Set<Condition> conditions) {
		for (final Condition condition : conditions) {
			final PartialCondition partialCondition = new PartialConditionImpl(condition);
			Set<Fragment> fragments = m_partialConditionToFragmentsMap.get(partialCondition);

			if (null == fragments) {
				fragments = new LinkedHashSet<>();
				m_partialConditionToFragmentsMap.put(partialCondition, fragments);
			}

			fragments.add(fragment);
		}
	}

	@Override
	public void dispose() {
		m_threadChecker.requireIsCorrectThread();
	}

	@Override
	public void subscribeFragmentsWithPartialCondition(
			PartialCondition partialCondition,
			FragmentQueryable.Listener listener) {
		m_threadChecker.requireIsCorrectThread();
		Require.neqNull(partialCondition, "partialCondition");
		Require.neqNull(listener, "listener");

		Set<FragmentQueryable.Listener> fragmentQueryableListeners =
				m_partialConditionToFragmentQueryableListenersMap.get(partialCondition);

		if (null == fragmentQueryableListeners) {
			fragmentQueryableListeners = new LinkedHashSet<>();
			m_partialConditionToFragmentQueryableListenersMap.put(partialCondition, fragmentQueryableListeners);
		}

		// Registering the same listener twice for one partial condition fails this requirement
		// instead of being ignored.
		Require.eqFalse(fragmentQueryableListeners.contains(listener), "fragmentQueryableListeners.contains(listener)");
		fragmentQueryableListeners.add(listener);
		m_logger.debug("FragmentManagerImpl: Subscription added for " + partialCondition + '.');

		// Stored keys are PartialConditionImpl instances, whose equality compares the class and
		// the name-to-type map only.
		final Set<Fragment> fragments = m_partialConditionToFragmentsMap.get(partialCondition);

		// With no indexed fragment for this shape, the listener stays registered but receives
		// nothing here.
		if (null != fragments) {
			for (final Fragment fragment : fragments) {
				m_logger.debug("FragmentManagerImpl: " + partialCondition + " found in " + fragment + '.');
				// Delivered before subscribe returns, in the order the fragments were indexed.
				listener.handleFragment(fragment);
			}
		}
	}

	@Override
	public void unsubscribeFragmentsWithPartialCondition(
			PartialCondition partialCondition,
			FragmentQueryable.Listener listener) {
		m_threadChecker.requireIsCorrectThread();
		Require.neqNull(partialCondition, "partialCondition");
		Require.neqNull(listener, "listener");

		final Set<FragmentQueryable.Listener> fragmentQueryableListeners = m_partialConditionToFragmentQueryableListenersMap.get(partialCondition);

		// Unsubscribing a listener that was never subscribed for this partial condition fails one
		// of these two requirements.
		Require.neqNull(fragmentQueryableListeners, "fragmentQueryableListeners");
		Require.eqTrue(fragmentQueryableListeners.contains(listener), "fragmentQueryableListeners.contains(listener)");
		fragmentQueryableListeners.remove(listener);

		// Dropping the empty set keeps the rule that each key in the map has at least one
		// listener.
		if (fragmentQueryableListeners.isEmpty()) {
			m_partialConditionToFragmentQueryableListenersMap.remove(partialCondition);
		}

		m_logger.debug("FragmentManagerImpl: Subscription removed for " + partialCondition + '.');
	}

	@Override
	public void subscribeFragments(FragmentManager.Listener listener) {
		m_threadChecker.requireIsCorrectThread();
		Require.neqNull(listener, "listener");
		// A duplicate registration fails here, as in subscribeFragmentsWithPartialCondition.
		Require.eqFalse(m_fragmentManagerListeners.contains(listener), "m_fragmentManagerListeners.contains(listener)");
		m_fragmentManagerListeners.add(listener);

		for (final Fragment fragment : m_fragments) {
			// Every loaded fragment is replayed to the new listener in load order, each time with
			// null as the first argument.
			listener.updateFragment(null, fragment);
		}
	}

	@Override
	public void unsubscribeFragments(FragmentManager.Listener listener) {
		m_threadChecker.requireIsCorrectThread();
		Require.neqNull(listener, "listener");
		Require.eqTrue(m_fragmentManagerListeners.contains(listener), "m_fragmentManagerListeners.contains(listener)");
		m_fragmentManagerListeners.remove(listener);
	}
}
