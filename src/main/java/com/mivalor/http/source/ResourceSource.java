/*
 * Reads a resource from the classpath, failing with an IOException instead of a null stream when
 * nothing is found.
 */
package com.mivalor.http.source;

import com.mivalor.http.Resource;
import com.mivalor.http.Url;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceSource extends Resource {

    public ResourceSource(Url url) throws IOException {
        super(url, openResource(url));
    }

    private static InputStream openResource(Url source) throws IOException {
        // A path without a leading slash resolves relative to Url's package; with one it resolves
        // from the classpath root.
        final InputStream in = Url.class.getResourceAsStream(source.getPath());
        // getResourceAsStream signals absence with null, so it becomes an exception naming the
        // path.
        if(in == null) {
            throw new IOException("resource not found: " + source.getPath());
        }
        return in;
    }
}
