/*
 * Wraps a nonempty host string as an immutable, serializable host identifier whose equality and
 * hash follow that string alone.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.Serializable;

public class HostIdImpl implements HostId, Serializable {
	private final String m_sHostId;
	
	public HostIdImpl(String sHostId) {
		Require.nonempty(sHostId, "sHostId");
		m_sHostId = sHostId;
	}
	
	@Override
	public boolean equals(Object that) {
		if (this == that) return true;
		if (null == that || this.getClass() != that.getClass()) return false;

		HostIdImpl hostIdImpl = (HostIdImpl) that;

		if (!m_sHostId.equals(hostIdImpl.m_sHostId)) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return m_sHostId.hashCode();
	}
		
	@Override
	public String toString() {
		// TaskBidComparatorImpl breaks capability ties on this text, so changing the format
		// changes the order of bids.
		return "{HostId \"" + m_sHostId + "\"}";
	}
}
