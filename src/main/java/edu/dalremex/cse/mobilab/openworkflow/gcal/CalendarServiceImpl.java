package edu.dalremex.cse.mobilab.openworkflow.gcal;

import com.google.gdata.client.AuthTokenFactory;
import com.google.gdata.client.ClientLoginAccountType;
import com.google.gdata.client.CookieManager;
import com.google.gdata.client.Query;
import com.google.gdata.client.Service;
import com.google.gdata.client.authn.oauth.OAuthException;
import com.google.gdata.client.authn.oauth.OAuthParameters;
import com.google.gdata.client.authn.oauth.OAuthSigner;
import com.google.gdata.client.batch.BatchInterruptedException;
import com.google.gdata.client.calendar.CalendarService;
import com.google.gdata.client.http.GoogleGDataRequest;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.ExtensionProfile;
import com.google.gdata.data.IEntry;
import com.google.gdata.data.IFeed;
import com.google.gdata.data.ILink;
import com.google.gdata.data.introspection.IServiceDocument;
import com.google.gdata.model.MetadataRegistry;
import com.google.gdata.model.Schema;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ContentType;
import com.google.gdata.util.ServiceException;
import com.google.gdata.util.Version;
import com.google.gdata.wireformats.AltRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.PrivateKey;
import java.util.Map;
import java.util.Set;

/**
 * Forwards every call unchanged to one CalendarService and adds no state, checks or retries. Only
 * the methods declared in ICalendarService are reachable through that interface; the rest need
 * this concrete type.
 */
public class CalendarServiceImpl implements ICalendarService {
	/**
	 * Set only in the constructor. The reference is kept, so settings changed through this wrapper
	 * also apply to any other holder of the same CalendarService.
	 */
	private CalendarService m_calendarService;

	public CalendarServiceImpl(CalendarService calService) {
		// No null check: a null service fails with NullPointerException on the first forwarded
		// call, not here.
		m_calendarService = calService;
	}

	/**
	 * @return the String representation of the CalendarService's version, for
	 *         inclusion in a User-Agent header, for example. The string is of
	 *         the form [service-name]-[service-version].
	 */
	public String getServiceVersion() {
		return m_calendarService.getServiceVersion();
	}

	/**
	 * @return the {@link Version} of the CalendarService.
	 */
	public static Version getVersion() {
		// Static: reads the class-wide CalendarService version, ignores the wrapped instance, and
		// can be called before any construction.
		return CalendarService.getVersion();
	}

	/**
	 * @return the authTokenFactory
	 */
	public AuthTokenFactory getAuthTokenFactory() {
		return m_calendarService.getAuthTokenFactory();
	}

	/**
	 * Sets the authentication factory to use for authenticating the calendar
	 * service.
	 * 
	 * @param authTokenFactory
	 *            the authTokenFactory to set
	 */
	public void setAuthTokenFactory(AuthTokenFactory authTokenFactory) {
		// Replaces the token factory on the shared wrapped instance, so it affects every later
		// request from it.
		m_calendarService.setAuthTokenFactory(authTokenFactory);
	}

	/**
	 * @return the cookieManager
	 */
	public CookieManager getCookieManager() {
		return m_calendarService.getCookieManager();
	}

	/**
	 * If using GoogleGDataRequests, sets the cookie manager to use. Setting the
	 * cookie manager will enable cookie support. Later calls with a null
	 * request factory will have no effect.
	 * 
	 * @param cookieManager
	 *            the cookieManager to set
	 */
	public void setCookieManager(CookieManager cookieManager) {
		m_calendarService.setCookieManager(cookieManager);
	}

	/**
	 * Method called whenever an AuthToken is refreshed to destroy the token if
	 * necessary.
	 * 
	 * @param authToken
	 *            token that was changed
	 */
	public void tokenChanged(AuthTokenFactory.AuthToken authToken) {
		m_calendarService.tokenChanged(authToken);
	}

