package com.mivalor.geoanalytics.operations;

import java.util.Comparator;

final class DistanceComparator
  implements Comparator<DistancePair>
{
  DistanceComparator(ClosestOperation operation) {}

  // Ascending by cost; never returns 0, so pairs with equal cost are all kept in a TreeSet
  @Override
  public final int compare(DistancePair cost, DistancePair othercost)
  {
    return cost.cost > othercost.cost ? 1 : -1;
  }
}
