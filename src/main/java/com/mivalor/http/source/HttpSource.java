/*
 * Sends one HTTP or HTTPS request with java.net and wraps the response stream for status codes
 * 200–206, otherwise throwing HttpException with the code and message. A non-POST body becomes the
 * query string, while a POST body is written as UTF-8 form data. Header entries are copied into
 * request properties. On a Microsoft VM, HTTPS use installs a handler factory once.
 */
package com.mivalor.http.source;

import com.mivalor.http.HttpResponse;
import com.mivalor.http.Strings;
import com.mivalor.http.Url;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandlerFactory;
import java.util.Enumeration;
import java.util.Hashtable;

public final class HttpSource extends HttpResponse {

    /**
     * The connection itself is not kept; only url, stream and content encoding go to HttpResponse.
     */
    private HttpSource(HttpURLConnection con, Url url, String contentEncoding, InputStream in) {
        super(url, in, contentEncoding);
    }

    public static HttpResponse open(Url url, String body, boolean post, boolean cache, Hashtable headers) throws IOException {
        final String value = url.toString();
        final boolean secure = value.startsWith("https://");
        if(secure) {
            installWininetHandler();
        }
        // The body is appended as a query only when not posting and non-empty, so post false with
        // body "a=1" requests value + "?a=1".
        final boolean get = !post && Strings.isNotEmpty(body);
        final URL localURL = new URL(get ? value + '?' + body : value);
        final HttpURLConnection con = (HttpURLConnection)localURL.openConnection();
        con.setDoInput(true);
        con.setUseCaches(cache);

        if(secure) {
            if(isMicrosoftVm()) {
                con.setAllowUserInteraction(true);
            }
        }

        if(headers != null) {
            final Enumeration keys = headers.keys();
            while (keys.hasMoreElements()) {
                final String key = keys.nextElement().toString();
                con.setRequestProperty(key, headers.get(key).toString());
            }
        }

        if (post) {
            // setDoOutput must be set before getOutputStream, or the connection refuses to give an
            // output stream.
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            OutputStreamWriter print = new OutputStreamWriter(con.getOutputStream(), "UTF-8");
            try {
                if(body != null) {
                    print.write(body);
                }
            }  finally {
                // Closing in finally flushes and releases the output stream even if write throws.
                print.close();
            }
        }

        // getResponseCode sends the request if needed and reads the status line.
        final int code = con.getResponseCode();
        if(code >= 200 && code <= 206) {
            final String encoding = con.getContentEncoding();
            return new HttpSource(con, url, encoding, con.getInputStream());
        }

        final String msg = con.getResponseMessage();
        // The connection is dropped before throwing, since the error response body is never read.
        con.disconnect();

        throw new com.mivalor.http.HttpException(url.toString(), code, msg);
    }

    /**
     * URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a second
     * call, so this flag, guarded by the synchronized method, makes installation a one-time step.
     * Failures are ignored.
     */
    private static boolean handlerInstalled = false;

    private synchronized static void installWininetHandler() {

        if(!isMicrosoftVm())return;
        if(handlerInstalled) return;
        handlerInstalled = true;

        try {
            final Class c = Class.forName("com.ms.net.wininet.WininetStreamHandlerFactory");
            if (c != null) {
                URL.setURLStreamHandlerFactory((URLStreamHandlerFactory)c.newInstance());
            }

        } catch (Exception e) {

        } catch (Error e) {

        }
    }

    private static boolean isMicrosoftVm() {
        // Compares the java.vendor system property against the substring "Microsoft".
        return System.getProperty("java.vendor").indexOf("Microsoft") >= 0;
    }

}
