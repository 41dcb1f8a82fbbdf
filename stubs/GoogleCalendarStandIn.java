/*
 * Stand-in for the Google Calendar service (GData, ClientLogin), for trying and testing the
 * "Google Calendar" tab where Google's servers cannot be reached. It is not Google's server: it
 * is a small program written from what gcal/GoogleCalendar and gdata core 1.47.1 send and read.
 * It listens on 127.0.0.1 and holds accounts, calendars and events in memory:
 *
 *   POST   /accounts/ClientLogin                       sign in (a plain stand-in: any account
 *                                                      with a non-empty password gets a token;
 *                                                      a new account gets its primary calendar)
 *   GET    /calendar/feeds/default/owncalendars/full   the account's own calendars
 *   POST   /calendar/feeds/default/owncalendars/full   create a calendar
 *   GET    /calendar/feeds/<calendar>/private/full     a calendar's events
 *   POST   /calendar/feeds/<calendar>/private/full     add an event
 *   DELETE /calendar/feeds/<calendar>/private/full/<event>   delete an event (its edit link)
 *
 * Start: java stubs/GoogleCalendarStandIn.java <port>
 * and point the program at it with -Dopenworkflow.gcal.server=http://127.0.0.1:<port>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GoogleCalendarStandIn
{
    private static final String ATOM = "http://www.w3.org/2005/Atom";
    private static final String GD = "http://schemas.google.com/g/2005";
    private static final String FEEDS = "/calendar/feeds/";
    private static final String OWN_CALENDARS = FEEDS + "default/owncalendars/full";
    private static final String EVENTS = "/private/full";
    private static final String ENTRY = "<entry xmlns='" + ATOM + "' xmlns:gd='" + GD + "' xmlns:gCal='http://schemas.google.com/gCal/2005'>";

    private static class Event
    {
        String sId, sTitle, sStart, sEnd, sWhere, sUpdated;
    }

    private static class Calendar
    {
        String sId, sTitle, sSummary, sOwner, sUpdated;
        final Map<String, Event> events = new LinkedHashMap<>();
    }

    private final String m_sBase;
    private final Map<String, String> m_tokenToAccount = new HashMap<>();
    private final Map<String, Calendar> m_calendars = new LinkedHashMap<>();
    private int m_nNextId = 1;

    private GoogleCalendarStandIn(String sBase)
    {
        m_sBase = sBase;
    }

    public static void main(String[] args) throws IOException
    {
        int nPort = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
        GoogleCalendarStandIn standIn = new GoogleCalendarStandIn("http://127.0.0.1:" + nPort);
        server.createContext("/", exchange -> {
            try {
                synchronized (standIn) {
                    standIn.handle(exchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply(exchange, 500, "text/plain", "Error=" + e);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("GoogleCalendarStandIn: listening on http://127.0.0.1:" + nPort);
    }

    private void handle(HttpExchange exchange) throws Exception
    {
        String sMethod = exchange.getRequestMethod();
        String sOverride = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
        if (null != sOverride)
            sMethod = sOverride;
        String sPath = exchange.getRequestURI().getRawPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println("GoogleCalendarStandIn: " + sMethod + " " + sPath);

        if (sPath.equals("/accounts/ClientLogin") && sMethod.equals("POST")) {
            Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
            String sEmail = form.getOrDefault("Email", ""), sPassword = form.getOrDefault("Passwd", "");
            if (sEmail.isEmpty() || sPassword.isEmpty()) {
                reply(exchange, 403, "text/plain", "Error=BadAuthentication\n");
                return;
            }
            if (m_calendars.values().stream().noneMatch(calendar -> calendar.sOwner.equals(sEmail)))
                addCalendar(sEmail, sEmail, sEmail, null);
            String sToken = UUID.randomUUID().toString();
            m_tokenToAccount.put(sToken, sEmail);
            // The real ClientLogin answers with three different values for SID, LSID and Auth;
            // here all three are the same token, so a client that sends the wrong one is still
            // accepted.
            reply(exchange, 200, "text/plain", "SID=" + sToken + "\nLSID=" + sToken + "\nAuth=" + sToken + "\n");
            return;
        }

        String sAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
        String sAccount = null == sAuthorization ? null
            : m_tokenToAccount.get(sAuthorization.substring(sAuthorization.indexOf("auth=") + 5).trim());
        if (null == sAccount) {
            reply(exchange, 401, "text/plain", "Error=NotAuthenticated\n");
            return;
        }

        if (sPath.equals(OWN_CALENDARS)) {
            if (sMethod.equals("GET")) {
                StringBuilder entries = new StringBuilder();
                for (Calendar calendar : m_calendars.values())
                    if (calendar.sOwner.equals(sAccount))
                        entries.append(calendarEntry(calendar));
                reply(exchange, 200, "application/atom+xml; charset=UTF-8", feed(m_sBase + OWN_CALENDARS, sAccount + "'s calendars", sAccount, entries));
            } else if (sMethod.equals("POST")) {
                Element entry = parse(body);
                Calendar calendar = addCalendar(sAccount, "c" + m_nNextId++ + "." + sAccount, text(entry, ATOM, "title"), text(entry, ATOM, "summary"));
                reply(exchange, 201, "application/atom+xml; charset=UTF-8", calendarEntry(calendar));
            } else {
                reply(exchange, 405, "text/plain", "Error=MethodNotAllowed\n");
            }
            return;
        }

        // /calendar/feeds/<calendar>/private/full[/<event>]
        if (sPath.startsWith(FEEDS) && sPath.contains(EVENTS)) {
            String sCalendarId = URLDecoder.decode(sPath.substring(FEEDS.length(), sPath.indexOf(EVENTS)), StandardCharsets.UTF_8);
            String sRest = sPath.substring(sPath.indexOf(EVENTS) + EVENTS.length());
            Calendar calendar = m_calendars.get(sCalendarId);
            if (null == calendar) {
                reply(exchange, 404, "text/plain", "Error=NoSuchCalendar\n");
                return;
            }
            if (!calendar.sOwner.equals(sAccount)) {
                reply(exchange, 403, "text/plain", "Error=NotOwner\n");
                return;
            }
            if (sRest.isEmpty() && sMethod.equals("GET")) {
                StringBuilder entries = new StringBuilder();
                for (Event event : calendar.events.values())
                    entries.append(eventEntry(calendar, event));
                // Every event is returned in one feed with no paging links or result counts,
                // whereas the real service splits long feeds into pages that a client must follow.
                reply(exchange, 200, "application/atom+xml; charset=UTF-8", feed(eventFeedUrl(calendar), calendar.sTitle, calendar.sOwner, entries));
            } else if (sRest.isEmpty() && sMethod.equals("POST")) {
                Element entry = parse(body);
                Element when = child(entry, GD, "when"), where = child(entry, GD, "where");
                Event event = new Event();
                event.sId = "e" + m_nNextId++;
                event.sTitle = text(entry, ATOM, "title");
                event.sStart = null == when ? null : when.getAttribute("startTime");
                event.sEnd = null == when ? null : when.getAttribute("endTime");
                event.sWhere = null == where ? null : where.getAttribute("valueString");
                event.sUpdated = Instant.now().toString();
                calendar.events.put(event.sId, event);
                reply(exchange, 201, "application/atom+xml; charset=UTF-8", eventEntry(calendar, event));
            } else if (sRest.startsWith("/") && sMethod.equals("DELETE")) {
                if (null == calendar.events.remove(sRest.substring(1)))
                    reply(exchange, 404, "text/plain", "Error=NoSuchEvent\n");
                else
                    reply(exchange, 200, "text/plain", "");
            } else {
                // PUT on an event's edit link ends here with 405, whereas the real service updates
                // the event; events can only be added or deleted.
                reply(exchange, 405, "text/plain", "Error=MethodNotAllowed\n");
            }
            return;
        }
        reply(exchange, 404, "text/plain", "Error=NotFound\n");
    }

    private Calendar addCalendar(String sOwner, String sId, String sTitle, String sSummary)
    {
        Calendar calendar = new Calendar();
        calendar.sOwner = sOwner;
        calendar.sId = sId;
        calendar.sTitle = sTitle;
        calendar.sSummary = sSummary;
        calendar.sUpdated = Instant.now().toString();
        m_calendars.put(sId, calendar);
        return calendar;
    }

    private String eventFeedUrl(Calendar calendar)
    {
        return m_sBase + FEEDS + calendar.sId + EVENTS;
    }

    private String calendarEntry(Calendar calendar)
    {
        String sSelf = m_sBase + OWN_CALENDARS + "/" + calendar.sId;
        return ENTRY + "<id>" + escape(m_sBase + FEEDS + "default/calendars/" + calendar.sId) + "</id>"
            + "<updated>" + calendar.sUpdated + "</updated>"
            + "<title type='text'>" + escape(calendar.sTitle) + "</title>"
            + (null == calendar.sSummary ? "" : "<summary type='text'>" + escape(calendar.sSummary) + "</summary>")
            + "<link rel='alternate' type='application/atom+xml' href='" + escape(eventFeedUrl(calendar)) + "'/>"
            + "<link rel='self' type='application/atom+xml' href='" + escape(sSelf) + "'/>"
            + "<author><name>" + escape(calendar.sOwner) + "</name><email>" + escape(calendar.sOwner) + "</email></author>"
            + "<gCal:accesslevel value='owner'/></entry>";
    }

    private String eventEntry(Calendar calendar, Event event)
    {
        String sEdit = eventFeedUrl(calendar) + "/" + event.sId;
        return ENTRY + "<id>" + escape(sEdit) + "</id>"
            + "<updated>" + event.sUpdated + "</updated>"
            + "<title type='text'>" + escape(null == event.sTitle ? "" : event.sTitle) + "</title>"
            + "<link rel='self' type='application/atom+xml' href='" + escape(sEdit) + "'/>"
            + "<link rel='edit' type='application/atom+xml' href='" + escape(sEdit) + "'/>"
            + (null == event.sStart ? "" : "<gd:when startTime='" + escape(event.sStart) + "' endTime='" + escape(event.sEnd) + "'/>")
            + (null == event.sWhere ? "" : "<gd:where valueString='" + escape(event.sWhere) + "'/>")
            + "</entry>";
    }

    private static String feed(String sId, String sTitle, String sAuthor, CharSequence entries)
    {
        return "<?xml version='1.0' encoding='UTF-8'?>"
            + "<feed xmlns='" + ATOM + "' xmlns:gd='" + GD + "' xmlns:gCal='http://schemas.google.com/gCal/2005'>"
            + "<id>" + escape(sId) + "</id><updated>" + Instant.now() + "</updated>"
            + "<title type='text'>" + escape(sTitle) + "</title>"
            + "<link rel='http://schemas.google.com/g/2005#post' type='application/atom+xml' href='" + escape(sId) + "'/>"
            + "<author><name>" + escape(sAuthor) + "</name></author>"
            + entries + "</feed>";
    }

    private static Element parse(byte[] body) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
        return document.getDocumentElement();
    }

    private static Element child(Element parent, String sNamespace, String sName)
    {
        return (Element) parent.getElementsByTagNameNS(sNamespace, sName).item(0);
    }

    private static String text(Element parent, String sNamespace, String sName)
    {
        Element element = child(parent, sNamespace, sName);
        return null == element ? null : element.getTextContent();
    }

    private static Map<String, String> parseForm(String sBody)
    {
        Map<String, String> form = new HashMap<>();
        for (String sPair : sBody.split("&")) {
            int nEquals = sPair.indexOf('=');
            if (nEquals > 0)
                form.put(URLDecoder.decode(sPair.substring(0, nEquals), StandardCharsets.UTF_8),
                    URLDecoder.decode(sPair.substring(nEquals + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }

    private static void reply(HttpExchange exchange, int nStatus, String sContentType, String sBody) throws IOException
    {
        byte[] bytes = sBody.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", sContentType);
        exchange.sendResponseHeaders(nStatus, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0)
            try (OutputStream outputStream = exchange.getResponseBody()) {
                outputStream.write(bytes);
            }
    }
}
