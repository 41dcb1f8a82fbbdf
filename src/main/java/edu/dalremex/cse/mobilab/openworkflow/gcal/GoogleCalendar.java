/*
 * Keeps a Google Calendar account and the schedule manager in step, in both directions, through
 * the GData client. Each sync first lists the account's own calendars: it finds or creates the one
 * titled OpenWorkflow to write to, and records every other calendar with a read flag. Events from
 * the calendars flagged for reading are compared with those seen on the last pass, matched by
 * entry id. Added, changed and removed events reach the schedule manager as external commitments
 * through the event handler and the executor. Internal commitment changes reported by the schedule
 * manager are queued as old/new journal pairs and posted to the write calendar; a full sync wipes
 * that calendar first. A service must be set through the ICalendarService overload of
 * setAuthenticationObject before any sync, because every step calls it.
 */
package edu.dalremex.cse.mobilab.openworkflow.gcal;

import com.google.gdata.client.Service;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.TextConstruct;
import com.google.gdata.data.calendar.AccessLevelProperty;
import com.google.gdata.data.calendar.CalendarEntry;
import com.google.gdata.data.calendar.CalendarEventEntry;
import com.google.gdata.data.calendar.CalendarEventFeed;
import com.google.gdata.data.calendar.CalendarFeed;
import com.google.gdata.data.calendar.HiddenProperty;
import com.google.gdata.data.calendar.SelectedProperty;
import com.google.gdata.data.calendar.TimeZoneProperty;
import com.google.gdata.data.extensions.When;
import com.google.gdata.data.extensions.Where;
import com.google.gdata.util.ContentType;
import com.google.gdata.util.ServiceException;

import edu.dalremex.cse.mobilab.openworkflow.schedule.CurrentLocationManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.Location;
import edu.dalremex.cse.mobilab.openworkflow.schedule.LocationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.SimpleInternalCommitment;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimeImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimePeriod;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimePeriodImpl;
import edu.dalremex.cse.mobilab.openworkflow.shell.SystemTimeProvider;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executor;

import org.apache.log4j.Logger;

/**
 * sync will sync with gcal, classifying events as foreign.  If the event has never been seen
 * before, it will be broadcast to the observers as a new commitment.  If the event
 * has disappeared, its observers will be informed that the commitment is gone.
 */
public class GoogleCalendar extends ExternalCalendar implements ScheduleManager.InternalCommitmentListener {
    // Constants
    private static final String WORKFLOW_CALENDAR_TITLE = "OpenWorkflow";
    /**
     * Summary given to the write calendar when syncCalendars creates it; later passes find that
     * calendar by its title, not by this text.
     */
    private static final String WORKFLOW_CALENDAR_SUMMARY = "OpenWorkflow Calendar";
		
    /**
     * Time zone given to a newly created write calendar.
     */
    private static final TimeZoneProperty UTC = new TimeZoneProperty("UTC");

    /** The calendar server's address; the system property points it at another server. */
    public static final String SERVER = System.getProperty("openworkflow.gcal.server", "https://www.google.com");
	
    public static final String GOOGLE_CALENDAR_SYNCING_EXTERNAL_EVENTS =
        "Syncing external gcal events...";
    public static final String GOOGLE_CALENDAR_SYNCING_INTERNAL_EVENTS_INCREMENTAL
        = "Syncing internal gcal events... (Incremental Sync)";
    public static final String GOOGLE_CALENDAR_SYNCING_INTERNAL_EVENTS_FULL =
        "Syncing internal gcal events... (Full Sync)";

    /**
     * Sent to observers when a feed read or write throws IOException; fullSyncInternalCommitments
     * prefixes it with the class name.
     */
    public static final String IO_ERROR_ALERT_STRING =
        "IO Error while syncing events -- check your connection, please, and try to reconnect"
        + " to the Google Calendar service.";

    /**
     * Sent to observers when a feed read or write throws ServiceException.
     */
    public static final String SERVICE_EXCEPTION_ALERT_STRING =
        "Unknown Service Exception while syncing events-- check your connection,"
        + " please, and try to reconnect to the Google Calendar service. You may have lost"
        + " authentication or become disconnected.";
    /**
     * Object passed to observers when the calendar is synced
     */
    public static final Object SYNCED = new Object();
	
    // Private instance members
    private EventHandler m_eventHandler = new EventHandlerImpl();
    /**
     * All calls into the schedule manager in this class go through this executor: the subscription
     * in the constructor and the add and remove calls made for external events.
     */
    private final Executor m_executor;
    private final ScheduleManager m_scheduleManager;
    /**
     * Supplies the location for external events that carry no location text.
     */
    private final CurrentLocationManager m_currentLocationManager;
    private final CalendarIO m_calendarIO;
    private final Logger m_logger;
	
