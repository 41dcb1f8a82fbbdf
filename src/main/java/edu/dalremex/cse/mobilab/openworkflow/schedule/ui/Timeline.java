/*
 * Draws the commitments of a TimelineModel as blocks on a vertical grid of equal-duration lines,
 * in a Swing panel. Model events reach the panel through a listener. Each event turns commitments
 * into line-aligned CommitmentDetail ranges, kept in m_commitmentDetails at the same indices as
 * the model. The affected details are then regrouped into lane-assigned OverlapRegions, which
 * LayoutCache holds in sorted order. paintComponent paints line backgrounds and margins, then
 * walks the cached regions that intersect the visible lines and draws each commitment's period
 * detail and content. The entry renderer must be set before a model is attached, and the
 * background renderer before painting, since both are read without null checks there.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule.ui;

import edu.dalremex.cse.mobilab.openworkflow.schedule.DurationImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.ScheduleManager;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimeImpl;
import edu.dalremex.cse.mobilab.openworkflow.schedule.TimePeriod;
import edu.dalremex.cse.mobilab.openworkflow.verify.Assert;
import edu.dalremex.cse.mobilab.openworkflow.verify.Require;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.CellRendererPane;
import javax.swing.JPanel;

public class Timeline extends JPanel {
	/**
	 * Lets tests call the private line calculations and read the layout cache as text.
	 */
	public class TestingAccessor {
		public long calcStartLine( TimePeriod timePeriod ) {
			return Timeline.this.calcStartLine( timePeriod );
		}

		public long calcEndLine( TimePeriod timePeriod ) {
			return Timeline.this.calcEndLine( timePeriod );
		}

		public long calcJustifiedStart( TimelineModelRenderer.Justification justification, long nStartLine , int nLines, int nMinimumLines ) {
			return Timeline.this.calcJustifiedStart( justification, nStartLine , nLines , nMinimumLines );
		}

		public String dumpLayoutCache() {
			StringBuilder stringBuilder = new StringBuilder();
			for ( OverlapRegion overlapRegion : m_layoutCache ) {
				stringBuilder.append( "[lanes:" ).append( overlapRegion.getLanes() ).append( " @" ).append( overlapRegion.getStartLine() ).append( "+" ).append( overlapRegion.getLines() ).append( " " );
				for ( CommitmentDetailLaneInfo commitmentDetailLaneInfo : overlapRegion ) {
					CommitmentDetail commitmentDetail = commitmentDetailLaneInfo.getCommitmentDetail();
					stringBuilder.append( "{" ).append( commitmentDetailLaneInfo.getLane() ).append( ": @" ).append( commitmentDetail.getStartLine() ).append( "+" ).append( commitmentDetail.getLines() ).append( " " )
							.append( commitmentDetail.getCommitment() ).append( "}" );
				}
				stringBuilder.append( "]" );
			}

			return stringBuilder.toString();
		}
	}

	public TestingAccessor getTestingAccessor() {
		return new TestingAccessor();
	}

	/**
	 * The line duration of 15*60*1000 is 15 minutes when time values are milliseconds, and each
	 * line is drawn 10 pixels high.
	 */
	public Timeline() {
		setOpaque( true );
		m_cellRendererPane = new CellRendererPane();
		add( m_cellRendererPane );
		setBorder( BorderFactory.createLoweredBevelBorder() );
		m_nGridOriginTime = 0;
		m_nWindowOriginTime = 0;
		m_nLineDuration = 15 * 60 * 1000;
		m_nCurrentTime = 0;
		m_nLineHeight = 10;
		m_nMarginWidth = 25;
		m_nPeriodDetailWidth = 8;
		m_nMinimumContentWidth = 100;
		m_nEntrySpacingWidth = 3;
		m_nOverflowMenuWidth = 30;
	}

	public TimelineModel getTimelineModel() {
		return m_timelineModel;
	}

	/**
	 * The old model's details are deleted while m_timelineModel still refers to it, because
	 * clearEntryLayoutCache reads its size. Only after that are the listener and the cache
	 * switched to the new model.
	 */
	public void setTimelineModel( TimelineModel timelineModel ) {
		if ( null != m_timelineModel ) {
			m_timelineModel.removeListener( m_timelineModelListener );
			clearEntryLayoutCache();
		}
		m_timelineModel = timelineModel;
		if ( null != m_timelineModel ) {
			m_timelineModel.addListener( m_timelineModelListener );
			buildNewEntryLayoutCache();
		}
	}

	public TimelineBackgroundRenderer getTimelineBackgroundRenderer() {
		return m_timelineBackgroundRenderer;
	}

	public void setTimelineBackgroundRenderer( TimelineBackgroundRenderer timelineBackgroundRenderer ) {
		m_timelineBackgroundRenderer = timelineBackgroundRenderer;
		repaint();
	}

	public TimelineModelRenderer getTimelineModelEntryRenderer() {
		return m_timelineModelRenderer;
	}

	/**
	 * Minimum lines and justification come from this renderer, so every detail is recomputed.
	 */
	public void setTimelineModelEntryRenderer( TimelineModelRenderer timelineModelRenderer ) {
		m_timelineModelRenderer = timelineModelRenderer;
		rebuildEntryLayoutCache();
	}

	public long getGridOriginTime() {
		return m_nGridOriginTime;
	}

	public void setGridOriginTime( long nGridOriginTime ) {
		m_nGridOriginTime = nGridOriginTime;
		rebuildEntryLayoutCache();
	}

	public long getWindowOriginTime() {
		return m_nWindowOriginTime;
	}

	/**
	 * Lines are counted from the grid origin, not the window origin, so scrolling only repaints.
	 */
	public void setWindowOriginTime( long nWindowOriginTime ) {
		m_nWindowOriginTime = nWindowOriginTime;
		repaint();
	}

	public long getLineDuration() {
		return m_nLineDuration;
	}

	/**
	 * Line numbers are derived from the grid origin and the line duration, so changing either
	 * rebuilds all details and regions.
	 */
	public void setLineDuration( long nLineDuration ) {
		m_nLineDuration = nLineDuration;
		rebuildEntryLayoutCache();
	}

	public long getCurrentTime() {
		return m_nCurrentTime;
	}

	public void setCurrentTime( long nCurrentTime ) {
		m_nCurrentTime = nCurrentTime;
		repaint();
	}

	public int getLineHeight() {
		return m_nLineHeight;
	}

	public void setLineHeight( int nLineHeight ) {
		m_nLineHeight = nLineHeight;
		rebuildEntryLayoutCache();
	}

	public int getMarginWidth() {
		return m_nMarginWidth;
	}

	public void setMarginWidth( int nMarginWidth ) {
		m_nMarginWidth = nMarginWidth;
		repaint();
	}

	public int getPeriodDetailWidth() {
		return m_nPeriodDetailWidth;
	}

	public void setPeriodDetailWidth( int nPeriodDetailWidth ) {
		m_nPeriodDetailWidth = nPeriodDetailWidth;
		repaint();
	}

	public int getMinimumContentWidth() {
		return m_nMinimumContentWidth;
	}

	public void setMinimumContentWidth( int nMinimumContentWidth ) {
		m_nMinimumContentWidth = nMinimumContentWidth;
		repaint();
	}

	public int getEntryPaddingWidth() {
		return m_nEntrySpacingWidth;
	}

	public void setEntrySpacingWidth( int nEntryPaddingWidth ) {
		m_nEntrySpacingWidth = nEntryPaddingWidth;
		repaint();
	}

	public int getOverflowMenuWidth() {
		return m_nOverflowMenuWidth;
	}

	public void setOverflowMenuWidth( int nOverflowMenuWidth ) {
		m_nOverflowMenuWidth = nOverflowMenuWidth;
		repaint();
	}

	/**
	 * Converts interior pixel height to time. For example, 400 px at 10 px per 900000 gives 40
	 * lines, or 36000000.
	 */
	public long getVisibleTimeExtent() {
		Rectangle bounds = getInteriorBounds();
		return bounds.height * m_nLineDuration / m_nLineHeight;
	}

	@Override
	public void paintComponent( Graphics g ) {
		Require.neqNull( m_timelineBackgroundRenderer, "m_timelineBackgroundRenderer" );

		// Painting works on a copy so that colour changes do not leak to the caller's Graphics;
		// the copy is disposed at the end.
		g = g.create();

		Rectangle bounds = getInteriorBounds();
		// Gives the window origin's offset inside its grid line, normalised to [0, duration)
		// because Java's % keeps the dividend's sign. With grid 0, window -300000 and duration
		// 900000: -300000 becomes 600000, the paint origin is -900000, and the first line starts
		// 600000*10/900000 = 6 px above the interior.
		long nWindowOriginOffsetTime = ( m_nWindowOriginTime - m_nGridOriginTime ) % m_nLineDuration;
		if ( nWindowOriginOffsetTime < 0 ) {
			nWindowOriginOffsetTime += m_nLineDuration;
		}
		long nPaintOriginTime = m_nWindowOriginTime - nWindowOriginOffsetTime;
		int nPaintOriginY = bounds.y - (int) ( nWindowOriginOffsetTime * m_nLineHeight / m_nLineDuration );

		int nX, nY;
		int nWidth, nHeight;

		nWidth = bounds.width;
		nHeight = m_nLineHeight;
		nX = bounds.x;
		nY = nPaintOriginY;
		long nLineTime = nPaintOriginTime;

		// Draw backgrounds
		while ( nY < bounds.y + bounds.height ) {
			Component lineBackgroundRendererComponent = m_timelineBackgroundRenderer.getLineBackgroundRendererComponent( this, nLineTime );
			m_cellRendererPane.paintComponent( g, lineBackgroundRendererComponent, this, nX, nY, nWidth, nHeight, true );

			nY += m_nLineHeight;
			nLineTime += m_nLineDuration;
		}

		nWidth = Math.min( bounds.width, m_nMarginWidth );
		nY = nPaintOriginY;
		nLineTime = nPaintOriginTime;

		// Draw margins
		while ( nY < bounds.y + bounds.height ) {
			Component marginRendererComponent = m_timelineBackgroundRenderer.getLineMarginRendererComponent( this, nLineTime );
			// A renderer may return no margin component for a line.
			if ( null != marginRendererComponent ) {
				m_cellRendererPane.paintComponent( g, marginRendererComponent, this, nX, nY, nWidth, nHeight, true );
			}

			nY += m_nLineHeight;
			nLineTime += m_nLineDuration;
		}

		// For example, an interior width of 600 with margin 25 gives 575; a minimum lane of
		// 8+100+3 = 111 fits 5 lanes, or (575-33)/111 = 4 lanes when room for the overflow menu is
		// kept.
		int nMinimumLaneWidth = m_nPeriodDetailWidth + m_nMinimumContentWidth + m_nEntrySpacingWidth;
		int nNonmarginWidth = bounds.width - m_nMarginWidth;
		int nMaxLanesNoOverflowMenu = nNonmarginWidth / nMinimumLaneWidth;
		int nMaxLanesWithOverflowMenu = ( nNonmarginWidth - ( m_nOverflowMenuWidth + m_nEntrySpacingWidth ) ) / nMinimumLaneWidth;

		// The visible time span is turned into the same floor/ceiling line range used for details,
		// so nStartLine is the line drawn at nPaintOriginY.
		TimePeriod timePeriod = new TimeImpl( m_nWindowOriginTime ).periodOfDuration( new DurationImpl( bounds.height * m_nLineDuration / m_nLineHeight ) );
		long nStartLine = calcStartLine( timePeriod );
		long nEndLine = calcEndLine( timePeriod );
		LineRangeImpl lineRange = new LineRangeImpl( nStartLine, (int) ( nEndLine - nStartLine ) );

		List<CommitmentDetailLaneInfo> overflowCommitmentDetailLaneInfos = new LinkedList<>();

		// Paint period details and content
		for ( Iterator<OverlapRegion> overlapRegionIterator = m_layoutCache.lineRangeIntersectionIterator( lineRange ); overlapRegionIterator.hasNext(); ) {
			OverlapRegion overlapRegion = overlapRegionIterator.next();

			int nUsingLanes = overlapRegion.getLanes();
			int nTotalLaneWidth = nNonmarginWidth;
			// When a region needs more lanes than fit, the overflow menu's width is reserved and
			// lanes from nMaxLanesWithOverflowMenu upward are set aside.
			boolean bOverflow = nUsingLanes > nMaxLanesNoOverflowMenu;
			if ( bOverflow ) {
				nUsingLanes = nMaxLanesWithOverflowMenu;
				nTotalLaneWidth -= m_nOverflowMenuWidth + m_nEntrySpacingWidth;
			}

			// Avoids dividing by zero when no lane fits.
			int nLaneWidth = ( 0 == nUsingLanes ) ? 0 : ( nTotalLaneWidth / nUsingLanes );
			int nContentWidth = nLaneWidth - m_nPeriodDetailWidth - m_nEntrySpacingWidth;

			overflowCommitmentDetailLaneInfos.clear();

			for ( CommitmentDetailLaneInfo commitmentDetailLaneInfo : overlapRegion ) {
				CommitmentDetail commitmentDetail = commitmentDetailLaneInfo.getCommitmentDetail();

				// A region can reach into view while some of its details lie wholly outside it;
				// those details are skipped.
				if ( 0 != LineRange.COMPARATOR.compare( lineRange, commitmentDetail ) ) {
					continue;
				}

				int nLane = commitmentDetailLaneInfo.getLane();
				// Lanes are numbered from 0, so any lane at or above the usable count is collected
				// instead of drawn.
				if ( nLane >= nUsingLanes ) {
					overflowCommitmentDetailLaneInfos.add( commitmentDetailLaneInfo );
					continue;
				}

				ScheduleManager.Commitment commitment = commitmentDetail.getCommitment();

				TimelineModelRenderer.PeriodDetailColors periodDetailColors = m_timelineModelRenderer.getCommitmentPeriodDetailColors( this, commitment );

				// The block's x comes from its lane. Its y comes from the detail's line offset
				// from the first visible line, and its height is the detail's line count times the
				// line height.
				nX = bounds.x + m_nMarginWidth + nLane * nLaneWidth;
				nWidth = m_nPeriodDetailWidth;
				nY = nPaintOriginY + (int) ( commitmentDetail.getStartLine() - nStartLine ) * m_nLineHeight;
				nHeight = commitmentDetail.getLines() * m_nLineHeight;

				// Draw period detail

				int nStartY = (int) ( ( commitment.getTimePeriod().getStartTime().getValue() - nPaintOriginTime ) * m_nLineHeight / m_nLineDuration ) + nPaintOriginY;
				int nEndY = (int) ( ( commitment.getTimePeriod().getEndTime().getValue() - 1 - nPaintOriginTime ) * m_nLineHeight / m_nLineDuration ) + nPaintOriginY;
				int[] xs = { nX, nX + nWidth, nX + nWidth, nX };
				int[] ys = { nStartY, nY, nY + nHeight - 1, nEndY };
				g.setColor( periodDetailColors.getFillColor() );
				g.fillPolygon( xs, ys, 4 );
				// The slanted top edge takes the highlight colour; the bottom and right edges take
				// the shadow colour.
				g.setColor( periodDetailColors.getHighlightColor() );
				g.drawLine( nX, nStartY, nX + nWidth - 1, nY );
				g.setColor( periodDetailColors.getShadowColor() );
				g.drawLine( nX, nEndY, nX + nWidth - 1, nY + nHeight - 1 );
				g.drawLine( nX + nWidth - 1, nY + 1, nX + nWidth - 1, nY + nHeight - 1 );

				// Draw content

				Component contentRendererComponent = m_timelineModelRenderer.getCommitmentRendererComponent( this, commitment );
				// Content sits right of the period detail; nContentWidth already subtracts the
				// detail and spacing widths from the lane.
				nX += m_nPeriodDetailWidth;
				nWidth = nContentWidth;
				m_cellRendererPane.paintComponent( g, contentRendererComponent, this, nX, nY, nWidth, nHeight, true );
			}
		}
		g.dispose();
	}

	/**
	 * Component size less the border insets, with the origin moved to the top-left inset.
	 */
	private Rectangle getInteriorBounds() {
		Rectangle bounds = new Rectangle( getWidth(), getHeight() );
		Insets insets = getInsets();
		bounds.x += insets.left;
		bounds.width -= insets.left + insets.right;
		bounds.y += insets.top;
		bounds.height -= insets.top + insets.bottom;
		return bounds;
	}

	private void rebuildEntryLayoutCache() {
		clearEntryLayoutCache();
		buildNewEntryLayoutCache();
	}

	/**
	 * Deleting every model index removes all details, and the regions holding them, from the
	 * cache.
	 */
	private void clearEntryLayoutCache() {
		if ( null != m_timelineModel && m_timelineModel.getSize() > 0 ) {
			intervalDeleted( 0, m_timelineModel.getSize() - 1 );
		}
		repaint();
	}

	private void buildNewEntryLayoutCache() {
		if ( null != m_timelineModel && m_timelineModel.getSize() > 0 ) {
			intervalAdded( 0, m_timelineModel.getSize() - 1 );
		}
		repaint();
	}

	/**
	 * If a changed commitment still covers the same lines, only the commitment inside the existing
	 * detail is swapped, and its region stays valid. Otherwise the regions touching the old or new
	 * range are removed. Their other details are collected and regrouped together with the new
	 * detail.
	 */
	private void contentsChanged( int nFirstChangedIndex, int nLastChangedIndex ) {
		Set<CommitmentDetail> nearbyCommitmentDetails = new HashSet<>();

		for ( int nIndex = nFirstChangedIndex; nIndex <= nLastChangedIndex; ++nIndex ) {
			CommitmentDetail newCommitmentDetail = makeCommitmentDetailFromModel( nIndex );
			CommitmentDetail oldCommitmentDetail = m_commitmentDetails.get( nIndex );

			if ( newCommitmentDetail.getStartLine() == oldCommitmentDetail.getStartLine() && newCommitmentDetail.getLines() == oldCommitmentDetail.getLines() ) {
				oldCommitmentDetail.setCommitment( newCommitmentDetail.getCommitment() );
			} else {
				m_commitmentDetails.set( nIndex, newCommitmentDetail );
				removeNearbyCommitmentDetails( nearbyCommitmentDetails, oldCommitmentDetail );
				// The old detail comes back through its own region, so it is dropped here
				// explicitly.
				nearbyCommitmentDetails.remove( oldCommitmentDetail );
				removeNearbyCommitmentDetails( nearbyCommitmentDetails, newCommitmentDetail );
				// The new detail is in no region yet, so it is added by hand.
				nearbyCommitmentDetails.add( newCommitmentDetail );
			}
		}

		if ( !nearbyCommitmentDetails.isEmpty() ) {
			List<OverlapRegion> overlapRegions = buildOverlapRegions( new ArrayList<>( nearbyCommitmentDetails ) );
			m_layoutCache.addAll( overlapRegions );
		}
		repaint();
	}

	/**
	 * Details are inserted at the model's indices, which keeps m_commitmentDetails parallel to the
	 * model. Each new detail pulls its overlapping regions out of the cache, so existing
	 * neighbours are regrouped with it; each region is removed only once, so the list holds no
	 * duplicates.
	 */
	private void intervalAdded( int nFirstAddedIndex, int nLastAddedIndex ) {
		List<CommitmentDetail> nearbyCommitmentDetails = new ArrayList<>();

		for ( int nIndex = nFirstAddedIndex; nIndex <= nLastAddedIndex; ++nIndex ) {
			CommitmentDetail commitmentDetail = makeCommitmentDetailFromModel( nIndex );
			m_commitmentDetails.add( nIndex, commitmentDetail );
			removeNearbyCommitmentDetails( nearbyCommitmentDetails, commitmentDetail );
			nearbyCommitmentDetails.add( commitmentDetail );
		}

		List<OverlapRegion> overlapRegions = buildOverlapRegions( nearbyCommitmentDetails );
		m_layoutCache.addAll( overlapRegions );

		repaint();
	}

	/**
	 * Removal runs from the highest index down, so indices not yet removed do not shift.
	 */
	private void intervalDeleted( int nFirstDeletedIndex, int nLastDeletedIndex ) {
		Set<CommitmentDetail> nearbyCommitmentDetails = new HashSet<>();

		for ( int nIndex = nLastDeletedIndex; nIndex >= nFirstDeletedIndex; --nIndex ) {
			CommitmentDetail commitmentDetail = m_commitmentDetails.remove( nIndex );
			removeNearbyCommitmentDetails( nearbyCommitmentDetails, commitmentDetail );
			// The deleted detail came back through its own region and must not be regrouped.
			nearbyCommitmentDetails.remove( commitmentDetail );
		}

		// The set is empty when no neighbours remain, and buildOverlapRegions rejects empty input.
		if ( !nearbyCommitmentDetails.isEmpty() ) {
			List<OverlapRegion> overlapRegions = buildOverlapRegions( new ArrayList<>( nearbyCommitmentDetails ) );
			m_layoutCache.addAll( overlapRegions );
		}

		repaint();
	}

	/**
	 * The commitment's span is rounded outward to whole lines and widened to the renderer's
	 * minimum by justification. For example, 10:05–10:20 with 15-minute lines covers the 10:00 and
	 * 10:15 lines (2 lines); with a minimum of 4 and CENTER it starts one line earlier and spans
	 * 4.
	 */
	private CommitmentDetail makeCommitmentDetailFromModel( int nIndex ) {
		ScheduleManager.Commitment commitment = m_timelineModel.getCommitmentAt( nIndex );

		int nMinimumLines = m_timelineModelRenderer.getMinimumLines( this, commitment );
		// A positive minimum keeps every detail at least one line tall, even for a zero-length
		// period.
		Require.gtZero( nMinimumLines, "nMinimumLines" );

		TimelineModelRenderer.Justification justification = m_timelineModelRenderer.getJustification( this, commitment );
		TimePeriod timePeriod = commitment.getTimePeriod();
		long nStartLine = calcStartLine( timePeriod );
		long nEndLine = calcEndLine( timePeriod );
		int nLines = (int) ( nEndLine - nStartLine );

		if ( nMinimumLines > nLines ) {
			nStartLine = calcJustifiedStart( justification, nStartLine, nLines, nMinimumLines );
			nLines = nMinimumLines;
		}

		return new CommitmentDetail( commitment, nStartLine, nLines );
	}

	/**
	 * Floor division relative to the grid origin, correct for times before the origin. With
	 * duration 900000 and offset -1: the remainder -1 becomes 899999, the offset becomes -900000,
	 * and the result is line -1, where plain division would give 0.
	 */
	private long calcStartLine( TimePeriod timePeriod ) {
		long nAdjustedStartTime = timePeriod.getStartTime().getValue() - m_nGridOriginTime;
		long nFractionalPart = nAdjustedStartTime % m_nLineDuration;
		if ( nFractionalPart < 0 ) {
			nFractionalPart += m_nLineDuration;
		}
		nAdjustedStartTime -= nFractionalPart;
		return nAdjustedStartTime / m_nLineDuration;
	}

	private long calcEndLine( TimePeriod timePeriod ) {
		long nAdjustedEndTime = timePeriod.getEndTime().getValue() - m_nGridOriginTime;
		long nFractionalPart = nAdjustedEndTime % m_nLineDuration;
		if ( nFractionalPart < 0 ) {
			nFractionalPart += m_nLineDuration;
		}
		if ( nFractionalPart > 0 ) {
			nAdjustedEndTime += ( m_nLineDuration - nFractionalPart );
		}
		return nAdjustedEndTime / m_nLineDuration;
	}

	/**
	 * Only called when the minimum exceeds the natural line count. TOP keeps the start, and BOTTOM
	 * keeps the end line. CENTER moves up by half the extra lines, rounded down: with 3 extra
	 * lines the start moves up 1 and 2 lines are added below.
	 */
	private long calcJustifiedStart( TimelineModelRenderer.Justification justification, long nStartLine , int nLines, int nMinimumLines ) {
		Require.neqNull( justification, "justification" );
		Require.gt( nMinimumLines, "nMinimumLines", nLines, "nLines" );

		if ( TimelineModelRenderer.Justification.TOP == justification ) {
			return nStartLine;
		} else if ( TimelineModelRenderer.Justification.BOTTOM == justification ) {
			return nStartLine + nLines - nMinimumLines;
		} else {
			Assert.eq( justification, "justification", TimelineModelRenderer.Justification.CENTER );
			return nStartLine - ( nMinimumLines - nLines ) / 2;
		}
	}

	/**
	 * Removes from the cache every region intersecting the detail's range and gathers all of those
	 * regions' details, so the caller can regroup them.
	 */
	private void removeNearbyCommitmentDetails( Collection<CommitmentDetail> nearbyCommitmentDetails, CommitmentDetail commitmentDetail ) {
		for ( Iterator<OverlapRegion> overlapRegionIterator = m_layoutCache.lineRangeIntersectionIterator( commitmentDetail ); overlapRegionIterator.hasNext(); ) {
			OverlapRegion overlapRegion = overlapRegionIterator.next();
			overlapRegionIterator.remove();
			for ( CommitmentDetailLaneInfo commitmentDetailLaneInfo : overlapRegion ) {
				nearbyCommitmentDetails.add( commitmentDetailLaneInfo.getCommitmentDetail() );
			}
		}
	}

	/**
	 * A half-open line range [start, start + lines).
	 */
	private interface LineRange {
		long getStartLine();

		int getLines();

		/**
		 * Returns -1 when the left range ends at or before the right one starts, 1 in the opposite
		 * case, and 0 when they overlap; [2,5) against [5,7) gives -1. Used as an intersection
		 * test, it is not a total order.
		 */
		Comparator<LineRange> COMPARATOR = new Comparator<LineRange>() {
			@Override
			public int compare( LineRange leftLineRange, LineRange rightLineRange ) {
				if ( leftLineRange.getStartLine() + leftLineRange.getLines() <= rightLineRange.getStartLine() ) {
					return -1;
				} else if ( rightLineRange.getStartLine() + rightLineRange.getLines() <= leftLineRange.getStartLine() ) {
					return 1;
				} else {
					return 0;
				}
			}
		};
	}

	private static class LineRangeImpl implements LineRange {
		private final long m_nStartLine;
		private final int m_nLines;

		public LineRangeImpl( long nStartLine, int nLines ) {
			m_nStartLine = nStartLine;
			m_nLines = nLines;
		}

		@Override
		public long getStartLine() {
			return m_nStartLine;
		}

		@Override
		public int getLines() {
			return m_nLines;
		}
	}

	private static class CommitmentDetail extends LineRangeImpl {
		public CommitmentDetail( ScheduleManager.Commitment commitment, long nStartLine, int nLines ) {
			super( nStartLine, nLines );
			m_commitment = commitment;
		}

		public ScheduleManager.Commitment getCommitment() {
			return m_commitment;
		}

		public void setCommitment( ScheduleManager.Commitment commitment ) {
			m_commitment = commitment;
		}

		private ScheduleManager.Commitment m_commitment;
	}

	private List<OverlapRegion> buildOverlapRegions( List<CommitmentDetail> commitmentDetails ) {
		Require.neqNull( commitmentDetails, "commitmentDetails" );
		Require.eqFalse( commitmentDetails.isEmpty(), "commitmentDetails.isEmpty()" );

		Collections.sort( commitmentDetails, new Comparator<CommitmentDetail>() {
			@Override
			public int compare( CommitmentDetail leftCommitmentDetail, CommitmentDetail rightCommitmentDetail ) {
				if ( leftCommitmentDetail.getStartLine() < rightCommitmentDetail.getStartLine() ) {
					return -1;
				} else if ( leftCommitmentDetail.getStartLine() > rightCommitmentDetail.getStartLine() ) {
					return 1;
				} else if ( leftCommitmentDetail.getLines() < rightCommitmentDetail.getLines() ) {
					return -1;
				} else if ( leftCommitmentDetail.getLines() > rightCommitmentDetail.getLines() ) {
					return 1;
				} else {
					return 0;
				}
			}
		} );

		List<OverlapRegion> overlapRegions = new LinkedList<>();
		List<CommitmentDetailLaneInfo> commitmentDetailLaneInfos = new LinkedList<>();
		List<LaneInfo> laneInfos = new ArrayList<>();

		long nStartLine = commitmentDetails.get( 0 ).getStartLine();
		long nMaxEndLine = nStartLine + commitmentDetails.get( 0 ).getLines();

		for ( CommitmentDetail commitmentDetail : commitmentDetails ) {
			if ( nMaxEndLine <= commitmentDetail.getStartLine() ) {
				overlapRegions.add( new OverlapRegion( laneInfos.size(), nStartLine, (int) ( nMaxEndLine - nStartLine ), commitmentDetailLaneInfos ) );
				commitmentDetailLaneInfos = new LinkedList<>();
				laneInfos.clear();
				nStartLine = commitmentDetail.getStartLine();
				nMaxEndLine = nStartLine + commitmentDetail.getLines();
			}

			int nIndex = 0;
			LaneInfo laneInfo;
			while ( true ) {
				if ( laneInfos.size() == nIndex ) {
					// A lane's start line records the first line at which the lane is free again.
					laneInfo = new LaneInfo( laneInfos.size(), commitmentDetail.getStartLine() );
					laneInfos.add( laneInfo );
					break;
				} else if ( laneInfos.get( nIndex ).getStartLine() <= commitmentDetail.getStartLine() ) {
					laneInfo = laneInfos.get( nIndex );
					break;
				} else {
					++nIndex;
				}
			}

			commitmentDetailLaneInfos.add( new CommitmentDetailLaneInfo( commitmentDetail, laneInfo.getLane() ) );

			long nEndLine = commitmentDetail.getStartLine() + commitmentDetail.getLines();
			laneInfo.setStartLine( nEndLine );
			if ( nMaxEndLine < nEndLine ) {
				nMaxEndLine = nEndLine;
			}
		}

		// Adds the last region, which the loop never closes.
		overlapRegions.add( new OverlapRegion( laneInfos.size(), nStartLine, (int) ( nMaxEndLine - nStartLine ), commitmentDetailLaneInfos ) );

		return overlapRegions;
	}

	/**
	 * Holds a lane index and the first line at which that lane is free, during one region's sweep.
	 */
	private static class LaneInfo {
		public LaneInfo( int nLane, long nStartLine ) {
			m_nLane = nLane;
			m_nStartLine = nStartLine;
		}

		public int getLane() {
			return m_nLane;
		}

		public long getStartLine() {
			return m_nStartLine;
		}

		public void setStartLine( long nStartTime ) {
			m_nStartLine = nStartTime;
		}

		private final int m_nLane;
		private long m_nStartLine;
	}

	/**
	 * A run of details linked by overlap. Its range spans from the first start to the furthest
	 * end, and its lane count is the number of lanes it needed.
	 */
	private static class OverlapRegion implements LineRange, Iterable<CommitmentDetailLaneInfo> {
		@Override
		public long getStartLine() {
			return m_nStartLine;
		}

		@Override
		public int getLines() {
			return m_nLines;
		}

		public int getLanes() {
			return m_nLanes;
		}

		@Override
		public Iterator<CommitmentDetailLaneInfo> iterator() {
			return m_commitmentDetailLaneInfos.iterator();
		}

		private OverlapRegion( int nLanes, long nStartLine, int nLines, List<CommitmentDetailLaneInfo> commitmentDetailLaneInfos ) {
			m_nLanes = nLanes;
			m_nStartLine = nStartLine;
			m_nLines = nLines;
			m_commitmentDetailLaneInfos = commitmentDetailLaneInfos;
		}

		private final List<CommitmentDetailLaneInfo> m_commitmentDetailLaneInfos;
		private final int m_nLanes;
		private final long m_nStartLine;
		private final int m_nLines;
	}

	/**
	 * Pairs a detail with the lane assigned to it within its region.
	 */
	private static class CommitmentDetailLaneInfo {
		public CommitmentDetailLaneInfo( CommitmentDetail commitmentDetail, int nLane ) {
			Require.neqNull( commitmentDetail, "commitmentDetail" );
			m_commitmentDetail = commitmentDetail;
			m_nLane = nLane;
		}

		public CommitmentDetail getCommitmentDetail() {
			return m_commitmentDetail;
		}

		public int getLane() {
			return m_nLane;
		}

		private final CommitmentDetail m_commitmentDetail;
		private final int m_nLane;
	}

	/**
	 * Holds regions in a linked list, sorted and mutually non-overlapping, as addAll enforces.
	 */
	private static class LayoutCache implements Iterable<OverlapRegion> {
		/**
		 * Skips regions before the range and yields those that intersect it. It stops at the first
		 * region wholly after the range, which the sort order allows. hasNext advances the
		 * underlying iterator, so remove is refused once hasNext runs after next;
		 * removeNearbyCommitmentDetails therefore removes right after each next.
		 */
		public Iterator<OverlapRegion> lineRangeIntersectionIterator( final LineRange lineRange ) {

			return new Iterator<OverlapRegion>() {
				@Override
				public boolean hasNext() {
					while ( null == m_nextOverlapRegion ) {
						if ( m_bPastValidItems || !m_iterator.hasNext() ) {
							return false;
						}

						OverlapRegion overlapRegion = m_iterator.next();
						m_bCanRemove = false;
						int nRelation = LineRange.COMPARATOR.compare( lineRange, overlapRegion );
						if ( 0 == nRelation ) {
							m_nextOverlapRegion = overlapRegion;
						} else if ( nRelation < 0 ) {
							m_bPastValidItems = true;
						}
					}
					return true;
				}

				@Override
				public OverlapRegion next() {
					if ( !hasNext() ) {
						throw new NoSuchElementException();
					}
					OverlapRegion nextOverlapRegion = m_nextOverlapRegion;
					m_nextOverlapRegion = null;
					m_bCanRemove = true;
					return nextOverlapRegion;
				}

				@Override
				public void remove() {
					if ( !m_bCanRemove ) {
						throw new IllegalStateException();
					}
					m_bCanRemove = false;
					m_iterator.remove();
				}

				private final Iterator<OverlapRegion> m_iterator = m_overlapRegions.iterator();
				private OverlapRegion m_nextOverlapRegion;
				private boolean m_bPastValidItems;
				private boolean m_bCanRemove;
			};
		}

		@Override
		public Iterator<OverlapRegion> iterator() {
			return m_overlapRegions.iterator();
		}

		/**
		 * The new regions must be ascending and non-overlapping, both among themselves and with
		 * existing regions. Because they ascend, one ListIterator merges them in a single forward
		 * pass, inserting each before the first existing region it precedes.
		 */
		public void addAll( List<OverlapRegion> newOverlapRegions ) {
			Require.neqNull( newOverlapRegions, "newOverlapRegions" );

			ListIterator<OverlapRegion> listIterator = m_overlapRegions.listIterator();
			OverlapRegion lastOverlapRegion = null;

			for ( OverlapRegion newOverlapRegion : newOverlapRegions ) {
				if ( null != lastOverlapRegion ) {
					Require.ltZero( LineRange.COMPARATOR.compare( lastOverlapRegion, newOverlapRegion ), "LineRange.COMPARATOR.compare(lastOverlapRegion, newOverlapRegion)" );
				}

				while ( true ) {
					if ( listIterator.hasNext() ) {
						int nRelation = LineRange.COMPARATOR.compare( newOverlapRegion, listIterator.next() );
						Require.neqZero( nRelation, "nRelation" );
						if ( nRelation < 0 ) {
							// Steps back over the region just read, so the insertion lands before
							// it.
							listIterator.previous();
							listIterator.add( newOverlapRegion );
							break;
						}
					} else {
						listIterator.add( newOverlapRegion );
						break;
					}
				}
			}
		}

		private final List<OverlapRegion> m_overlapRegions = new LinkedList<>();
	}

	private final CellRendererPane m_cellRendererPane;

	private TimelineModel m_timelineModel;
	private TimelineBackgroundRenderer m_timelineBackgroundRenderer;
	private TimelineModelRenderer m_timelineModelRenderer;
	private long m_nGridOriginTime, m_nWindowOriginTime;
	private long m_nLineDuration;
	private long m_nCurrentTime;
	private int m_nLineHeight;
	private int m_nMarginWidth;
	private int m_nPeriodDetailWidth;
	private int m_nMinimumContentWidth;
	private int m_nEntrySpacingWidth;
	private int m_nOverflowMenuWidth;

	/**
	 * Forwards model events to the cache-updating methods, using model index ranges with both ends
	 * inclusive.
	 */
	private final TimelineModel.Listener m_timelineModelListener = new TimelineModel.Listener() {
		@Override
		public void contentsChanged( int nFirstChangedIndex, int nLastChangedIndex ) {
			Timeline.this.contentsChanged( nFirstChangedIndex, nLastChangedIndex );
		}

		@Override
		public void intervalAdded( int nFirstAddedIndex, int nLastAddedIndex ) {
			Timeline.this.intervalAdded( nFirstAddedIndex, nLastAddedIndex );
		}

		@Override
		public void intervalDeleted( int nFirstDeletedIndex, int nLastDeletedIndex ) {
			Timeline.this.intervalDeleted( nFirstDeletedIndex, nLastDeletedIndex );
		}
	};

	/**
	 * Holds one detail per model index, in model order; the cache's regions refer to these same
	 * objects.
	 */
	private final List<CommitmentDetail> m_commitmentDetails = new ArrayList<CommitmentDetail>();
	private final LayoutCache m_layoutCache = new LayoutCache();
}
