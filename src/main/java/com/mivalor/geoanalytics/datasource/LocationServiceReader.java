package com.mivalor.geoanalytics.datasource;

import java.util.Map;

/**
 * No GEOFILE is read from the location service: that is the LOCATIONSERVICE data source type
 * ({@link LocationDbDataSource}).
 */
final class LocationServiceReader extends BaseDatasetReader {

    LocationServiceReader(Map params) {
        super(params);
    }

    static boolean isLocationService(Map params) {
        return false;
    }

    @Override
    public Dataset create() {
        throw new DatasetException("Use the LOCATIONSERVICE data source type to read from the location service.");
    }
}
