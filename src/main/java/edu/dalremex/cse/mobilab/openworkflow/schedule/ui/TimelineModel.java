/*
 * Indexed list of the commitments shown on a timeline, with listeners told which position range
 * changed, was added or was deleted.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule.ui;

import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager.Commitment;

public interface TimelineModel
{
    public int getSize();
    public Commitment getCommitmentAt(int nPosition);
    public void addListener(Listener listener);
    public void removeListener(Listener listener);

    public interface Listener
    {
        public void contentsChanged(int nStartPosition, int nEndPosition);
        public void intervalAdded(int nStartPosition, int nEndPosition);
        public void intervalDeleted(int nStartPosition, int nEndPosition);
    }
}
