/*
 * An IOException that carries only the given message text.
 */
package com.mivalor.http;

import java.io.IOException;

public final class HttpException extends IOException {

    public HttpException(String url, int code, String msg) {
        super(msg);
    }
}
