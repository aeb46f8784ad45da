/*
 * Exposes a native stream reader, held as a long handle, as a Java InputStream. The constructor
 * fetches the total size once. Each read clamps the request to the bytes left, asks the native
 * ReadRange for that range starting at the tracked position, and advances the position by what it
 * returned. close releases the native reader and zeroes the handle, which later reads check;
 * finalize calls close as a fallback.
 */
package com.evrivio.resproxy;

import java.io.IOException;
import java.io.InputStream;

class EncryptedFileStream extends InputStream {
    public EncryptedFileStream(long nativestreamreader)
    {
        m_nativeStreamReader = nativestreamreader;
        m_pos = 0;
        // The size is read once here and the field is final, so the stream's length never changes
        // afterwards.
        m_size = GetSize();
    }

    @Override
    public int read() throws IOException {
        byte[] buf = new byte[1];
        return read(buf, 0, 1) < 0 ? -1 : (buf[0] & 0xFF);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        if (byteCount == 0) {
            return 0;
        }

        if (m_nativeStreamReader == 0) {
            throw new IOException("native stream reader is closed");
        }

        if (m_pos >= m_size) {
            return -1;
        }

        // The check above makes this positive; with size 100, position 90 and a 64-byte request,
        // only 10 bytes are asked for.
        byteCount = Math.min(byteCount, m_size - m_pos);
        int readed = ReadRange(buffer, byteOffset, byteCount, m_pos);
        if (readed > 0)
        {
            // Only a positive count moves the position; zero or negative results pass straight
            // back to the caller.
            m_pos += readed;
        }
        return readed;
    }
    @Override
    public int available()
    {
        return Math.max(0, m_size - m_pos);
    }

    @Override
    public void close() {
        if (m_nativeStreamReader != 0) {
            ReleaseNativeReader();
            // Zeroing the handle makes a second close a no-op and makes later reads throw.
            m_nativeStreamReader = 0;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            close();
        } finally {
            super.finalize();
        }
    }

    private native int GetSize();

    private native int ReadRange(byte[] buffer, int offset, int count, int start);

    private native void ReleaseNativeReader();

    private final int m_size;

    private long  m_nativeStreamReader;

    private int m_pos;
};
