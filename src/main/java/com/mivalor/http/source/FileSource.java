/*
 * Reads a resource from the local file system at the URL's path.
 */
package com.mivalor.http.source;

import com.mivalor.http.Resource;
import com.mivalor.http.Url;

import java.io.FileNotFoundException;

public final class FileSource extends Resource {

    public FileSource(Url url)  throws FileNotFoundException {
        // Throws FileNotFoundException when the path is missing or cannot be opened.
        super(url, new java.io.FileInputStream(url.getPath()));
    }
}
