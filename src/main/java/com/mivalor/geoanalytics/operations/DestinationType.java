/*
 * Lists the three ways a route destination column can be read.
 */
package com.mivalor.geoanalytics.operations;

enum DestinationType
{
    Point, 
    NamedPoint, 
    LatLon;
}
