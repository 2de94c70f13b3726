/*
 * Pairs a fixed Edge with a direction flag that stays mutable.
 */
package com.mivalor.areafiltering;

final class SegmentRef
{
	boolean	forward;
	final Edge segment;

	SegmentRef(Edge segment, boolean forward)
	{
		this.segment = segment;
		this.forward = forward;
	}
}
