/*
 * Wraps one integer condition id as a serializable value; equality, hash code and string form all
 * come from that id alone.
 */
package edu.dalremex.cse.mobilab.openworkflow.workflow;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;

public class ParameterNameImpl implements ParameterName, Serializable {
	private final int m_nConditionId;

	public ParameterNameImpl(int nConditionId) {
		Require.neqNull(nConditionId, "nConditionId");
		m_nConditionId = nConditionId;
	}

	@Override
	public int getConditionId() {
		return m_nConditionId;
	}

	@Override
	public boolean equals(final Object that) {
		if (this == that) {
			return true;
		}

		if (that == null || getClass() != that.getClass()) {
			return false;
		}

		final ParameterNameImpl parameterName = (ParameterNameImpl) that;
		if (m_nConditionId != parameterName.m_nConditionId) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// The id itself is the hash, so id 7 hashes to 7.
		return m_nConditionId;
	}

	@Override
	public String toString() {
		// Id 7 prints as {ParameterName 7}.
		return "{ParameterName " + m_nConditionId + '}';
	}
}