    /**
     * Set when the calendar list or an event feed cannot be read. The next syncCalendars that
     * succeeds clears it and sends "Connection OK".
     */
    private boolean m_bErrorState;
    /**
     * Event feed URL of the write calendar, built by setCalendarToWrite. It stays null until the
     * first syncCalendars that succeeds, and only that null state triggers the lookup of the write
     * calendar.
     */
    private String m_calendarToWrite;
    /**
     * Id of the write calendar, used to keep it out of the read calendars.
     */
    private String m_calendarToWriteId;
    /**
     * Null until a service is given. isInitialized tests it, and a ServiceException in
     * syncCalendars sets it back to null.
     */
    private ICalendarService m_calendarService;
    /**
     * Calendars that may be read, compared by id so that a freshly fetched CalendarEntry finds the
     * key stored on an earlier pass. The value tells syncExternalCommitments whether to read that
     * calendar.
     */
    private Map<CalendarEntry, Boolean> m_calendarReadProperties = 
        new TreeMap<CalendarEntry, Boolean>(new Comparator<CalendarEntry>() {
            public int compare(CalendarEntry first, CalendarEntry second) {
                return first.getId().compareTo(second.getId());
            }
        });

    /**
     * Seen-this-pass flag for each known external event, keyed by id. syncExternalCommitments
     * resets every flag to false, sets true for what the feeds return, and then drops the keys
     * still false.
     */
    private TreeMap<CalendarEventEntry, Boolean> m_externalEventToIsLocalMap =
        new TreeMap<CalendarEventEntry, Boolean>(new Comparator<CalendarEventEntry>() {
            public int compare(CalendarEventEntry left, CalendarEventEntry right) {
                return left.getId().compareTo(right.getId());
            }
        });

    /**
     * Last fetched version of each external event, keyed by id. A later pass compares a new entry
     * against this version, and removals turn it back into the commitments to take off the
     * schedule.
     */
    private TreeMap<CalendarEventEntry, CalendarEventEntry> m_externalEventToSelfMap =
        new TreeMap<CalendarEventEntry, CalendarEventEntry>(new Comparator<CalendarEventEntry>() {
            public int compare(CalendarEventEntry left, CalendarEventEntry right) {
                return left.getId().compareTo(right.getId());
            }
        });

    /**
     * Pending remote writes, kept in arrival order. Journal entries do not override equals, so
     * each one is a separate member even when its commitments repeat. An entry leaves only after
     * it is written, or when clear or a full sync empties the set.
     */
    private Set<InternalCommitmentJournalEntry> m_internalCommitmentsToWrite =
        new LinkedHashSet<InternalCommitmentJournalEntry>();

    /**
     * The commitments on the schedule, as the reported changes leave them. A full sync posts these
     * again after emptying the write calendar.
     */
    private Set<ScheduleManager.InternalCommitment> m_internalCommitments =
        new LinkedHashSet<ScheduleManager.InternalCommitment>();

    /** Change this field when testing */
    private InternalCommitmentUpdatePoster m_internalCommitmentUpdatePoster;

    /** Only public constructor of gcal */
    public GoogleCalendar(Logger logger, SystemTimeProvider systemTimeProvider, Executor executor,
                          final ScheduleManager scheduleManager, CalendarIO calendarIO,
                          CurrentLocationManager currentLocationManager) {
        super(systemTimeProvider, calendarIO, logger);
        
        m_executor = executor;
        m_scheduleManager = scheduleManager;
        m_currentLocationManager = currentLocationManager;
        m_calendarIO = calendarIO;
        m_logger = logger;

        // Subscribing goes through the executor like every other schedule manager call here, so
        // the listener may not yet be registered when the constructor returns.
        m_executor.execute(new Runnable() {
            public void run() {
                m_scheduleManager.subscribeInternalCommitments(GoogleCalendar.this);
            }
        });
    }

    /**
     * Drops only the pending journal entries. m_internalCommitments keeps its content, so a later
     * full sync still posts those commitments again.
     */
    public void clear() {
        m_internalCommitmentsToWrite.clear();
    }

    @Override
    public boolean isInitialized() {
        // True once a service has been given and has not been dropped after a ServiceException.
        return m_calendarService != null;
    }

    @Override
    public void setAuthenticationObject(Object auth) throws InvalidAuthenticationObjectException {
        // An Object argument always lands here and is rejected; only the ICalendarService overload
        // below stores a service.
        throw new InvalidAuthenticationObjectException("Google Calendar needs a CalendarService object to "
                                                       + "authenticate.");
    }
    
    @Override
    public boolean fullSync() {
        System.out.println("Faking a full sync");
        setChanged();
        if (!syncCalendars()) {
            return false;
        }

        return fullSyncInternalCommitments();
    }
    
    /**
     * Storing a service is followed at once by the superclass's forceSync.
     */
    public void setAuthenticationObject(ICalendarService auth) {
        m_calendarService = auth;
        forceSync();
    }
    
    public boolean getErrorState() {
        return m_bErrorState;
    }
    
