/*
 * Pairs grid coordinates with a distance, so sorting puts the largest distance first.
 */
package com.mivalor.areafiltering;

final class DistanceCell implements Comparable {
	
	final int x, y;
	final double distance;
	
	public DistanceCell(int x, int y, double distance) {
		this.x = x;
		this.y = y;
		this.distance = distance;
	}
	
	/** Orders cells by descending distance. */
	@Override
	public final int compareTo(Object obj) {
		// A distance of 2.0 against 5.0 gives 1, so this cell sorts after the other.
		return (int) Math.signum(((DistanceCell) obj).distance - distance);
	}
}
