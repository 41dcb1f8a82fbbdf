/*
 * Defines ten fixed sample cities and a table of distances between pairs of them, and turns that
 * table into a stored XML set of travel routes. addToTravelRouteStore walks each distance row and
 * derives a travel time from the miles. It serializes one route in each direction and saves the
 * whole element tree under one name through the given persistence provider. Because these are
 * LocationImpl values, routes built from them equal any other LocationImpl created with the same
 * name.
 */
package edu.dalremex.cse.mobilab.openworkflow.schedule;

import edu.dalremex.cse.mobilab.openworkflow.shell.PersistenceProvider;
import edu.dalremex.cse.mobilab.openworkflow.util.CollectionUtil;
import edu.dalremex.cse.mobilab.openworkflow.util.SimpleXmlSerializer;

import java.util.List;

import org.jdom2.Element;

/**
 * Provides a collection of sample locations and travel times between
 * pairs of them.
 */
public class SampleLocations
{
   // Major metropolitan areas of the United States of America.
   public static final Location SEATTLE       = new LocationImpl("Seattle");
   public static final Location SAN_FRANCISCO = new LocationImpl("San Francisco");
   public static final Location LOS_ANGELES   = new LocationImpl("Los Angeles");
   public static final Location PHOENIX       = new LocationImpl("Phoenix");
   public static final Location DENVER        = new LocationImpl("Denver");
   public static final Location HOUSTON       = new LocationImpl("Houston");
   public static final Location SAINT_LOUIS   = new LocationImpl("Saint Louis");
   public static final Location MINNEAPOLIS   = new LocationImpl("Minneapolis");
   public static final Location NEW_ORLEANS   = new LocationImpl("New Orleans");
   public static final Location NEW_YORK      = new LocationImpl("New York");

   /**
    * Tells the complete list of sample locations.
    */
   public static final List <Location> ALL = CollectionUtil.listFromArray(
         new Location[] {
         SEATTLE,
         SAN_FRANCISCO,
         LOS_ANGELES,
         PHOENIX,
         DENVER,
         HOUSTON,
         SAINT_LOUIS,
         MINNEAPOLIS,
         NEW_ORLEANS,
         NEW_YORK});

   /**
    * Pairs of locations with the distance between them.
    */
   public static final Object[][] DISTANCE_DATA =
   {
      {SEATTLE, SAN_FRANCISCO,  820},
      {SEATTLE, LOS_ANGELES,    1151},
      {SEATTLE, PHOENIX,        1487},
      {SEATTLE, DENVER,         1303},
      {SEATTLE, HOUSTON,        2326},
      {SEATTLE, SAINT_LOUIS,    2118},
      {SEATTLE, MINNEAPOLIS,    1666},
      {SEATTLE, NEW_ORLEANS,    2577},
      {SEATTLE, NEW_YORK,       2894},

      {SAN_FRANCISCO, LOS_ANGELES,  380},
      {SAN_FRANCISCO, PHOENIX,      760},
      {SAN_FRANCISCO, DENVER,       1257},
      {SAN_FRANCISCO, HOUSTON,      1945},
      {SAN_FRANCISCO, SAINT_LOUIS,  2072},
      {SAN_FRANCISCO, MINNEAPOLIS,  2057},
      {SAN_FRANCISCO, NEW_ORLEANS,  2293},
      {SAN_FRANCISCO, NEW_YORK,     2946},

      {LOS_ANGELES, PHOENIX,        381},
      {LOS_ANGELES, DENVER,         1023},
      {LOS_ANGELES, HOUSTON,        1566},
      {LOS_ANGELES, SAINT_LOUIS,    1842},
      {LOS_ANGELES, MINNEAPOLIS,    1943},
      {LOS_ANGELES, NEW_ORLEANS,    1914},
      {LOS_ANGELES, NEW_YORK,       2824},

      {PHOENIX, DENVER,             816},
      {PHOENIX, HOUSTON,            1186},
      {PHOENIX, SAINT_LOUIS,        1503},
      {PHOENIX, MINNEAPOLIS,        1687},
      {PHOENIX, NEW_ORLEANS,        1534},
      {PHOENIX, NEW_YORK,           2485},

      {DENVER, HOUSTON,            1028},
      {DENVER, SAINT_LOUIS,         861},
      {DENVER, MINNEAPOLIS,         920},
      {DENVER, NEW_ORLEANS,        1279},
      {DENVER, NEW_YORK,           1809},

      {HOUSTON, SAINT_LOUIS,        780},
      {HOUSTON, MINNEAPOLIS,       1176},
      {HOUSTON, NEW_ORLEANS,        352},
      {HOUSTON, NEW_YORK,          1653},

      {SAINT_LOUIS, MINNEAPOLIS,    619},
      {SAINT_LOUIS, NEW_ORLEANS,    678},
      {SAINT_LOUIS, NEW_YORK,       982},

      {MINNEAPOLIS, NEW_ORLEANS,   1238},
      {MINNEAPOLIS, NEW_YORK,      1231},

      {NEW_ORLEANS, NEW_YORK,      1324},
   };

   /**
    * Adds a set of travel routes, in both directions for each pair of
    * locations, to a persistence provider.
    */
   public static void addToTravelRouteStore(
         PersistenceProvider persistenceProvider)
   {
      // Just some arbitrary warning advance time (15 minutes)
      DurationImpl advanceWarningDuration =
            new DurationImpl(15L * 60000L);

      SimpleXmlSerializer simpleXmlSerializer = new SimpleXmlSerializer();
      // Every route element is added under this single root, and the root is what gets saved.
      Element travelRouteManagerRootElement =
            new Element("TravelRouteManager");

      // Each row holds origin, destination and a distance in miles. The table lists each unordered
      // pair once, which is 45 rows for 10 cities. The loop adds the reverse direction itself,
      // giving 90 routes in all.
      for (Object [] distanceData : DISTANCE_DATA)
      {
         Location origin      = (Location)distanceData[0];
         Location destination = (Location)distanceData[1];

         // The distance is boxed as an Integer because the table is typed Object[][]. A row
         // holding any other type in this slot throws ClassCastException.
         int  nDistanceMiles   = ((Integer)distanceData[2]).intValue();
         // The integer division by 50 happens first, and the quotient is then scaled by 60000 ms.
         // For Seattle to San Francisco, 820 / 50 = 16, giving 960000 ms. Any distance under 50
         // gives zero.
         long nTravelDuration =
               (nDistanceMiles  / 50) * 60000L;

         // Forward route from the row's origin to its destination. It shares the one
         // advance-warning duration object with every other route.
         TravelRoute travelRoute =
               new TravelRouteImpl(
                     origin,
                     destination,
                     new DurationImpl(nTravelDuration),
                     advanceWarningDuration);

         Element travelRouteElement =
               simpleXmlSerializer.serializeTravelRoute(travelRoute);

         travelRouteManagerRootElement.addContent(travelRouteElement);

         // The reverse route reuses the same travel time, so every pair is symmetric. Both
         // directions go into the root before the next row is read.
         travelRoute =
               new TravelRouteImpl(
                     destination,
                     origin,
                     new DurationImpl(nTravelDuration),
                     advanceWarningDuration);

         travelRouteElement =
               simpleXmlSerializer.serializeTravelRoute(travelRoute);

         travelRouteManagerRootElement.addContent(travelRouteElement);
      }

      // The tree is saved once, after the loop, under the name TravelRouteStore. If an exception
      // occurs on any row, this call saves nothing.
      persistenceProvider.saveXmlByName(
            "TravelRouteStore",
            travelRouteManagerRootElement);
   }
}
