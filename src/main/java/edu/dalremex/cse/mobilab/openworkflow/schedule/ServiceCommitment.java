/*
 * Presents a service invocation as an internal schedule commitment, tagged with its negotiation
 * state. Its time period and location are read through the descriptor from the allocatable task on
 * each call. Equality and hash cover both the descriptor and the state. The same invocation in two
 * different states is therefore two unequal commitments.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

public class ServiceCommitment implements ScheduleManager.InternalCommitment {
    public enum State {
        ASK_USER, BIDDING, FINAL
    }

    private final ServiceInvocationDescriptor m_serviceInvocationDescriptor;
    private final State m_state;

    public ServiceCommitment(ServiceInvocationDescriptor serviceInvocationDescriptor, State state) {
        Require.neqNull(serviceInvocationDescriptor, "serviceInvocationDescriptor");
        Require.neqNull(state, "state");
        m_serviceInvocationDescriptor = serviceInvocationDescriptor;
        m_state = state;
    }

    @Override
    public TimePeriod getTimePeriod() {
        return m_serviceInvocationDescriptor.getTimePeriod();
    }

    @Override
    public Location getLocation() {
        return m_serviceInvocationDescriptor.getLocation();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null || getClass() != that.getClass()) return false;

        ServiceCommitment serviceCommitment = (ServiceCommitment) that;

        if (!m_serviceInvocationDescriptor.equals(serviceCommitment.m_serviceInvocationDescriptor)) return false;
        if (m_state != serviceCommitment.m_state) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = m_serviceInvocationDescriptor.hashCode();
        result = 31 * result + m_state.hashCode();
        return result;
    }

    public ServiceInvocationDescriptor getServiceInvocationDescriptor() {
        return m_serviceInvocationDescriptor;
    }

    public State getState() {
        return m_state;
    }

    @Override
    public String toString() {
        return "{ServiceCommitment " + m_state + " " + m_serviceInvocationDescriptor + "}";
    }
}
