/*
 * Immutable origin–destination pair with the cost between them and, optionally, the route; the
 * three-argument constructor leaves the route null.
 */
package com.mivalor.geoanalytics.operations;

import org.locationtech.jts.geom.MultiLineString;

final class DistancePair
{
  final String originId;
  final String destinationId;
  final double cost;
  final MultiLineString route;

  DistancePair(String originId, String destinationId, double cost)
  {
    this(originId, destinationId, cost, null);
  }

  DistancePair(String originId, String destinationId, double cost, MultiLineString route)
  {
    this.originId = originId;
    this.destinationId = destinationId;
    this.cost = cost;
    this.route = route;
  }
}