	/**
	 * Set a user credential for this service on which we make the API request.
	 * 
	 * @param username
	 *            username of the user whose credential is used
	 * @param password
	 *            password of the user whose credential is used
	 * 
	 * @throws com.google.gdata.util.AuthenticationException
	 *             If the client login fails.
	 */
	public void setUserCredentials(String username, String password)
			throws AuthenticationException {
		// This two-argument form is the only credential setter declared in ICalendarService.
		m_calendarService.setUserCredentials(username, password);
	}

	/**
	 * Set a user credential for this service on which we make the API request.
	 * 
	 * @param username
	 *            username of the user whose credential is used
	 * @param password
	 *            password of the user whose credential is used
	 * @param accountType
	 *            The desired account type
	 * 
	 * @throws com.google.gdata.util.AuthenticationException
	 *             If the client login fails.
	 */
	public void setUserCredentials(String username, String password,
			ClientLoginAccountType accountType) throws AuthenticationException {
		// Reachable only through CalendarServiceImpl, like the CAPTCHA variants below.
		m_calendarService.setUserCredentials(username, password, accountType);
	}

	/**
	 * Sets the username and password credentials for gaining access to
	 * accounts, with support for CAPTCHA in case the user has triggered it.
	 * 
	 * @param username
	 *            username of the user whose credential is used
	 * @param password
	 *            password of the user whose credential is used
	 * @param captchaToken
	 *            the CAPTCHA token, may be null if no CAPTCHA was returned from
	 *            a preceding failed login attempt
	 * @param captchaAnswer
	 *            the user's answer to the CAPTCHA challenge, may be null if
	 *            captchaToken is null
	 * 
	 * @throws AuthenticationException
	 *             If the client login fails.
	 */
	public void setUserCredentials(String username, String password,
			String captchaToken, String captchaAnswer)
			throws AuthenticationException {
		m_calendarService.setUserCredentials(username, password, captchaToken,
				captchaAnswer);
	}

	/**
	 * Set a user credential for this service on which we make the API request.
	 * 
	 * @param username
	 *            username of the user whose credential is used
	 * @param password
	 *            password of the user whose credential is used
	 * @param captchaToken
	 *            the CAPTCHA token, may be null if no CAPTCHA was returned from
	 *            a preceding failed login attempt
	 * @param captchaAnswer
	 *            the user's answer to the CAPTCHA challenge, may be null if
	 *            captchaToken is null
	 * @param accountType
	 *            The desired account type
	 * 
	 * @throws AuthenticationException
	 *             If the client login fails.
	 */
	public void setUserCredentials(String username, String password,
			String captchaToken, String captchaAnswer,
			ClientLoginAccountType accountType) throws AuthenticationException {
		m_calendarService.setUserCredentials(username, password, captchaToken,
				captchaAnswer, accountType);
	}

	/**
	 * Set a custom session token for this service.
	 * 
	 * @param token
	 *            custom session token
	 */
	public void setUserToken(String token) {
		// Not declared in ICalendarService.
		m_calendarService.setUserToken(token);
	}

	/**
	 * Sets the OAuth credentials for gaining access. OAuth support requires the
	 * oauth-client module on your CLASSPATH.
	 * 
	 * @param params
	 *            OAuth parameters
	 * @param signer
	 *            OAuth signer
	 */
	public void setOAuthCredentials(OAuthParameters params, OAuthSigner signer)
			throws OAuthException {
		m_calendarService.setOAuthCredentials(params, signer);
	}

	/**
	 * Set the AuthSub token for this service. This assumes the AuthSub token is
	 * unscoped.
	 * 
	 * @param token
	 *            AuthSub token
	 */
	public void setAuthSubToken(String token) {
		m_calendarService.setAuthSubToken(token);
	}

	/**
	 * Set the AuthSub token for this service. By providing a private key for
	 * the token, the token will be treated as if it is scoped for the URL of
	 * requests made via the service.
	 * 
	 * @param token
	 *            AuthSub token
	 * @param privateKey
	 *            AuthSub private key
	 */
	public void setAuthSubToken(String token, PrivateKey privateKey) {
		m_calendarService.setAuthSubToken(token, privateKey);
	}

