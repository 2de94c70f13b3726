<?xml version="1.0" encoding="UTF-8"?>
<wfs:FeatureCollection xmlns:wfs="http://www.opengis.net/wfs" xmlns:gml="http://www.opengis.net/gml" xmlns:app="http://example.com/app">
  <gml:featureMember>
    <app:Parcel>
      <app:id>P1</app:id>
      <app:geom>
        <gml:Polygon srsName="urn:ogc:def:crs:EPSG::4326">
          <gml:exterior><gml:LinearRing>
            <gml:posList>
              0 0
              1 0
              1 1
              0 0
            </gml:posList>
          </gml:LinearRing></gml:exterior>
          <gml:interior><gml:LinearRing><gml:posList>0.5 0.2 0.8 0.2 0.8 0.5 0.5 0.2</gml:posList></gml:LinearRing></gml:interior>
        </gml:Polygon>
      </app:geom>
    </app:Parcel>
  </gml:featureMember>
  <gml:featureMember>
    <app:Parcel>
      <app:id>P2</app:id>
      <app:geom>
        <gml:Polygon srsName="urn:ogc:def:crs:EPSG::4326">
          <gml:exterior><gml:LinearRing><gml:coordinates>5,5  6,5 6,6
          5,5</gml:coordinates></gml:LinearRing></gml:exterior>
        </gml:Polygon>
      </app:geom>
    </app:Parcel>
  </gml:featureMember>
  <gml:featureMember>
    <app:Parcel>
      <app:id>P3</app:id>
      <app:geom>
        <gml:MultiPolygon srsName="urn:ogc:def:crs:EPSG::4326">
          <gml:polygonMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList>0 0 2 0 0 2 0 0</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:polygonMember>
          <gml:polygonMember><gml:Polygon><gml:exterior><gml:LinearRing><gml:posList>10 10 12 10 10 12 10 10</gml:posList></gml:LinearRing></gml:exterior></gml:Polygon></gml:polygonMember>
        </gml:MultiPolygon>
      </app:geom>
    </app:Parcel>
  </gml:featureMember>
  <gml:featureMember>
    <app:Parcel>
      <app:id>P4</app:id>
      <app:geom>
        <gml:Polygon srsName="urn:ogc:def:crs:EPSG::4326">
          <gml:exterior><gml:LinearRing><gml:posList srsDimension="3">0 0 5 3 0 5 0 3 5 0 0 5</gml:posList></gml:LinearRing></gml:exterior>
        </gml:Polygon>
      </app:geom>
    </app:Parcel>
  </gml:featureMember>
</wfs:FeatureCollection>