    @Override
    public void sync() {
        setChanged();

        if (!syncCalendars()) {
            return;
        }
        
        if(!syncExternalCommitments()) {
            return;
        }
        
        if (!syncInternalCommitments(false)) {
            return;
        }
        
        notifyObservers(SYNCED);
    }
        
    /**
     * Walks the journal in order and posts each entry through the poster. The finally block drops
     * every entry already written, even when a later entry fails or a Require throws. For example,
     * with the queue [add A, update B, remove C], if B's post fails, A leaves the queue while B
     * and C stay for the next pass.
     */
    private boolean incrementalSyncInternalCommitments() {
        m_logger.info("GoogleCalendar: Syncing internal gcal events... (Incremental Sync)");
        // First write all pending journal entries
        Queue<InternalCommitmentJournalEntry> writtenJournalEntries = 
            new LinkedList<InternalCommitmentJournalEntry>();
        try {
            for (InternalCommitmentJournalEntry journalEntry : m_internalCommitmentsToWrite) {
                CalendarEventEntry oldEvent = null;

                // An old commitment means an event was posted for it earlier. For each such entry,
                // the whole write feed is fetched again and searched for the first event with the
                // same start, end and first location text.
                if (null != journalEntry.getOldCommitment()) {
                    System.out.println(m_calendarToWrite);
                    CalendarEventFeed feed = m_calendarService.getFeed(new URL(m_calendarToWrite),
                                                                       CalendarEventFeed.class);
                    for (CalendarEventEntry entry : feed.getEntries()) {
                        // Only null lists are rejected here; an empty times or locations list
                        // would make get(0) throw.
                        Require.neqNull(entry.getTimes(), "entry.getTimes()");
                        Require.neqNull(entry.getLocations(), "entry.getLocations()");
                        long entryStart = entry.getTimes().get(0).getStartTime().getValue();
                        long commitmentStart = journalEntry.getOldCommitment().getTimePeriod()
                            .getStartTime().getValue();
                        long entryEnd = entry.getTimes().get(0).getEndTime().getValue();
                        long commitmentStop = journalEntry.getOldCommitment().getTimePeriod()
                            .getEndTime().getValue();
                        String commitmentLocation =
                            journalEntry.getOldCommitment().getLocation().getDisplayName();
                        String entryLocation = entry.getLocations().get(0).getValueString();
                        
                        // Events are matched by value alone. Two commitments with the same period
                        // and location cannot be told apart, and the first event in feed order is
                        // taken.
                        if (entryStart == commitmentStart
                            && entryEnd == commitmentStop
                            && entryLocation.equals(commitmentLocation)) {
                            oldEvent = entry;
                            break;
                        }                        
                    }
                    // An old commitment with no matching remote event stops the pass through
                    // Require.
                    Require.neqNull(oldEvent, "oldEvent");
                }
                
                ScheduleManager.InternalCommitment oldCommitment =
                    journalEntry.getOldCommitment();
                ScheduleManager.InternalCommitment newCommitment =
                    journalEntry.getNewCommitment();

                if (oldEvent != null && oldCommitment != null) {
                    // Rechecks the match, which also requires exactly one time and one location on
                    // the found event.
                    Require.eqTrue(eventMatchesCommitment(oldEvent, oldCommitment),
                                   "eventMatchesCommitment(oldEvent, oldCommitment)");
                }

                // A null old commitment means creation, a null new one means removal, and both set
                // means update. A pair with both null reaches statementNeverExecuted.
                if (oldCommitment == null && newCommitment != null) {
                    Require.eqNull(oldEvent, "oldEvent");
                    // A false return from the poster ends the pass at once; this entry and all
                    // later ones stay queued.
                    if (m_internalCommitmentUpdatePoster.createAndPostNewEvent
                        (internalCommitmentToEvent(newCommitment))) {
                        writtenJournalEntries.add(journalEntry);
                    } else {
                        return false;
                    }
                } else if (oldCommitment != null && newCommitment == null) {
                    Require.neqNull(oldEvent, "oldEvent");
                    if (m_internalCommitmentUpdatePoster.removeEvent(oldEvent)) {
                        writtenJournalEntries.add(journalEntry);
                    } else {
                        return false;
                    }
                } else if (oldCommitment != null && newCommitment != null) {
                    Require.neqNull(oldEvent, "oldEvent");
                    // The poster's update deletes the old event and then inserts the new one.
                    if (m_internalCommitmentUpdatePoster.updateEvent(oldEvent,
                                                                     internalCommitmentToEvent(newCommitment))) {
                        writtenJournalEntries.add(journalEntry);
                    } else {
                        return false;
                    }
                } else {
                    throw Assert.statementNeverExecuted();
                }
            }
            // All pending journal entries were written
        } catch (MalformedURLException e) {
            // The URL comes from setCalendarToWrite, which builds it from SERVER and the calendar
            // id.
            throw Assert.statementNeverExecuted();
        } catch (IOException e) {
            // Observers get the alert and false is returned; the finally block still drops the
            // entries written before the failure.
            notifyObservers(IO_ERROR_ALERT_STRING);
            return false;
        } catch (ServiceException e) {
            e.printStackTrace();
            notifyObservers(SERVICE_EXCEPTION_ALERT_STRING);
            return false;
        } finally {
            // Removal happens after the loop has ended, so the set is never changed while it is
            // being iterated.
            for (InternalCommitmentJournalEntry journalEntry : writtenJournalEntries) {
                m_internalCommitmentsToWrite.remove(journalEntry);
            }
        }
        return true;
    }