	/**
	 * Returns an auth token for authenticating against the Calendar service.
	 * 
	 * This takes the place of {@link #setUserCredentials} and can be used for
	 * establishing the authenticated session independently of any access to the
	 * Feed.
	 * 
	 * To make use of the auth token in subsequent communication, call
	 * {@link #setUserToken} with the returned auth token value.
	 * 
	 * @param username
	 *            The username of the user being authenticated.
	 * @param password
	 *            The user's password.
	 * @param source
	 *            The identifying string for the auth source.
	 * @param service
	 *            The service on whose behalf we are authenticating. For the
	 *            calendar API, use 'cl'.
	 * @param captchaToken
	 *            If specified, the CAPTCHA token to use for this request.
	 * @param captchaAnswer
	 *            If specified, the CAPTCHA answer to use for this request.
	 * 
	 * @return the login token
	 * @throws com.google.gdata.util.AuthenticationException
	 */
	public String getAuthToken(String username, String password,
			String source, String service, String captchaToken,
			String captchaAnswer) throws AuthenticationException {
		return m_calendarService.getAuthToken(username, password, source, service,
				captchaToken, captchaAnswer);
	}

	/**
	 * Helper method to make POST request and check for a 200 status.
	 * 
	 * @param url
	 * @param postParameters
	 * @return
	 * @throws IOException
	 */
	public static String makePostRequest(URL url,
			Map<String, String> postParameters) throws IOException {
		// Static, so it cannot use the wrapped service's credentials, cookies or timeouts.
		return CalendarService.makePostRequest(url, postParameters);
	}

	/**
	 * Sets whether or not this service instance will handle cookies. The first
	 * set to <code>true</code> will enable cookies on this service. If cookie
	 * support has been previously enabled, or the GDataRequestFactory doesn't
	 * support cookies, changes in this property has no effect. <br/>
	 * GoogleGDataRequests made by this service are only accepted by Google. If
	 * cookies have been enabled on the request factory, the service will setup
	 * the cookie manager to only handle cookies from those domains supported by
	 * Google.
	 * 
	 * @param b
	 *            whether to handle cookies on this service instance
	 */
	public void setHandlesCookies(boolean b) {
		// As described above, only the first true takes effect; a later false leaves cookie
		// handling on.
		m_calendarService.setHandlesCookies(b);
	}

	/**
	 * Returns if this service instance is handling cookies.
	 * 
	 * @return true if this service instance is handling cookies, false
	 *         otherwise
	 */
	public boolean handlesCookies() {
		return m_calendarService.handlesCookies();
	}

	/**
	 * If using <code>GoogleGDataRequest</code>, adds the given cookie to the
	 * underlying <code>CookieManager</code>, if present.
	 * 
	 * @param cookie
	 *            cookie to add
	 */
	public void addCookie(GoogleGDataRequest.GoogleCookie cookie) {
		m_calendarService.addCookie(cookie);
	}

	/**
	 * Gets a set of known cookies. If using <code>GoogleGDataRequest</code>,
	 * they will come from the underlying <code>CookieManager</code>. In all
	 * other cases, an empty set is returned.
	 * 
	 * @return the set of known cookies
	 */
	public Set<GoogleGDataRequest.GoogleCookie> getCookies() {
		return m_calendarService.getCookies();
	}

