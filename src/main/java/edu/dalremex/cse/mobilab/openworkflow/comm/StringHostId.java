/*
 * Identifies a host by a non-empty string. Equality, hashing and the text form all depend on that
 * string alone.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

/**
 * Uses a {@code String} as an opaque identifier for a <j>HostId</j>.
 */
public class StringHostId implements HostId {
	private final String m_sHostId;

	public StringHostId(String sHostId) {
		Require.nonempty(sHostId, "sHostId");
		m_sHostId = sHostId;
	}

	@Override
	public boolean equals(final Object that) {
		boolean result;
		if (this == that) {
			result = true;
		} else if ((null == that) || (getClass() != that.getClass())) {
			result = false;
		} else {
			final StringHostId stringHostId = (StringHostId) that;
			// The match is exact and case-sensitive. Only objects of exactly this class get here,
			// so a subclass instance never compares equal.
			if (!m_sHostId.equals(stringHostId.m_sHostId)) {
				result = false;
			} else {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		return m_sHostId.hashCode();
	}

	@Override
	public String toString() {
		// Example: host "a" prints as {HostId "a"}.
		return "{HostId \"" + m_sHostId + "\"}";
	}
}
