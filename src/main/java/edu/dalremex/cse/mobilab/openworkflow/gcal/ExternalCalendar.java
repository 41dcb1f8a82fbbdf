package edu.dalremex.cse.mobilab.openworkflow.gcal;

import edu.dalremex.cse.mobilab.openworkflow.shell.SystemTimeProvider;

import java.util.Observable;

import org.apache.log4j.Logger;

/**
 * Polls on its own thread and hands the sync work to CalendarIO, so the sync may run elsewhere.
 */
public abstract class ExternalCalendar extends Observable implements Runnable {
	private Thread m_thread;
	private volatile boolean m_bAlive = false;
	private volatile boolean m_bNeedsFullSync = true;
	private SystemTimeProvider m_systemTimeProvider;
	private volatile long m_lastSync;
	/**
	 * Milliseconds, compared with the difference of two SystemTimeProvider values.
	 */
	private static final int SYNC_DELAY = 600000; // every 10 minutes
	private static final int SLEEP_DELAY = 300; // sleep for 300 milliseconds
	private CalendarIO m_calendarIO;
	private Logger m_logger;

	public ExternalCalendar(SystemTimeProvider systemTimeProvider, CalendarIO io, Logger logger) {
		m_systemTimeProvider = systemTimeProvider;
		// Created here but started only by start(). A Thread can be started once, so a second
		// start() throws IllegalThreadStateException.
		m_thread = new Thread(this);
		m_calendarIO = io;
		m_logger = logger;
	}

	/**
	 * Thread's run method.
	 */
	public void run() {
		while (isAlive()) {
			// m_lastSync starts at 0, so the first initialized pass syncs as soon as the clock
			// reads at least 600000.
			if (isInitialized()
					&& m_systemTimeProvider.getSystemTime().getValue()
							- m_lastSync >= SYNC_DELAY) {
				// Stamped at hand-off, not at completion, so the ten-minute gap is measured
				// between submissions.
				m_lastSync = m_systemTimeProvider.getSystemTime().getValue();
				// The flag clears only when fullSync() returns true, so a failed full sync is
				// tried again rather than replaced by sync(). If the task is still running at the
				// next due pass, another full sync is queued.
				if (m_bNeedsFullSync) {
					m_calendarIO.execute(new Runnable() {
						public void run() {
							if (fullSync())
								m_bNeedsFullSync = false;
						}
					});
				} else {
					m_calendarIO.execute(new Runnable() {
						public void run() {
							sync();
						}
					});
				}
			} else {
				// The interrupt is ignored; only kill() ends the loop.
				try {
					Thread.sleep(SLEEP_DELAY);
				} catch (InterruptedException ignore) {
				}
			}
		}
	}

	/**
	 * 
	 * @return true if this object is initialized and ready to be running
	 */
	public abstract boolean isInitialized();

	/**
	 * Set the authentication object to be used by this observer
	 * 
	 * @param authObject
	 *            the object to be used
	 * @throws InvalidAuthenticationObjectException
	 *             when the Object's type is not handled by this observer
	 */
	public abstract void setAuthenticationObject(Object authObject)
			throws InvalidAuthenticationObjectException;

	/**
	 * Performs a full synchronization of this observers data
	 * 
	 * @return <code>true</code> if full sync passes, <code>false</code>
	 *         otherwise
	 */
	public abstract boolean fullSync();

	/**
	 * Performs a synchronization of this observers data
	 */
	public abstract void sync();

	/**
	 * forces a sync on the next pass through the thread
	 */
	public void forceSync() {
		m_lastSync = 0;
	}

	/**
	 * forces a full sync on the next pass through the thread
	 */
	public void forceFullSync() {
		// Set before forcing so that the forced pass takes the full-sync branch.
		m_bNeedsFullSync = true;
		forceSync();
	}

	/**
	 * causes this observer to start up and begin running
	 */
	public void start() {
		m_bAlive = true;
		m_thread.start();
	}

	/**
	 * kills this observer. The sync loop exits on its next pass.
	 */
	public void kill() {
		// Does not interrupt the thread, and a sync already handed to CalendarIO still runs.
		m_bAlive = false;
	}

	/**
	 * checks if this observer is alive
	 * 
	 * @return <code>true</code> if the observer is running
	 */
	public boolean isAlive() {
		return m_bAlive;
	}

	public static class InvalidAuthenticationObjectException extends Exception {

		public InvalidAuthenticationObjectException() {
			super();
		}

		public InvalidAuthenticationObjectException(String message) {
			super(message);
		}

		public InvalidAuthenticationObjectException(String message,
				Throwable cause) {
			super(message, cause);
		}

		public InvalidAuthenticationObjectException(Throwable cause) {
			super(cause);
		}

	}
}
