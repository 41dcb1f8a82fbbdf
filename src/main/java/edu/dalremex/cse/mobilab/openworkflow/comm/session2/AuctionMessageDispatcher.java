/*
 * Turns the auction updates that the session delivers into calls on an AuctionQueryable.Listener.
 * A bid update becomes handleBid with a new AuctionBidder that holds this dispatcher and the
 * update, so the listener's later confirm or reject goes back out through the queryable's session
 * wrapper. A bid-deadline update becomes updateBidDeadline with the update's host id and deadline.
 */
package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.comm.AuctionQueryable;

/**
 * The message dispatcher for specific listeners from the Auction Queryable. This
 * object converts messages into meaningful calls.
 * 
 */
class AuctionMessageDispatcher implements Session.MessageDispatcher
{
  /**
   * Constructor for message dispatcher.
   * 
   * @param auctionQueryable
   *          the queryable whose session wrapper carries the bid replies
   */
  AuctionMessageDispatcher(SessionExecutionDataQueryable auctionQueryable)
      throws ProtocolException
  {
    queryable = auctionQueryable;
  }

  /**
   * Both known branches cast the subscriber interface to AuctionQueryable.Listener, so a
   * subscriber of any other type fails with ClassCastException.
   */
  public void processGenericUpdate(GenericFilter subscriptionFilter,
      Object subscriberInterface, Object message) throws ProtocolException
  {
    if (message instanceof SocketCommProxy.HandleBidAuctionUpdate)
    {
      SocketCommProxy.HandleBidAuctionUpdate bidUpdate = (SocketCommProxy.HandleBidAuctionUpdate) message;

      AuctionQueryable.Listener listener = (AuctionQueryable.Listener) subscriberInterface;
      // Each bid gets its own bidder, which carries this update's bidder key, so its reply is
      // tagged for exactly that bid.
      AuctionQueryable.Bidder bidder = new AuctionBidder(this, bidUpdate);
      listener.handleBid(bidder, bidUpdate.m_taskBid);
    }
    else if (message instanceof SocketCommProxy.UpdateBidDeadlineAuctionUpdate)
    {
      SocketCommProxy.UpdateBidDeadlineAuctionUpdate bidDeadlineUpdate = 
          (SocketCommProxy.UpdateBidDeadlineAuctionUpdate) message;

      AuctionQueryable.Listener listener = (AuctionQueryable.Listener) subscriberInterface;
      listener.updateBidDeadline(bidDeadlineUpdate.m_hostId, bidDeadlineUpdate.m_deadline);
    }
    else
    {
      // Any other message is reported as a protocol error instead of being dropped.
      throw new ProtocolException("Unknown update for auction queryable: " + message);
    }
  }


  /**
   * AuctionBidder reads this to reach the session that carries bid replies.
   */
  final SessionExecutionDataQueryable queryable;
}
