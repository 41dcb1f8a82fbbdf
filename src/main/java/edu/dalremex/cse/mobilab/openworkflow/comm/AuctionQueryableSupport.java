package edu.dalremex.cse.mobilab.openworkflow.comm;

/**
 * Each AuctionQueryable may be added at most once, and removed only after it was added.
 * Equivalence follows equals.
 */
public interface AuctionQueryableSupport {
	/**
	 * @return AuctionQueryable associated with this object.
	 */
	AuctionQueryable getAuctionQueryable();
	
	/**
	 * @param auctionQueryable must not be null.
	 * Requires that no equivalent auctionQueryable has been added before
	 */
	void addAuctionQueryable(AuctionQueryable auctionQueryable);
	
	/**
	 * @param auctionQueryable must not be null.
	 * Requires that an equivalent auctionQueryable has previously been added
	 */
	void removeAuctionQueryable(AuctionQueryable auctionQueryable);
}