	/**
	 * Creates a request of the given type.
	 * 
	 * @param type
	 *            type of request to create
	 * @param destUrl
	 *            url to which the request is to be sent
	 * @param defaultType
	 *            default request type
	 * @return a {@link Service.GDataRequest} for issuing the request
	 * 
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	public Service.GDataRequest createRequest(Service.GDataRequest.RequestType type, URL destUrl,
			ContentType defaultType) throws IOException, ServiceException {
		return m_calendarService.createRequest(type, destUrl, defaultType);
	}

	/**
	 * Returns an entry with the given <code>etag</code> value if the entry at
	 * the <code>entryUrl<code> does not have a matching etag.
	 * 
	 * @param <E>
	 *            the entry type
	 * @param entryUrl
	 *            The URL for the entry
	 * @param entryClass
	 *            The entry type (as a class object)
	 * @param etag
	 *            The caller's view of the etag value. The entry is returned if
	 *            the view represented by the argument does not match the view
	 *            in the cloud. A value of <code>null</code> will always return
	 *            the entry.
	 * @return the entry
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <E extends IEntry> E getEntry(URL entryUrl, Class<E> entryClass,
			DateTime etag) throws IOException, ServiceException {
		// The cast to E is unchecked. Under erasure it checks nothing at run time, so an entry of
		// another class surfaces as ClassCastException where the caller assigns the result.
		return (E) m_calendarService.getEntry(entryUrl, entryClass, etag);
	}

	/**
	 * Returns an entry with the given <code>etag</code> value if the entry at
	 * the <code>entryUrl<code> does not have a matching etag.
	 * 
	 * @param <E>
	 *            the entry type
	 * @param entryUrl
	 *            The URL for the entry
	 * @param entryClass
	 *            The entry type (as a class object)
	 * @param etag
	 *            The caller's view of the etag value. The entry is returned if
	 *            the view represented by the argument does not match the view
	 *            in the cloud. A value of <code>null</code> will always return
	 *            the entry.
	 * @return the entry
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <E extends IEntry> E getEntry(URL entryUrl, Class<E> entryClass,
			String etag) throws IOException, ServiceException {
		// Same as the DateTime form but with a string etag. Both are declared in ICalendarService,
		// so an implementation must keep both overloads.
		return (E) m_calendarService.getEntry(entryUrl, entryClass, etag);
	}

	/**
	 * Update the specified entry, which is assumed to have already been
	 * modified. In particular, the {@link IEntry#getEtag()} method is assumed
	 * to contain the correct etag value for use with optimistic concurrency.
	 * 
	 * @param <E>
	 *            the entry type
	 * @param entryUrl
	 *            URL to which to send the updated entry
	 * @param entry
	 *            the updated entry
	 * 
	 * @throws ConcurrencyException
	 *             if the etag contained in the entry does not match the current
	 *             entry revision on the server.
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <E extends IEntry> E update(URL entryUrl, E entry)
			throws IOException, ServiceException {
		// Uses the etag carried by the entry itself; the three-argument update further down takes
		// it separately.
		return (E) m_calendarService.update(entryUrl, entry);
	}

	/**
	 * Inserts an entry into a specific feed.
	 * 
	 * @param <E>
	 *            the entry type
	 * @param entryUrl
	 *            URL to which to send the entry
	 * @param entry
	 *            new entry to insert
	 * @return inserted entry
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <E extends IEntry> E insert(URL entryUrl, E entry)
			throws IOException, ServiceException {
		// Declared in ICalendarService; it carries the same unchecked cast as getEntry.
		return (E) m_calendarService.insert(entryUrl, entry);
	}

	/**
	 * Returns a feed with the given <code>etag</code> value if the feed at the
	 * <code>feedUrl<code> does not have a matching etag.
	 * 
	 * @param <F>
	 *            the feed type
	 * @param feedUrl
	 *            The URL for the feed
	 * @param feedClass
	 *            The feed type (as a class object)
	 * @param etag
	 *            The caller's view of the etag value. The feed is returned if
	 *            the view represented by the argument does not match the view
	 *            in the cloud. A value of <code>null</code> will always return
	 *            the feed. Note that the etag field in the returned feed will
	 *            always be <code>null</code>.
	 * @return the feed
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <F extends IFeed> F getFeed(URL feedUrl, Class<F> feedClass,
			DateTime etag) throws IOException, ServiceException {
		// One of six getFeed overloads, all in ICalendarService: URL or Query, each with a
		// DateTime etag, a String etag or none.
		return (F) m_calendarService.getFeed(feedUrl, feedClass, etag);
	}

	/**
	 * Returns a feed with the given <code>etag</code> value if the feed at the
	 * <code>feedUrl<code> does not have a matching etag.
	 * 
	 * @param <F>
	 *            the feed type
	 * @param feedUrl
	 *            The URL for the feed
	 * @param feedClass
	 *            The feed type (as a class object)
	 * @param etag
	 *            The caller's view of the etag value. The feed is returned if
	 *            the view represented by the argument does not match the view
	 *            in the cloud. A value of <code>null</code> will always return
	 *            the feed. Note that only the entries matching the query will
	 *            influence the etag of the feed.
	 * @return the feed
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <F extends IFeed> F getFeed(URL feedUrl, Class<F> feedClass,
			String etag) throws IOException, ServiceException {
		return (F) m_calendarService.getFeed(feedUrl, feedClass, etag);
	}

	/**
	 * Returns a feed with the given <code>etag</code> value if the feed at the
	 * <code>query<code> does not have a matching etag.
	 * 
	 * @param <F>
	 *            the feed type
	 * @param query
	 *            The query for this feed
	 * @param feedClass
	 *            The feed type (as a class object)
	 * @param etag
	 *            The caller's view of the etag value. The feed is returned if
	 *            the view represented by the argument does not match the view
	 *            in the cloud. A value of <code>null</code> will always return
	 *            the feed. Note that only the entries matching the query will
	 *            influence the etag of the feed.
	 * @return the feed
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <F extends IFeed> F getFeed(Query query, Class<F> feedClass,
			DateTime etag) throws IOException, ServiceException {
		// Unchecked cast, as in getEntry.
		return (F) m_calendarService.getFeed(query, feedClass, etag);
	}

	/**
	 * Returns a feed with the given <code>etag</code> value if the feed at the
	 * <code>query<code> does not have a matching etag.
	 * 
	 * @param <F>
	 *            the feed type
	 * @param query
	 *            The query for this feed
	 * @param feedClass
	 *            The feed type (as a class object)
	 * @param etag
	 *            The caller's view of the etag value. The feed is returned if
	 *            the view represented by the argument does not match the view
	 *            in the cloud. A value of <code>null</code> will always return
	 *            the feed. Note that only the entries matching the query will
	 *            influence the etag of the feed.
	 * @return the feed
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <F extends IFeed> F getFeed(Query query, Class<F> feedClass,
			String etag) throws IOException, ServiceException {
		return (F) m_calendarService.getFeed(query, feedClass, etag);
	}

	/**
	 * Deletes the entry at the specified URL.
	 * 
	 * @param entryUrl
	 *            URL of entry to delete.
	 * 
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	public void delete(URL entryUrl) throws IOException, ServiceException {
		// Unconditional delete, declared in ICalendarService; the URI overloads further down are
		// not.
		m_calendarService.delete(entryUrl);
	}

	/**
	 * Deletes the entry at the specified URL using the etag header.
	 * 
	 * @param entryUrl
	 *            URL of entry to delete.
	 * @param etag
	 *            edit tag value
	 * 
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	public void delete(URL entryUrl, String etag) throws IOException,
			ServiceException {
		// Declared in ICalendarService under the parameter name editUrl.
		m_calendarService.delete(entryUrl, etag);
	}

	/**
	 * Processes a batch of entries. See
	 * {@link com.google.gdata.client.Service#batch(URL, IFeed)}
	 * 
	 * @param feedUrl
	 *            the URL to send the batch request to
	 * @param batchFeed
	 *            the batch feed that wraps all the requests in the batch
	 * @return the batch response
	 * @throws BatchInterruptedException
	 *             if HTTP transport error occurred or if the batch was
	 *             interrupted due to errors. Note that even if the exception is
	 *             thrown both the response object and the HTTP status might be
	 *             available.
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <F extends IFeed> F batch(URL feedUrl, F batchFeed)
			throws IOException, ServiceException, BatchInterruptedException {
		// Not declared in ICalendarService; it carries the same unchecked cast as the other
		// generic methods.
		return (F) m_calendarService.batch(feedUrl, batchFeed);
	}

	/**
	 * Returns the default in-memory AltRegistry.
	 */
	public static AltRegistry getDefaultAltRegistry() {
		// Static, like getVersion and makePostRequest. It returns the default registry, not the
		// one set with setAltRegistry.
		return CalendarService.getDefaultAltRegistry();
	}

