/*
 * Tests EncryptedFileStream and SegmentedMediaDataSource over readers that
 * ShadowEncryptedFileStream opens on temporary files. The stream tests cover unsigned bytes, short
 * reads, end of data and releasing the handle exactly once on close. The source tests read a whole
 * stream in under a size cap, then read it back at any position.
 */
package com.evrivio.resproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceProxyTest {
    private static final int MIB = 1024 * 1024;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the bytes to a new file, which the TemporaryFolder rule deletes after the test, and
     * wraps the reader handle opened on that file.
     */
    private EncryptedFileStream open(byte[] bytes) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return new EncryptedFileStream(ShadowEncryptedFileStream.open(file));
    }

    /**
     * Byte i is i*7 cut to 8 bits and repeats only every 256 bytes, so a read at a wrong offset
     * shows up in the compared bytes; i = 37 gives 259, stored as 3.
     */
    private static byte[] pattern(int size) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) (i * 7);
        }
        return bytes;
    }

    @Test
    public void streamReadsWholeFileWithBytesAbove127AndEnd() throws IOException {
        // 0xFF must come back as 255; sign-extended it would read as -1 and look like the end.
        byte[] bytes = {0x01, (byte) 0x80, (byte) 0xFF, 0x7F, 0x42};
        EncryptedFileStream stream = open(bytes);
        assertEquals(5, stream.available());
        assertEquals(1, stream.read());
        assertEquals(128, stream.read());
        assertEquals(255, stream.read());
        byte[] rest = new byte[10];
        // Asks for nine bytes at offset 1 with only two left, so the count actually read, 2, comes
        // back.
        assertEquals(2, stream.read(rest, 1, 9));
        assertArrayEquals(new byte[] {0x7F, 0x42}, Arrays.copyOfRange(rest, 1, 3));
        assertEquals(0, stream.available());
        assertEquals(-1, stream.read());
        assertEquals(-1, stream.read(rest, 0, 10));
    }

    @Test
    public void closeReleasesOnceAndReadAfterCloseThrows() throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        long handle = ShadowEncryptedFileStream.open(file);
        EncryptedFileStream stream = new EncryptedFileStream(handle);
        stream.close();
        assertFalse(ShadowEncryptedFileStream.isOpen(handle));
        // The second close must do nothing, because the shadow throws when a handle is released
        // twice.
        stream.close();
        assertThrows(IOException.class, stream::read);
    }

    @Test
    public void mediaSourceBuffersStreamAndReadsAcrossSegments() throws IOException {
        byte[] bytes = pattern(MIB + 100);
        SegmentedMediaDataSource source = SegmentedMediaDataSource.readFrom(open(bytes), 4L * MIB);
        assertEquals(bytes.length, source.getSize());
        byte[] read = new byte[50];
        // The read starts 20 bytes before the 1 MiB mark and ends 30 bytes after it, all under a 4
        // MiB cap.
        assertEquals(50, source.readAt(MIB - 20, read, 0, 50));
        assertArrayEquals(Arrays.copyOfRange(bytes, MIB - 20, MIB + 30), read);
        // Only 10 bytes remain, so the 50-byte request is cut short.
        assertEquals(10, source.readAt(bytes.length - 10, read, 0, 50));
        assertEquals(-1, source.readAt(bytes.length, read, 0, 50));
        source.close();
        assertThrows(IOException.class, () -> source.readAt(0, read, 0, 1));
    }

    @Test
    public void mediaSourceRefusesLongerStreamAndNonPositiveMax() {
        assertThrows(IOException.class,
                () -> SegmentedMediaDataSource.readFrom(new ByteArrayInputStream(new byte[11]), 10));
        assertThrows(IllegalArgumentException.class,
                () -> SegmentedMediaDataSource.readFrom(new ByteArrayInputStream(new byte[1]), 0));
    }
}
