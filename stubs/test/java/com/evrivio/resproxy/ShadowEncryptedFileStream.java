package com.evrivio.resproxy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the game engine's native resource reader behind EncryptedFileStream's native
 * methods, as a Robolectric shadow: the engine's part opens a file as a reader handle, and the
 * reader serves that file's bytes as they are. It decrypts nothing.
 */
@Implements(EncryptedFileStream.class)
public class ShadowEncryptedFileStream {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, byte[]> readers = new ConcurrentHashMap<>();

    @RealObject
    private EncryptedFileStream realObject;

    /** The engine's part: opens a resource file and answers its reader handle. */
    public static long open(File file) throws IOException {
        long handle = nextHandle.getAndIncrement();
        readers.put(handle, Files.readAllBytes(file.toPath()));
        return handle;
    }

    public static boolean isOpen(long handle) {
        return readers.containsKey(handle);
    }

    @Implementation
    protected int GetSize() {
        return reader().length;
    }

    @Implementation
    protected int ReadRange(byte[] buffer, int offset, int count, int start) {
        byte[] bytes = reader();
        int n = Math.min(count, bytes.length - start);
        System.arraycopy(bytes, start, buffer, offset, n);
        return n;
    }

    @Implementation
    protected void ReleaseNativeReader() {
        if (readers.remove(handle()) == null) {
            throw new IllegalStateException("reader " + handle() + " is already released");
        }
    }

    private byte[] reader() {
        byte[] bytes = readers.get(handle());
        if (bytes == null) {
            throw new IllegalStateException("no reader " + handle());
        }
        return bytes;
    }

    private long handle() {
        return ReflectionHelpers.getField(realObject, "m_nativeStreamReader");
    }
}