	/**
	 * @return the protocolVersion
	 */
	public Version getProtocolVersion() {
		return m_calendarService.getProtocolVersion();
	}

	/**
	 * Sets the protocol version. By default, the protocol version is initialized
	 * to the version with which the library was compiled, but callers can use
	 * this method to obtain non-standard results (for example, setting version
	 * to 1.1 impacts what entries are returned by the server for recurring
	 * events).
	 * 
	 * @param protocolVersion
	 *            the protocolVersion to set
	 */
	public void setProtocolVersion(Version protocolVersion) {
		// Applies to every later request from the shared wrapped service, whether made through
		// this wrapper or not.
		m_calendarService.setProtocolVersion(protocolVersion);
	}

	/**
	 * Gets the extension profile for this service.
	 */
	public ExtensionProfile getExtensionProfile() {
		return m_calendarService.getExtensionProfile();
	}

	/**
	 * Sets the extension profile for this service.
	 */
	public void setExtensionProfile(ExtensionProfile extProfile) {
		m_calendarService.setExtensionProfile(extProfile);
	}

	/**
	 * @return the metadataRegistry for this service.
	 */
	public MetadataRegistry getMetadataRegistry() {
		return m_calendarService.getMetadataRegistry();
	}

	/**
	 * @return the schema for this service.
	 */
	public Schema getSchema() {
		return m_calendarService.getSchema();
	}

