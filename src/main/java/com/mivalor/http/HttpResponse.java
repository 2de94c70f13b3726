/*
 * Builds HTTP responses after screening caller headers, and reports the encoding as the
 * description.
 */
package com.mivalor.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class HttpResponse extends Resource {
 
    private final String encoding;

    protected HttpResponse(Url url, InputStream in, String encoding) {
        super(url, in);
        this.encoding = encoding;
    }

    /**
     * These headers are managed by the request layer, so callers may not supply them.
     */
    private static final String[] restrictedHeaders = new String[] {
            "Expect", 
            "Content-Type",  
            "Content-Length", 
            "Connection", 
            "Transfer-Encoding"
    };
    
    public static HttpResponse create(Url url, String body, boolean isPost, boolean useCache, Hashtable headers) throws IOException {
        // A null table skips the check entirely; matching is by exact key, so "content-type" would
        // not be caught by "Content-Type".
        if(headers != null) {
            for(int i=0; i<restrictedHeaders.length; i++) {
                if(headers.containsKey (restrictedHeaders[i])) {
                    // Unchecked, so it escapes alongside the declared IOException; the first
                    // restricted header found is named.
                    throw new IllegalArgumentException("The " + restrictedHeaders[i] + " header may not be set.");
                }
            }
        }
        return com.mivalor.http.source.HttpSource.open(url, body, isPost, useCache, headers);
    }

    @Override
    public final String getDescription() {
        // The encoding passed at construction, possibly null.
        return encoding;
    }
}