    private boolean eventMatchesCommitment(CalendarEventEntry event,
                                           ScheduleManager.Commitment commitment) {
        if (event == null && commitment == null) {
            return true;
        }

        Require.neqNull(event.getTimes(), "event.getTimes()");
        Require.eq(event.getTimes().size(), "event.getTimes().size() == 1", 1);
        Require.neqNull(event.getLocations(), "event.getLocations()");
        Require.eq(event.getLocations().size(), "event.getLocations().size() == 1", 1);

        long eventStart = event.getTimes().get(0).getStartTime().getValue();
        long eventEnd = event.getTimes().get(0).getEndTime().getValue();
        long commitmentStart = commitment.getTimePeriod().getStartTime().getValue();
        long commitmentEnd = commitment.getTimePeriod().getEndTime().getValue();
        String eventLocation = event.getLocations().get(0).getValueString();
        String commitmentLocation = commitment.getLocation().getDisplayName();
        return ((eventStart == commitmentStart) &&
                (eventEnd == commitmentEnd) &&
                (eventLocation.equals(commitmentLocation)));
    }

    /**
     * Every event in the write calendar is deleted first. The pending journal entries are then
     * replaced by one creation for each known commitment, and those are posted.
     */
    private boolean fullSyncInternalCommitments() {
        m_logger.info("GoogleCalendar: Syncing internal gcal events... (Full Sync)");
        // Delete everything on the remote calendar, then reupload clean information
        try {
            CalendarEventFeed feed = m_calendarService.getFeed
                (new URL(m_calendarToWrite), CalendarEventFeed.class);
            // Events are deleted one at a time. An exception partway through leaves the remaining
            // events in place and the journal untouched, because the journal is rebuilt only after
            // this loop.
            for (CalendarEventEntry entry : feed.getEntries()) {
                entry.delete();
            }
            // The old events that pending updates and removals refer to are gone now.
            m_internalCommitmentsToWrite.clear();
            // The rebuilt journal holds only creations, so the incremental pass below never
            // searches for old events. For example, three known commitments and two pending
            // updates become three creations.
            for (ScheduleManager.InternalCommitment commitment : m_internalCommitments) {
                m_internalCommitmentsToWrite.add(new InternalCommitmentJournalEntry(null, commitment));
            }
        } catch (MalformedURLException e) {
            throw Assert.statementNeverExecuted();
        } catch (IOException e) {
            e.printStackTrace();
            notifyObservers("GoogleCalendar: " + IO_ERROR_ALERT_STRING);
            return false;
        } catch (ServiceException e) {
            e.printStackTrace();
            notifyObservers("GoogleCalendar: " + SERVICE_EXCEPTION_ALERT_STRING);
            return false;
        }

        return incrementalSyncInternalCommitments();
    }

    private boolean syncInternalCommitments(boolean full) {
        // The flag chooses between wiping and reposting the write calendar, and posting only the
        // pending journal.
        if (full) {
            return fullSyncInternalCommitments();
        } else {
            return incrementalSyncInternalCommitments();
        }
    }

