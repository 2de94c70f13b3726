/*
 * Wraps one input stream with the Url it came from and hands that stream out at most once. create
 * picks the source from the request url: an isResource url first, then the file scheme, and
 * otherwise an HTTP response carrying the request headers. It wraps the result in a GzipResponse
 * when gzip decompression was requested and the url ends in .gz.
 */
package com.mivalor.http;

import com.mivalor.http.source.FileSource;
import com.mivalor.http.source.ResourceSource;

import java.io.IOException;
import java.io.InputStream;

public abstract class Resource
{
  private final Url location;
  private final InputStream stream;
  private boolean opened = false;

  protected Resource(Url location, InputStream stream)
  {
    this.location = location;
    this.stream = stream;
  }

  public static RequestBuilder builder(Url url)
  {
    return new RequestBuilder(url);
  }

  public final Url getLocation()
  {
    return this.location;
  }

  public String getDescription()
  {
    return null;
  }

  public final InputStream openStream()
  {
    // A second call throws even if the stream was never read, so callers must keep the stream they
    // first receive.
    if (opened)
      throw new IllegalStateException("Input stream can only be acquired once.");

    opened = true;
    return this.stream;
  }

  public final void close()
    throws IOException
  {
    this.stream.close();
  }

  static Resource create(RequestBuilder request)
    throws IOException
  {
    Resource resource;
    if (request.url.isResource())
      resource = new ResourceSource(request.url);
    else if (request.url.getScheme().equals("file"))
      resource = new FileSource(request.url);
    else
      resource = HttpResponse.create(request.url, null, false, false, request.headers);

    // Unpack gzip-compressed content when requested.
    if (request.decompressGzip && request.url.toString().endsWith(".gz"))
      return new GzipResponse(request.url, resource);

    return resource;
  }
}
