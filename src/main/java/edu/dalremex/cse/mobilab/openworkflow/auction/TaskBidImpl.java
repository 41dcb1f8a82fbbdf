/*
 * Holds one immutable bid: a host's capability fraction and deadline for a task. Equality and hash
 * cover all four fields, and each object field is dereferenced there, so all must be non-null for
 * those methods.
 */
package edu.dalremex.cse.mobilab.openworkflow.auction;

import edu.dalremex.cse.mobilab.openworkflow.comm.HostId;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Time;
import edu.dalremex.cse.mobilab.openworkflow.workflow.AllocatableTask;

import java.io.Serializable;

public class TaskBidImpl implements TaskBid, Serializable {
	private final double m_dCapabilityFraction;
	private final Time m_deadlineTime;
	private final HostId m_hostId;
	private final AllocatableTask m_allocatableTask;
	
	public TaskBidImpl(
		AllocatableTask allocatableTask, HostId hostId, double dCapabilityFraction, Time deadlineTime
	)
	{
		m_allocatableTask = allocatableTask;
		m_hostId = hostId;
		m_dCapabilityFraction = dCapabilityFraction;
		m_deadlineTime = deadlineTime;
	}
	
	public double getCapabilityFraction() {
		return m_dCapabilityFraction;
	}
	
	@Override
	public boolean equals(Object that) {
		if (this == that) return true;
		if (null == that || this.getClass() != that.getClass()) return false;

		TaskBidImpl taskBidImpl = (TaskBidImpl) that;

		// Double.compare is used rather than ==, so NaN equals NaN while 0.0 and -0.0 differ;
		// hashCode agrees, because equal values here always have equal bits.
		if (Double.compare(taskBidImpl.m_dCapabilityFraction, m_dCapabilityFraction) != 0) return false;
		if (!m_deadlineTime.equals(taskBidImpl.m_deadlineTime)) return false;
		if (!m_hostId.equals(taskBidImpl.m_hostId)) return false;
		if (!m_allocatableTask.equals(taskBidImpl.m_allocatableTask)) return false;

		return true;
	}
		@Override
		public int hashCode() {
			// Both zeros hash to 0, since -0.0 != +0.0 is false and -0.0 also takes 0L; any other
			// value folds the 64 bits of doubleToLongBits into an int with XOR.
			long temp = m_dCapabilityFraction != +0.0d ? Double.doubleToLongBits(m_dCapabilityFraction) : 0L;
			int result = (int) (temp ^ (temp >>> 32));
			result = 31 * result + m_deadlineTime.hashCode();
			result = 31 * result + m_hostId.hashCode();
			result = 31 * result + m_allocatableTask.hashCode();
			return result;
		}
		
		public Time getDeadline() {
			return m_deadlineTime;
		}
		
		public HostId getHostId() {
			return m_hostId;
		}
	
	public AllocatableTask getTask() {
		return m_allocatableTask;
	}
		
	@Override
	public String toString() {
		return "{TaskBid task:" + m_allocatableTask + " hostId:" + m_hostId + " capabilityFraction:" + m_dCapabilityFraction + " deadline:" + m_deadlineTime + "]";
	}
}
