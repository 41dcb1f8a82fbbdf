package edu.dalremex.cse.mobilab.openworkflow.comm.session2;

import edu.dalremex.cse.mobilab.openworkflow.comm.AuctionQueryable;
import edu.dalremex.cse.mobilab.openworkflow.util.ReplyStatus;

/**
 * A proxy for an Auction bidder which can confirm or reject bids on the Auction
 * Queryable.
 * 
 */
class AuctionBidder implements AuctionQueryable.Bidder
{
  /**
   * Constructor for auction bidder.
   * 
   * @param auctionMessageDispatcher
   *          the Auction Message dispatcher for this bidder
   * @param bidAuctionUpdate
   *          the bid update for this bidder
   */
  AuctionBidder(AuctionMessageDispatcher auctionMessageDispatcher,
      SocketCommProxy.HandleBidAuctionUpdate bidAuctionUpdate)
  {
    dispatcher = auctionMessageDispatcher;
    bidUpdate = bidAuctionUpdate;
  }

  /**
   * @see AuctionQueryable.Bidder#confirmBid()
   */
  public void confirmBid()
  {
    tryMoveNextNotification(new SocketCommProxy.AuctionBidReply(bidUpdate.m_nBidderKey,
        ReplyStatus.SUCCEEDED));
  }

  /**
   * @see AuctionQueryable.Bidder#rejectBid()
   */
  public void rejectBid()
  {
    tryMoveNextNotification(new SocketCommProxy.AuctionBidReply(bidUpdate.m_nBidderKey,
        ReplyStatus.DENIED));
  }

  /** Sends the bid reply through the session. */
  private void tryMoveNextNotification(SocketCommProxy.AuctionBidReply nextNotification)
  {
    dispatcher.queryable.sessionWrapper.m_session.processGenericMessage(nextNotification);
  }

  final AuctionMessageDispatcher dispatcher;
  final SocketCommProxy.HandleBidAuctionUpdate bidUpdate;
}