    private boolean syncExternalCommitments() {
        m_logger.info("GoogleCalendar: Syncing external gcal events...");
        
        // Mark all as now false
        for (CalendarEventEntry entry : m_externalEventToIsLocalMap.keySet()) {
            // put on an existing key changes only the value, not the tree's structure, so the
            // keySet iteration is not disturbed.
            m_externalEventToIsLocalMap.put(entry, false);
        }
        
        for (CalendarEntry calendar : m_calendarReadProperties.keySet()) {
            // Calendars flagged false, which are not owned unless the flag was changed through the
            // map, are skipped, and their events end up treated as removed below.
            if (!m_calendarReadProperties.get(calendar)) {
                continue;
            }
            
            String id = calendar.getId();
            // The username is the last path segment of the calendar id; for example, the id
            // "a/b/c" gives "c".
            String localUsername = id.substring(id.lastIndexOf("/")+1, id.length());
            try {
                URL eventFeedUrl = new URL(SERVER + "/calendar/feeds/" + localUsername 
                                           + "/private/full");
                CalendarEventFeed eventFeed = m_calendarService.getFeed(eventFeedUrl, 
                                                                        CalendarEventFeed.class);

                for (CalendarEventEntry entry : eventFeed.getEntries()) {
                    // An unseen id is an addition. A known id whose content differs from the
                    // stored version is an update, passing the stored version as the old one. An
                    // unchanged event triggers nothing. In every case the event is flagged seen
                    // and its latest version is stored.
                    if (!m_externalEventToIsLocalMap.containsKey(entry)) {
                        m_eventHandler.handleExternalEventAdd(entry);
                    } else if (!areEventsEqual(entry, m_externalEventToSelfMap.get(entry))) {
                        m_eventHandler.handleExternalEventUpdate
                            (m_externalEventToSelfMap.get(entry), entry);
                    }
                    m_externalEventToIsLocalMap.put(entry, true);
                    // The TreeMap keeps the first key object for an id and replaces only the
                    // value, so lookups by id always return the newest entry.
                    m_externalEventToSelfMap.put(entry, entry);
                }
            } catch (MalformedURLException e) {
                throw Assert.statementNeverExecuted();
            } catch (IOException e) {
                // A failing calendar returns before the removal check, so no event is removed on a
                // pass that did not read every calendar. The next pass resets all flags anyway.
                notifyObservers(IO_ERROR_ALERT_STRING);
                m_bErrorState = true;
                return false;
            } catch (ServiceException e) {
                notifyObservers(SERVICE_EXCEPTION_ALERT_STRING);
                m_bErrorState = true;
                return false;
            }
        }

        // Removals are collected first and applied after the loop, because removing keys while
        // iterating a TreeMap's keySet throws ConcurrentModificationException.
        Queue<CalendarEventEntry> toBeRemoved = new LinkedList<CalendarEventEntry>();        
        // Check for removed events
        for (CalendarEventEntry entry : m_externalEventToIsLocalMap.keySet()) {
            // False means no read calendar returned this id on this pass.
            if (!m_externalEventToIsLocalMap.get(entry)) {
                // Trigger remove event
                m_eventHandler.handleExternalEventRemove(entry);
                toBeRemoved.add(entry);
            }
        }

        for (CalendarEventEntry entry : toBeRemoved) {
            m_externalEventToIsLocalMap.remove(entry);
            m_externalEventToSelfMap.remove(entry);
        }
        
        return true;
    }
    
    private boolean areEventsEqual(CalendarEventEntry oldEntry, CalendarEventEntry newEntry) {
        // Compares id and title text first. It then requires that each old time has a match in the
        // new entry with the same start and end, and that each old location text appears in the
        // new entry. The check runs from old to new, so for example old times [9–10] against new
        // times [9–10, 11–12] count as equal.
        if (!oldEntry.getId().equals(newEntry.getId())) {
            return false;
        }
        
        if (!oldEntry.getTitle().getPlainText().equals(newEntry.getTitle().getPlainText())) {
            return false;
        }
        
        for (When when : oldEntry.getTimes()) {
            boolean bContains = false;
            for (When when2 : newEntry.getTimes()) {
                if (when2.getStartTime().getValue() == when.getStartTime().getValue()
                    && when2.getEndTime().getValue() == when.getEndTime().getValue()) {
                    bContains = true;
                }
            }
            if (!bContains) {
                return false;
            }
        }
        
        for (Where where : oldEntry.getLocations()) {
            boolean bContains = false;
            for (Where where2 : newEntry.getLocations()) {
                if (where2.getValueString().equals(where.getValueString())) {
                    bContains = true;
                }
            }
            if (!bContains) {
                return false;
            }
        }

        return true;
    }

