/*
 * Combines the Disposable and AuctionQueryable contracts into one interface type without declaring
 * any members of its own.
 */
package edu.dalremex.cse.mobilab.openworkflow.auction;

import edu.dalremex.cse.mobilab.openworkflow.comm.AuctionQueryable;
import edu.dalremex.cse.mobilab.openworkflow.shell.Disposable;

public interface AuctionParticipationManager extends Disposable, AuctionQueryable
{

}
