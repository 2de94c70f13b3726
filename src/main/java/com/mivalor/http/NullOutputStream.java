/*
 * An output stream that discards every byte written to it.
 */
package com.mivalor.http;

import java.io.OutputStream;

final class NullOutputStream extends OutputStream {
    @Override
    public final void write(int b){}
}
