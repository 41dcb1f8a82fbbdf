/*
 * Wraps a nonempty name string as an ExecutionDataName whose equality, hash code and text form all
 * come from that string.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;

public class ExecutionDataNameImpl
		implements ExecutionDataName, Serializable {

	private String m_sName;

	public ExecutionDataNameImpl(String sName) {

		// Only nonempty names are accepted; equals and hashCode call methods on m_sName directly.
		Require.nonempty(sName, "sName");

		m_sName = sName;
	}

	@Override
	public boolean equals(Object that) {

		if (this == that) {
			return true;
		}

		if (that == null || getClass() != that.getClass()) {
			return false;
		}

		ExecutionDataNameImpl subscriptionName = (ExecutionDataNameImpl) that;

		if (!m_sName.equals(subscriptionName.m_sName)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {

		return m_sName.hashCode();
	}

	@Override
	public String toString() {

		return "{ExecutionDataName \"" + m_sName + "\"}";
	}
}