    private boolean syncCalendars() {
        m_logger.info("GoogleCalendar: Syncing Calendars...");
        URL feedUrl;
        try {
            // Feed listing the calendars the account owns.
            feedUrl = new URL(SERVER + "/calendar/feeds/default/owncalendars/full");
        } catch (MalformedURLException e) {
            throw Assert.statementNeverExecuted();
        }

        try {
            // The request is built only to carry a 1000 ms read timeout into the service's
            // setTimeouts; the list itself is read by the getFeed call below.
            Service.GDataRequest gDataReq = m_calendarService.getRequestFactory().getRequest
                (Service.GDataRequest.RequestType.QUERY, feedUrl, ContentType.ANY);
            gDataReq.setReadTimeout(1000);
            m_calendarService.setTimeouts(gDataReq);

            CalendarFeed calendarsFeed = m_calendarService.getFeed(feedUrl, CalendarFeed.class);

            // We need to set which calendar we're writing to
            if (null == m_calendarToWrite) {
                boolean hasWriteCalendar = false;
                // Each title match calls setCalendarToWrite, so when several calendars match, the
                // last one in feed order is used.
                for (CalendarEntry entry : calendarsFeed.getEntries()) {
                    if (entry.getTitle().getPlainText().equals(WORKFLOW_CALENDAR_TITLE)) {
                        setCalendarToWrite(entry.getId());
                        hasWriteCalendar = true;
                    }
                }
                // With no match, a calendar is created with owner access, visible, selected, in
                // UTC and with the workflow title, so the next lookup by title finds it; its id
                // comes from the inserted entry.
                if (!hasWriteCalendar) {
                    CalendarEntry newWriteCalendar = new CalendarEntry();
                    newWriteCalendar.setAccessLevel(AccessLevelProperty.OWNER);
                    newWriteCalendar.setHidden(HiddenProperty.FALSE);
                    newWriteCalendar.setSummary
                        (TextConstruct.plainText(WORKFLOW_CALENDAR_SUMMARY));
                    newWriteCalendar.setTimeZone(UTC);
                    newWriteCalendar.setSelected(SelectedProperty.TRUE);
                    newWriteCalendar.setTitle(TextConstruct.plainText(WORKFLOW_CALENDAR_TITLE));
                    setCalendarToWrite(m_calendarService.insert(feedUrl, newWriteCalendar).getId());
                }
            }
			
            // Set up for the read calendars 
            // Re-acquire calendar Feed Properties (in case we added an owf one)
            calendarsFeed = m_calendarService.getFeed(feedUrl, CalendarFeed.class);
            // Calendars already in the map keep their flag, so changes made through the map or
            // setCalendarReadProperties survive later passes. A new calendar defaults to true only
            // when its access level is OWNER, and the write calendar is never added.
            for (CalendarEntry entry : calendarsFeed.getEntries()) {
                if (!entry.getId().equals(m_calendarToWriteId)
                    && !m_calendarReadProperties.containsKey(entry)) {
                    m_calendarReadProperties.put(entry,
                                                 entry.getAccessLevel().equals(AccessLevelProperty.OWNER));
                }
            }
        } catch (IOException e) {
            // On an IO error the service is kept and only the error state is set, so the next sync
            // retries with the same service.
            m_logger.warn("GoogleCalendar: Internet connection probably down -- IO Error while syncing",
                          e);
            notifyObservers("IO Error while syncing, check your connection.");
            m_bErrorState = true;
            return false;
        } catch (ServiceException e) {
            // On a service error the service is dropped; isInitialized stays false until a new
            // service is set.
            m_logger.warn("GoogleCalendar: Unhandled ServiceException while syncing -- We may have"
                          + " lost authentication, disconnected, or you may not be a Calendar"
                          + " service user with Google", e);
            notifyObservers("Service error while syncing -- you may need to reautheniticate. If"
                            + " you have never been able to connect, you should verify that you are a"
                            + " registered Google Calendar user.");
            m_calendarService = null;
            m_bErrorState = true;
            return false;
        }
        // Recovery from an earlier failure: the flag is cleared and observers are told the
        // connection works again.
        if (m_bErrorState) {
            m_bErrorState = false;
            notifyObservers("Connection OK");
            setChanged();
        }

        return true;
    }
	
    /**
     * Writes go to the event feed of the calendar with this id; its last path segment names the
     * feed's user.
     */
    private void setCalendarToWrite(String id) {
        // For example, the id "x/y/z" gives the URL SERVER + "/calendar/feeds/z/private/full".
        String username = id.substring(id.lastIndexOf("/")+1, id.length());
        m_calendarToWrite = SERVER + "/calendar/feeds/" + username + "/private/full";
        m_calendarToWriteId = id;
        // Each call builds a new poster, replacing any poster set through TestingAccessor.
        m_internalCommitmentUpdatePoster = new InternalCommitmentUpdatePosterImpl(m_calendarToWrite);
    }

    public Map<CalendarEntry, Boolean> getCalendarReadProperties() {
        // Returns the live map, so changes made through it take effect on the next sync.
        return m_calendarReadProperties;
    }
	
    public String getCalendarToWrite() {
        return m_calendarToWrite;
    }
	
    public void setCalendarReadProperties(Map<CalendarEntry, Boolean> m_calendarReadProperties) {
        // Replaces the map; key matching in syncCalendars and syncExternalCommitments then follows
        // the supplied map's own rules.
        this.m_calendarReadProperties = m_calendarReadProperties;
    }

    public void updateInternalCommitment
        (ScheduleManager.InternalCommitment oldInternalCommitment, 
         ScheduleManager.InternalCommitment newInternalCommitment) {
        m_internalCommitmentsToWrite.add(new InternalCommitmentJournalEntry
            (oldInternalCommitment, newInternalCommitment));
        m_internalCommitments.remove(oldInternalCommitment);
        if (null != newInternalCommitment) {
            m_internalCommitments.add(newInternalCommitment);
        }
    }

