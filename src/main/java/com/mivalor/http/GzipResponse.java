/*
 * Decompresses another resource's stream with gzip and keeps that resource so it can report its
 * description as its own.
 */
package com.mivalor.http;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

final class GzipResponse extends Resource {

    private final Resource source;

    public GzipResponse(Url url, Resource in) throws IOException {
        // GZIPInputStream reads the gzip header here, so a source that is not gzip data fails at
        // construction with an IOException.
        super(url, new GZIPInputStream(in.openStream()));
        this.source = in;
    }
    
    @Override
    public final String getDescription() {
        return source.getDescription();
    }
}
