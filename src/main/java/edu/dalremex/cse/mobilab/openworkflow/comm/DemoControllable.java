/*
 * Lets demonstration tools learn, through a Listener, which Workers come and go, and ask a Worker
 * to clear its schedule.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm;

import edu.dalremex.cse.mobilab.openworkflow.util.Nothing;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyListener;

/**
 * Provide capabilities used by demonstration tools.
 */
public interface DemoControllable {
	
	interface Worker {
		
		/**
		 * The outcome arrives through the reply listener instead of a return value.
		 */
		void clearSchedule(ReplyListener<Nothing> listenerWithReply, Object role);
	}
	
	interface Listener {
		
		
		void addWorker(Worker worker);
		
		
		void removeWorker(Worker worker);
	}
	
	
	void subscribeDemoWorkers(Listener listener);
	
	
	void unsubscribeDemoWorkers(Listener listener);
	
}
