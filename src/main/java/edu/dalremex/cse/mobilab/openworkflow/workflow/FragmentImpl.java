/*
 * Holds a fixed, nonempty, insertion-ordered set of distinct non-null tasks. Both public
 * constructors delegate to a private one that checks the tasks. Equality and hash code come from
 * the task set, and toString sorts each task's compact string so the output does not depend on
 * insertion order.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

public class FragmentImpl implements Fragment, Serializable {

	final private Set<Task> m_tasks;

	public FragmentImpl(Task... tasks) {

		this(Arrays.asList(Require.neqNull(tasks, "tasks")), true);
	}

	public FragmentImpl(Collection<Task> tasks) {

		this(tasks, true);
	}

	/**
	 * The boolean only gives this constructor a signature apart from the public collection
	 * constructor; callers always pass true.
	 */
	@SuppressWarnings("UnusedParameters")
	private FragmentImpl(Collection<Task> tasks, boolean bInternal) {

		Assert.eqTrue(bInternal, "bInternal");

		Require.neqNull(tasks, "tasks", 1);
		Require.gtZero(tasks.size(), "tasks.size()", 1);

		Set<Task> taskSet = CollectionUtil.newSizedLinkedHashSet(tasks.size());

		for (Task task : tasks) {

			Require.neqNull(task, "task", 1);

			// add returns false for a task already present, so a duplicate fails the requirement;
			// for example, (t1, t2, t1) is rejected at the third element.
			boolean bWasInSet = !taskSet.add(task);
			Require.requirement(!bWasInSet, "!bWasInSet", task, "task", 1);
		}

		m_tasks = Collections.unmodifiableSet(taskSet);
	}

	public Set<Task> getTasks() {

		return m_tasks;
	}

	@Override
	public boolean equals(Object that) {

		if (this == that) {

			return true;
		}

		if (that == null || getClass() != that.getClass()) {

			return false;
		}

		FragmentImpl fragment = (FragmentImpl) that;

		if (!m_tasks.equals(fragment.m_tasks)) {

			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {

		return m_tasks.hashCode();
	}

	@Override
	public String toString() {

		return "{Frag " + taskSetToCompactString(m_tasks) + "}";
	}

	private String taskSetToCompactString(Set<Task> tasks) {

		String[] taskStrings = new String[tasks.size()];

		int nOffset = 0;

		for (Task task : tasks) {

			taskStrings[nOffset++] = task.toCompactString();
		}

		Arrays.sort(taskStrings);

		return Arrays.toString(taskStrings);
	}
}