    private CalendarEventEntry
        internalCommitmentToEvent(ScheduleManager.InternalCommitment internalCommitment) {
        // Builds an event with exactly one time and one location, the shape that
        // eventMatchesCommitment and the matching loop in incrementalSyncInternalCommitments
        // require. Start and end are passed through as the same long values the commitment holds.
        CalendarEventEntry event = new CalendarEventEntry();
        event.setTitle
            (TextConstruct.plainText("[OWF Commitment: " + internalCommitment.toString() + "]"));

        When timeRange = new When();
        timeRange.setStartTime
            (new DateTime(internalCommitment.getTimePeriod().getStartTime().getValue()));
        timeRange.setEndTime(new DateTime(internalCommitment.getTimePeriod().getEndTime().getValue()));
        event.getTimes().add(timeRange);

        Where where = new Where();
        where.setValueString(internalCommitment.getLocation().getDisplayName());
        event.getLocations().add(where);
        // Placeholder id, not the real owf id
        event.setId
            ("http://www.google.com/calendar/feeds/DEFAULT_OWF_ID/private/full/" 
             + System.currentTimeMillis());
        return event;
    }

    private ScheduleManager.InternalCommitment eventToInternalCommitment
        (CalendarEventEntry entry) {
        Require.eq(entry.getTimes().size(), "entry.getTimes().size() == 1", 1);
        Require.eq(entry.getLocations().size(), "entry.getLocations().size() == 1", 1);

        When when = entry.getTimes().get(0);
        TimePeriod timePeriod = new TimePeriodImpl
            (new TimeImpl(when.getStartTime().getValue()),
             new TimeImpl(when.getEndTime().getValue()));
        LocationImpl location = new LocationImpl(entry.getLocations().get(0).getValueString());
        return new SimpleInternalCommitment(timePeriod, location);
    }

    private List<ScheduleManager.ExternalCommitment>
        eventToExternalCommitments(CalendarEventEntry event) {
        // All location texts are joined with spaces and trimmed, and a blank result falls back to
        // the current location at conversion time. One commitment is made per time range, each
        // carrying the event id. For example, times [9–10, 14–15] with locations "A" and "B" give
        // two commitments at "A B".
        Require.neqNull(event, "event");
        List<ScheduleManager.ExternalCommitment> result = new LinkedList<ScheduleManager.ExternalCommitment>();

        String locationString = ""; 
        for (Where where : event.getLocations()) {
            locationString += where.getValueString() + " ";
        }
        locationString = locationString.trim();

        Location location = null;
        if (locationString.equals("")) {
            location = m_currentLocationManager.getCurrentLocation();
        } else {
            location = new LocationImpl(locationString);
        }

        for (When when : event.getTimes()) {
            long start = when.getStartTime().getValue();
            long end = when.getEndTime().getValue();
            TimePeriod timePeriod = new TimePeriodImpl
                (new TimeImpl(start), new TimeImpl(end));
            result.add(new ExternalGoogleCommitment(location, timePeriod, event.getId()));
        }

        return result;
    }


    public TestingAccessor getTestingAccessor() {
        return new TestingAccessor();
    }

    /**
     * Hooks that syncExternalCommitments calls for each added, changed or removed event;
     * TestingAccessor can swap the implementation.
     */
    public static interface EventHandler {
        void handleExternalEventAdd(CalendarEventEntry event);
        void handleExternalEventUpdate(CalendarEventEntry oldEvent, CalendarEventEntry newEvent);
        void handleExternalEventRemove(CalendarEventEntry event);
    }

    /**
     * Each method returns false when the remote call fails, which makes
     * incrementalSyncInternalCommitments stop and keep the entry queued.
     */
    public static interface InternalCommitmentUpdatePoster {
        boolean createAndPostNewEvent(CalendarEventEntry newEvent);
        boolean updateEvent(CalendarEventEntry oldEvent, CalendarEventEntry newEventEntry);
        boolean removeEvent(CalendarEventEntry event);
    }
    
    /**
     * Addition and removal are updates with a null side. Conversion to commitments happens at once
     * on the calling thread, while the schedule manager calls are handed to the executor, with
     * removals of the old version queued before additions of the new one.
     */
    private class EventHandlerImpl implements EventHandler {
        public void handleExternalEventAdd(CalendarEventEntry event) {
            handleExternalEventUpdate(null, event);
        }

        public void handleExternalEventUpdate(CalendarEventEntry oldEvent,
                                              CalendarEventEntry newEvent) {
            if (oldEvent != null) {
                final List<ScheduleManager.ExternalCommitment> oldCommitments =
                    eventToExternalCommitments(oldEvent);
                m_executor.execute(new Runnable() {
                    public void run() {
                        for (ScheduleManager.ExternalCommitment commitment : oldCommitments) {
                            m_scheduleManager.removeExternalCommitmentFromSchedule(commitment);
                        }
                    }
                });
            }
            
            if (newEvent != null) {
                final List<ScheduleManager.ExternalCommitment> newCommitments =
                    eventToExternalCommitments(newEvent);
                m_executor.execute(new Runnable() {
                    public void run() {
                        for (ScheduleManager.ExternalCommitment commitment : newCommitments) {
                            m_scheduleManager.addExternalCommitmentToSchedule(commitment);
                        }
                    }
                });
            }
        }

