package com.mivalor.http;

import java.io.OutputStream;

public final class NullStreams {
    /**
     * One shared discarding stream; it holds no state, so sharing it is harmless.
     */
    public final static OutputStream nullOutput = new NullOutputStream();
}
