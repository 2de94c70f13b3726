/*
 * Holds the options for one request to a Url and hands itself to Resource.create when build is
 * called.
 */
package com.mivalor.http;

import com.mivalor.areafiltering.GeometryUtil;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Fluent creation of Resource objects.
 * 
 */
public class RequestBuilder {

    final Url url;
    private String body = null;
    private boolean useCache = false;
    private boolean followRedirects = false;
    
    boolean cachesEnabled = false;
    boolean decompressGzip = false;
    Hashtable headers = new Hashtable();

    RequestBuilder(Url url) {
        // The url is checked with GeometryUtil.requireNonNull before being stored.
        GeometryUtil.requireNonNull(url, "url");
        
        this.url = url;
    }
    
    
    /**
     * Returns this so calls can be chained, as in builder.useCaches(true).build().
     */
    public RequestBuilder useCaches(boolean enabled) {
        this.cachesEnabled = enabled;
        return this;
    }
    
    public Resource build() throws IOException { 
        return Resource.create(this);
    }

}