        public void handleExternalEventRemove(CalendarEventEntry event) {
            handleExternalEventUpdate(event, null);
        }
    }

    public class TestingAccessor {
        /**
         * Exposes the private sync steps so they can be run one at a time.
         */
        public void sync() {
            GoogleCalendar.this.sync();
        }
        
        public void setCalendarToWrite(String url) {
            // Sets only the URL; unlike the private setCalendarToWrite, the write calendar id and
            // the poster are left as they are.
            GoogleCalendar.this.m_calendarToWrite = url;
        }
        
        public boolean syncExternalEvents() {
            return GoogleCalendar.this.syncExternalCommitments();
        }

        public boolean syncInternalCommitments(boolean bFull) {
            return GoogleCalendar.this.syncInternalCommitments(bFull);
        }

        public void syncCalendars() {
            GoogleCalendar.this.syncCalendars();
        }
        
        public Map<CalendarEntry, Boolean> getCalendarReadPropertiesMap() {
            return GoogleCalendar.this.m_calendarReadProperties;
        }

        public void setEventHandler(EventHandler eventHandler) {
            GoogleCalendar.this.m_eventHandler = eventHandler;
        }

        public void setInternalCommitmentUpdatePoster(InternalCommitmentUpdatePoster
                                                      internalCommitmentUpdatePoster) {
            GoogleCalendar.this.m_internalCommitmentUpdatePoster =
                internalCommitmentUpdatePoster;
        }

    }

    /**
     * Equality and hash use the id alone, so the commitments made from the different time ranges
     * of one event are all equal. The private constructor leaves eventToExternalCommitments as the
     * only place that creates them.
     */
    public static class ExternalGoogleCommitment implements ScheduleManager.ExternalCommitment {
        private String id;
        private TimePeriod timePeriod;
        private Location location;

        private ExternalGoogleCommitment(Location location, TimePeriod timePeriod,
                                         String id) {
            this.location = location;
            this.timePeriod = timePeriod;
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public TimePeriod getTimePeriod() {
            return timePeriod;
        }

        public Location getLocation() {
            return location;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ExternalGoogleCommitment that = (ExternalGoogleCommitment) o;

            // Two null ids count as equal.
            if (id != null ? !id.equals(that.id) : that.id != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            return result;
        }
    }

    private class InternalCommitmentUpdatePosterImpl implements InternalCommitmentUpdatePoster {
        /**
         * Parsed once from the URL string given at construction; every create goes to this feed.
         */
        private URL m_calendarToWriteUrl;

        public InternalCommitmentUpdatePosterImpl(String calendarToWrite) {
            try {
                m_calendarToWriteUrl = new URL(calendarToWrite);
            } catch (MalformedURLException e) {
                throw Assert.statementNeverExecuted();
            }
        }

        /**
         * Exceptions are printed and turned into false.
         */
        public boolean createAndPostNewEvent(CalendarEventEntry newEvent) {
            try {
                m_calendarService.insert(m_calendarToWriteUrl, newEvent);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (ServiceException e) {
                e.printStackTrace();
                return false;
            }
            System.out.println("Successfully created & posted new event");
            return true;
        }

        /**
         * Deletes through the entry itself; failures return false without output.
         */
        public boolean removeEvent(CalendarEventEntry event) {
            try {
                event.delete();
            } catch (IOException e) {
                return false;
            } catch (ServiceException e) {
                return false;
            }
            System.out.println("Successfully removed event");
            return true;
        }

        /**
         * Deletes the old event and then inserts the new one. If the insert fails after the
         * delete, the remote calendar holds neither version; the superclass's forceFullSync is
         * called and false is returned.
         */
        public boolean updateEvent
            (CalendarEventEntry oldEvent, CalendarEventEntry newEventEntry) {
            if (!removeEvent(oldEvent)) {
                return false;
            }

            if (!createAndPostNewEvent(newEventEntry)) {
                forceFullSync();
                return false;
            }

            return true;
        }
    }

    /**
     * One queued change: only an old commitment means removal, only a new one means creation, and
     * both mean update.
     */
    private class InternalCommitmentJournalEntry implements Serializable {
        private ScheduleManager.InternalCommitment oldCommitment;
        private ScheduleManager.InternalCommitment newCommitment;

        private InternalCommitmentJournalEntry
            (ScheduleManager.InternalCommitment oldCommitment, 
             ScheduleManager.InternalCommitment newCommitment) {
            this.oldCommitment = oldCommitment;
            this.newCommitment = newCommitment;
        }
        
        public ScheduleManager.InternalCommitment getOldCommitment() {
            return oldCommitment;
        }

        public ScheduleManager.InternalCommitment getNewCommitment() {
            return newCommitment;
        }
    }
}
