/*
 * Passes reads through to a wrapped stream while feeding every returned byte into a Signature. It
 * hides the last keepBytes bytes by shrinking available() and signalling end of stream when only
 * those remain. The hiding relies on the wrapped stream's available() counting all remaining
 * bytes. Signature update failures are dropped, leaving the decision to the later verify call.
 */
package com.braretec.lib.METJFlash;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Signature;
import java.security.SignatureException;

class UpdateSignatureInputStream extends FilterInputStream {

    private Signature signature;
    private int keepBytes;

    public UpdateSignatureInputStream(InputStream in, Signature signature, int keepBytes) {
        super(in);

        this.signature = signature;
        this.keepBytes = keepBytes;
    }

    @Override
    public int available() throws IOException {
        // Goes negative when fewer than keepBytes remain; the read methods treat anything below 1
        // as end of stream.
        return super.available() - keepBytes;
    }

    @Override
    public int read() throws IOException {
        if (available() < 1) {
            return -1;
        }
        int ret = super.read();
        try {
            if (ret >= 0) {
                signature.update((byte) ret);
            }
        } catch (SignatureException ex) {
            // do nothing, signature is checked later
        }
        return ret;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // Never reads into the held-back tail, and reports its start as end of stream.
        if (available() < 1) {
            return -1;
        }
        // Clamps each read to the bytes before the tail; for example, with 1000 remaining and 348
        // kept, a 4096-byte request reads at most 652.
        len = Math.min(available(), len);
        int ret = super.read(b, off, len);
        try {
            if (ret >= 0) {
                signature.update(b, off, ret);
            }
        } catch (SignatureException ex) {
            // do nothing, signature is checked later
        }
        return ret;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipping is done by reading, so skipped bytes are also signed; at end of stream it gives
        // 0 instead of -1.
        return Math.max(read(new byte[(int) n]), 0);
    }
}
