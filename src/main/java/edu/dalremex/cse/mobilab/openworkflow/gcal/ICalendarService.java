/*
 * Covers the calendar operations the program uses: password login, fetching entries and feeds by
 * URL or query with an optional etag, inserting, updating and deleting entries, and request
 * handling. CalendarServiceImpl implements it by passing each call unchanged to a CalendarService.
 */
package edu.dalremex.cse.mobilab.openworkflow.gcal;

import com.google.gdata.client.Query;
import com.google.gdata.client.Service;
import com.google.gdata.data.DateTime;
import com.google.gdata.data.IEntry;
import com.google.gdata.data.IFeed;
import com.google.gdata.util.AuthenticationException;
import com.google.gdata.util.ServiceException;

import java.io.IOException;
import java.net.URL;

public interface ICalendarService {
	/**
	 * In CalendarServiceImpl this goes straight to CalendarService.setUserCredentials, and a
	 * failed login surfaces as AuthenticationException.
	 */
	void setUserCredentials(String username, 
    String password) throws AuthenticationException;
	
	<E extends IEntry> E getEntry(URL entryUrl, Class<E> entryClass, String etag)
	throws IOException, ServiceException;
	
	<E extends IEntry> E getEntry(URL entryUrl, Class<E> entryClass, DateTime etag)
	  throws IOException, ServiceException;
	
	<E extends IEntry> E update(URL entryUrl, E entry)
	throws IOException, ServiceException ;
	
	<E extends IEntry> E insert(URL entryUrl, E entry)
  	throws IOException, ServiceException;
  
  <F extends IFeed> F getFeed(URL feedUrl, Class<F> feedClass, DateTime etag)
  	throws IOException, ServiceException;
  
  <F extends IFeed> F getFeed(URL feedUrl, Class<F> feedClass, String etag)
  	throws IOException, ServiceException;
  
  <F extends IFeed> F getFeed(Query query, Class<F> feedClass, DateTime etag)
  	throws IOException, ServiceException;
  
  <F extends IFeed> F getFeed(Query query, Class<F> feedClass, String etag)
  	throws IOException, ServiceException;
  
  <F extends IFeed> F getFeed(URL feedUrl, Class<F> feedClass)
  	throws IOException, ServiceException;
  
  <F extends IFeed> F getFeed(Query query, Class<F> feedClass)
  	throws IOException, ServiceException;
  
  /**
   * Returns a request object rather than a feed.
   */
  Service.GDataRequest createFeedRequest(URL feedUrl) 	throws IOException, ServiceException;

  <F extends IFeed> F query(Query query, Class<F> feedClass)
  	throws IOException, ServiceException;
  
  void delete(URL entryUrl) throws IOException, ServiceException;
  
  /**
   * Unlike the one-argument form, this passes an etag along with the delete.
   */
  void delete(URL editUrl, String etag) throws IOException, ServiceException;
  
  Service.GDataRequestFactory getRequestFactory();
  
  /**
   * Applies the connect and read timeouts set on this service to a request built elsewhere, for
   * example by createFeedRequest.
   */
  void setTimeouts(Service.GDataRequest request);
	
}