	/**
	 * Gets the request factory being used to issue requests. Default is
	 * <code>HttpGDataRequest.getFactory()</code>.
	 * 
	 * @return requestFactory the request factory to retrieve
	 */
	public Service.GDataRequestFactory getRequestFactory() {
		// getRequestFactory is declared in ICalendarService, but setRequestFactory is not.
		return m_calendarService.getRequestFactory();
	}

	/**
	 * Sets the factory to use for issuing requests.
	 * 
	 * @param requestFactory
	 *            the requestFactory to set
	 */
	public void setRequestFactory(Service.GDataRequestFactory requestFactory) {
		m_calendarService.setRequestFactory(requestFactory);
	}

	/**
	 * Turns on the use of SSL for all connections initiated by this service.
	 * Depending on the implementation of the underlying request factory, this
	 * may not affect requests created prior to calling this method.
	 */
	public void useSsl() {
		// No method here turns SSL back off.
		m_calendarService.useSsl();
	}

	/**
	 * Sets the value to be sent for the "Accept-Language" HTTP header. This
	 * specifies the human language in which messages from the server should be
	 * rendered if possible. By default, the language is inferred from the
	 * default locale of the Java runtime.
	 * 
	 * @param language
	 *            the language value
	 */
	public void setAcceptLanguage(String language) {
		m_calendarService.setAcceptLanguage(language);
	}

	/**
	 * Sets the timeouts on the specified GData request to the timeout values
	 * configured in this service.
	 * 
	 * @param request
	 *            Request for which to set timeouts
	 */
	public void setTimeouts(Service.GDataRequest request) {
		// Declared in ICalendarService. It applies the values from setConnectTimeout and
		// setReadTimeout to a request that already exists.
		m_calendarService.setTimeouts(request);
	}

	/**
	 * Gets the default value for the 'Content-Type' HTTP header to be sent when
	 * creating a request.
	 */
	public ContentType getContentType() {
		return m_calendarService.getContentType();
	}

	/**
	 * Sets the default value for the 'Content-Type' HTTP header that will be
	 * sent when creating a request. This may be overridden for a particular
	 * request.
	 */
	public void setContentType(ContentType contentType) {
		m_calendarService.setContentType(contentType);
	}

	/**
	 * Sets the timeout value used when connecting to the HTTP server. A
	 * non-positive value means no timeout should be used.
	 * 
	 * @param connectTimeout
	 *            timeout in milliseconds
	 */
	public void setConnectTimeout(int connectTimeout) {
		// Milliseconds with no range check here; zero or a negative value disables the timeout.
		m_calendarService.setConnectTimeout(connectTimeout);
	}

	/**
	 * Sets the timeout value used when reading data from the HTTP server. A
	 * non-positive value means no timeout should be used.
	 * 
	 * @param readTimeout
	 *            timeout in milliseconds
	 */
	public void setReadTimeout(int readTimeout) {
		m_calendarService.setReadTimeout(readTimeout);
	}

