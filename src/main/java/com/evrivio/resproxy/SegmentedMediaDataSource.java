/*
 * Buffers an InputStream fully in memory as 1 MiB byte arrays so MediaDataSource can serve
 * random-access reads. readFrom is the only way to build one. It fills segments in order, stops at
 * end of stream or at maxBytes, and throws if more data follows. readAt maps a position to a
 * segment and offset and copies across segment boundaries. close drops the segments, after which
 * readAt throws.
 */
package com.evrivio.resproxy;

import android.media.MediaDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

final class SegmentedMediaDataSource extends MediaDataSource {
    private static final int SEGMENT_SIZE = 1024 * 1024;

    private final long length;
    private List<byte[]> segments;

    private SegmentedMediaDataSource(List<byte[]> segments, long length) {
        this.segments = segments;
        this.length = length;
    }

    static SegmentedMediaDataSource readFrom(InputStream input, long maxBytes) throws IOException {
        if (maxBytes <= 0) {
            throw new IllegalArgumentException("maxBytes must be positive");
        }

        List<byte[]> segments = new ArrayList<>();
        long total = 0;
        while (total < maxBytes) {
            // Every segment but the last is full size, which readAt relies on when dividing by
            // SEGMENT_SIZE; e.g. 2.5 MiB gives 1, 1 and 0.5 MiB.
            int segmentLength = (int) Math.min(SEGMENT_SIZE, maxBytes - total);
            byte[] segment = new byte[segmentLength];
            int offset = 0;
            while (offset < segmentLength) {
                int read = input.read(segment, offset, segmentLength - offset);
                if (read < 0) {
                    // The partial array stays full-length, but total counts only filled bytes, so
                    // readAt never returns the unused tail.
                    if (offset > 0) {
                        segments.add(segment);
                        total += offset;
                    }
                    return new SegmentedMediaDataSource(segments, total);
                }
                if (read == 0) {
                    // A zero-byte read is settled with a single-byte read, which either hits end
                    // of stream or makes progress, so the loop cannot spin.
                    int singleByte = input.read();
                    if (singleByte < 0) {
                        if (offset > 0) {
                            segments.add(segment);
                            total += offset;
                        }
                        return new SegmentedMediaDataSource(segments, total);
                    }
                    segment[offset++] = (byte) singleByte;
                    continue;
                }
                offset += read;
            }
            segments.add(segment);
            total += segmentLength;
        }

        // Having filled exactly maxBytes, one more byte is probed; any data means the resource is
        // too large.
        if (input.read() >= 0) {
            throw new IOException("media resource exceeds " + maxBytes + " bytes");
        }
        return new SegmentedMediaDataSource(segments, total);
    }

    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (segments == null) {
            throw new IOException("media data source is closed");
        }
        if (position < 0 || offset < 0 || size < 0 || offset > buffer.length - size) {
            throw new IndexOutOfBoundsException();
        }
        if (position >= length) {
            return -1;
        }

        int remaining = (int) Math.min(size, length - position);
        int outputOffset = offset;
        int readTotal = 0;
        while (remaining > 0) {
            int segmentIndex = (int) (position / SEGMENT_SIZE);
            int segmentOffset = (int) (position % SEGMENT_SIZE);
            byte[] segment = segments.get(segmentIndex);
            // For position 1048570 and size 20, this copies 6 bytes from segment 0, then 14 from
            // segment 1 at offset 0.
            int count = Math.min(remaining, segment.length - segmentOffset);
            System.arraycopy(segment, segmentOffset, buffer, outputOffset, count);
            position += count;
            outputOffset += count;
            readTotal += count;
            remaining -= count;
        }
        return readTotal;
    }

    @Override
    public long getSize() {
        return length;
    }

    @Override
    public synchronized void close() {
        if (segments != null) {
            segments.clear();
            segments = null;
        }
    }
}