	/**
	 * Gets an alternative format registry for this service.
	 */
	public AltRegistry getAltRegistry() {
		return m_calendarService.getAltRegistry();
	}

	/**
	 * Sets an alternative format registry for this service.
	 */
	public void setAltRegistry(AltRegistry altRegistry) {
		m_calendarService.setAltRegistry(altRegistry);
	}

	/**
	 * Retrieves the service document for a given feed URL.
	 * 
	 * @param <S>
	 *            the service document class
	 * @param serviceDocUrl
	 *            The URL for the service document
	 * @param serviceDocClass
	 *            The service document class
	 * @return the service document
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <S extends IServiceDocument> S introspect(URL serviceDocUrl,
			Class<S> serviceDocClass) throws IOException, ServiceException {
		// Unchecked cast to S; a service document of another class fails only where the caller
		// uses it.
		return (S) m_calendarService.introspect(serviceDocUrl, serviceDocClass);
	}

	/**
	 * Returns the feed at the specified URL.
	 * 
	 * @param <F>
	 *            the feed type
	 * @param feedUrl
	 *            The URL for the feed
	 * @param feedClass
	 *            The feed type (as a class object)
	 * @return the feed
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <F extends IFeed> F getFeed(URL feedUrl, Class<F> feedClass)
			throws IOException, ServiceException {
		return (F) m_calendarService.getFeed(feedUrl, feedClass);
	}

	/**
	 * Returns a feed at the given query.
	 * 
	 * @param <F>
	 *            feed type
	 * @param query
	 *            feed query
	 * @param feedClass
	 * @return feed
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <F extends IFeed> F getFeed(Query query, Class<F> feedClass)
			throws IOException, ServiceException {
		return (F) m_calendarService.getFeed(query, feedClass);
	}

	/**
	 * Creates a request for a feed at the given URL.
	 * 
	 * @param url
	 * @return a feed request
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	public Service.GDataRequest createFeedRequest(URL url) throws IOException,
			ServiceException {
		// Declared in ICalendarService.
		return m_calendarService.createFeedRequest(url);
	}

	/**
	 * Queries a feed using the given query.
	 * 
	 * @param <F>
	 *            feed type
	 * @param query
	 *            query to make
	 * @param feedClass
	 *            expected feed class
	 * @return the feed
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <F extends IFeed> F query(Query query, Class<F> feedClass)
			throws IOException, ServiceException {
		// Only this two-argument query is declared in ICalendarService; the etag forms below need
		// the concrete type.
		return (F) m_calendarService.query(query, feedClass);
	}

	/**
	 * Queries a feed using the given query.
	 * 
	 * @param <F>
	 *            feed type
	 * @param query
	 *            query to make
	 * @param feedClass
	 *            expected feed class
	 * @return the feed
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <F extends IFeed> F query(Query query, Class<F> feedClass,
			DateTime etag) throws IOException, ServiceException {

		// The etag is passed through as given, null included.
		return (F) m_calendarService.query(query, feedClass, etag);
	}

	/**
	 * Queries a feed using the given query.
	 * 
	 * @param <F>
	 *            feed type
	 * @param query
	 *            query to make
	 * @param feedClass
	 *            expected feed class
	 * @return the feed
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <F extends IFeed> F query(Query query, Class<F> feedClass,
			String etag) throws IOException, ServiceException {
		return (F) m_calendarService.query(query, feedClass, etag);
	}

	/**
	 * Creates a request for a feed after the given query is executed.
	 * 
	 * @param query
	 * @return a feed request
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	public Service.GDataRequest createFeedRequest(Query query) throws IOException,
			ServiceException {
		return m_calendarService.createFeedRequest(query);
	}

	/**
	 * Returns the entry at the specified URL.
	 * 
	 * @param <E>
	 *            the entry type
	 * @param entryUrl
	 *            URL for entry.
	 * @param entryClass
	 *            the entry type class
	 * @return entry at the given url
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <E extends IEntry> E getEntry(URL entryUrl, Class<E> entryClass)
			throws IOException, ServiceException {
		return (E) m_calendarService.getEntry(entryUrl, entryClass);
	}

	/**
	 * Creates a request for an entry at the given URL.
	 * 
	 * @param entryUrl
	 * @return an entry request
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	public Service.GDataRequest createEntryRequest(URL entryUrl) throws IOException,
			ServiceException {
		return m_calendarService.createEntryRequest(entryUrl);
	}

	/**
	 * Creates a request for sending an entry to an insert URL.
	 * 
	 * @param insertUrl
	 * @return an insert request
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	public Service.GDataRequest createInsertRequest(URL insertUrl) throws IOException,
			ServiceException {
		return m_calendarService.createInsertRequest(insertUrl);
	}

	/**
	 * Creates a request for issuing a batch request to a feed URL.
	 * 
	 * @param feedUrl
	 * @return a feed request
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	public Service.GDataRequest createBatchRequest(URL feedUrl) throws IOException,
			ServiceException {
		return m_calendarService.createBatchRequest(feedUrl);
	}
	
	/**
	 * Update the specified entry, which is assumed to have already been
	 * modified. In particular, the {@link IEntry#getEtag()} method is assumed
	 * to contain the correct etag value for use with optimistic concurrency.
	 * 
	 * @param <E>
	 *            the entry type
	 * @param entryUrl
	 *            URL to which to send the updated entry
	 * @param entry
	 *            the updated entry
	 * 
	 * @throws ConcurrencyException
	 *             if the etag contained in the entry does not match the current
	 *             entry revision on the server.
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@SuppressWarnings("unchecked")
	public <E extends IEntry> E update(URL entryUrl, E entry, String etag)
			throws IOException, ServiceException {
		// Unlike the two-argument update, the etag is given separately instead of being read from
		// the entry.
		return (E) m_calendarService.update(entryUrl, entry, etag);
	}

	/**
	 * Creates a request for updating an entry at a given URL.
	 * 
	 * @param entryUrl
	 * @return an update request
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	public Service.GDataRequest createUpdateRequest(URL entryUrl) throws IOException,
			ServiceException {
		return m_calendarService.createUpdateRequest(entryUrl);
	}

	/**
	 * Deletes an entry identified by the given URI.
	 * 
	 * @param entryUri
	 *            entry to delete
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	public void delete(URI entryUri) throws IOException, ServiceException {
		// The URI overloads of delete are not in ICalendarService; only the URL ones are.
		m_calendarService.delete(entryUri);
	}

	/**
	 * Deletes an entry identified by the given URI using the etag header.
	 * 
	 * @param entryUri
	 *            entry to delete
	 * @param etag
	 *            edit tag value
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	public void delete(URI entryUri, String etag) throws IOException,
			ServiceException {
		m_calendarService.delete(entryUri, etag);
	}

	/**
	 * Creates a request for deletion of an entry at a given edit URI. The
	 * request will attempt to force deletion by setting the etag header to null.
	 * 
	 * @param editUri
	 * @return a delete request
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	public Service.GDataRequest createDeleteRequest(URL editUri) throws IOException,
			ServiceException {
		return m_calendarService.createDeleteRequest(editUri);
	}

	/**
	 * Returns the content for the feed represented by the given link.
	 * 
	 * @deprecated please use <code>GDataRequest</code> to send link requests
	 * @param link
	 *            a link containing the feed to get
	 * @return the content of the given link
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	@Deprecated
	public InputStream getStreamFromLink(ILink link) throws IOException,
			ServiceException {
		// Deprecated; createLinkQueryRequest below returns a request for the same link.
		return m_calendarService.getStreamFromLink(link);
	}

	/**
	 * Creates a query request for a given link.
	 * 
	 * @param link
	 *            a link containing the feed to get
	 * @return a query request for the given link
	 * @throws IOException
	 *             if an I/O error occurred while communicating with the GData
	 *             server
	 * @throws ServiceException
	 *             if the GData server returned an error.
	 */
	public Service.GDataRequest createLinkQueryRequest(ILink link) throws IOException,
			ServiceException {
		return m_calendarService.createLinkQueryRequest(link);
	}
}
