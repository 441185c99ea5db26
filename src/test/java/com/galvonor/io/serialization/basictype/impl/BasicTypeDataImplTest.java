/*
 * Round-trip tests that write values through BasicTypeDataOutputImpl into a byte array and read
 * them back through BasicTypeDataInputImpl. They check equality, the byte layout, the memory-usage
 * limit, skips, stream closing, and how bad input and bad arguments are reported. The helpers
 * written and reader build each side over in-memory streams, and assertRefused checks that a
 * refused write leaves its target empty. Every test reads back in exactly the order it wrote,
 * because each read picks up where the previous one stopped.
 */
package com.galvonor.io.serialization.basictype.impl;

import com.galvonor.io.serialization.basictype.BasicTypeIOException;
import com.galvonor.io.serialization.basictype.MemoryUsageLimitExceededException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Writes through BasicTypeDataOutputImpl into a byte array and reads it back through
 * BasicTypeDataInputImpl, as a caller of the library does.
 */
public class BasicTypeDataImplTest {

    /**
     * Lambda target for a batch of writes; its method declares IOException so the lambdas may
     * throw it, which a plain Consumer would not allow.
     */
    private interface Writes {
        void to(BasicTypeDataOutputImpl out) throws IOException;
    }

    /**
     * Runs the writes against a fresh writer over an in-memory stream and returns what the stream
     * holds afterwards; the writer is not closed here.
     */
    private static byte[] written(Writes writes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writes.to(new BasicTypeDataOutputImpl(bytes));
        return bytes.toByteArray();
    }

    /**
     * Uses the one-argument constructor, so no memory limit is passed in.
     */
    private static BasicTypeDataInputImpl reader(byte[] bytes) {
        return new BasicTypeDataInputImpl(new ByteArrayInputStream(bytes));
    }

    /** Asserts that the write is refused with IllegalArgumentException and leaves no byte behind. */
    private static void assertRefused(Writes writes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writes.to(new BasicTypeDataOutputImpl(bytes));
            fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException e) {
            // A zero size shows the argument was checked before any byte, such as a length prefix,
            // reached the stream.
            assertEquals(0, bytes.size());
        }
    }

    @Test
    public void singleValuesReadBackEqual() throws IOException {
        BasicTypeDataInputImpl in = reader(written(out -> {
            out.writeBoolean(true);
            out.writeChar('\u00e9');
            out.writeByte((byte) -7);
            out.writeShort((short) -300);
            out.writeInt(123456789);
            out.writeLong(-1234567890123L);
            out.writeFloat(1.25f);
            out.writeDouble(-2.5e100);
        }));
        // Each read consumes exactly the bytes of its matching write, so changing the order would
        // misread every later value.
        assertEquals(true, in.readBoolean());
        assertEquals('\u00e9', in.readChar());
        assertEquals(-7, in.readByte());
        assertEquals(-300, in.readShort());
        assertEquals(123456789, in.readInt());
        assertEquals(-1234567890123L, in.readLong());
        // A zero delta demands exact float and double equality, not an approximate match.
        assertEquals(1.25f, in.readFloat(), 0f);
        assertEquals(-2.5e100, in.readDouble(), 0d);
    }

    @Test
    public void stringsReadBackEqualInTheirEncoding() throws IOException {
        String text = "na\u00efve \u20ac";
        BasicTypeDataInputImpl in = reader(written(out -> {
            out.writeString(text, null);
            out.writeString(text, "UTF-16");
            out.writeString("", null);
        }));
        // The no-argument readString and readString(null) both read text written with a null
        // encoding, so null selects the same default on both sides.
        assertEquals(text, in.readString());
        // Text written as UTF-16 can only be read back by passing the same encoding name.
        assertEquals(text, in.readString("UTF-16"));
        assertEquals("", in.readString(null));
        assertRefused(out -> out.writeString(text, "no-such-charset"));
    }

    @Test
    public void arraysReadBackEqual() throws IOException {
        BasicTypeDataInputImpl in = reader(written(out -> {
            out.writeBooleanArray(new boolean[] {true, false});
            out.writeCharArray(new char[] {'a', '\u00e9'});
            out.writeByteArray(new byte[0]);
            out.writeShortArray(new short[] {-1, 2});
            out.writeIntArray(new int[] {Integer.MIN_VALUE, 3});
            out.writeLongArray(new long[] {Long.MAX_VALUE});
            out.writeFloatArray(new float[] {0.5f, -1f});
            out.writeDoubleArray(new double[] {Math.PI});
            out.writeStringArray(new String[] {"x", "", "\u00e9"}, null);
        }));
        // Covers an empty array and the extreme int and long values, which must survive the
        // length-prefixed layout unchanged.
        assertArrayEquals(new boolean[] {true, false}, in.readBooleanArray());
        assertArrayEquals(new char[] {'a', '\u00e9'}, in.readCharArray());
        assertArrayEquals(new byte[0], in.readByteArray());
        assertArrayEquals(new short[] {-1, 2}, in.readShortArray());
        assertArrayEquals(new int[] {Integer.MIN_VALUE, 3}, in.readIntArray());
        assertArrayEquals(new long[] {Long.MAX_VALUE}, in.readLongArray());
        assertArrayEquals(new float[] {0.5f, -1f}, in.readFloatArray(), 0f);
        assertArrayEquals(new double[] {Math.PI}, in.readDoubleArray(), 0d);
        assertArrayEquals(new String[] {"x", "", "\u00e9"}, in.readStringArray());
    }

    @Test
    public void twoDimensionalArraysReadBackEqual() throws IOException {
        boolean[][] booleans = {{true}, {false}};
        char[][] chars = {{'a', 'b'}};
        byte[][] bytes = {{1, 2}, {3, 4}};
        // Three empty rows check that a column count of zero still keeps the row count of three.
        short[][] shorts = {{}, {}, {}};
        int[][] ints = {{1, -2}, {3, 4}};
        long[][] longs = {{5L}, {-6L}};
        float[][] floats = {{1.5f, 2f}};
        double[][] doubles = {{0.25}, {-8}};
        String[][] strings = {{"a", "\u00e9"}, {"", "d"}};
        BasicTypeDataInputImpl in = reader(written(out -> {
            out.writeBoolean2DArray(booleans);
            out.writeChar2DArray(chars);
            out.writeByte2DArray(bytes);
            out.writeShort2DArray(shorts);
            out.writeInt2DArray(ints);
            out.writeLong2DArray(longs);
            out.writeFloat2DArray(floats);
            out.writeDouble2DArray(doubles);
            out.writeString2DArray(strings, "UTF-16");
        }));
        assertArrayEquals(booleans, in.readBoolean2DArray());
        assertArrayEquals(chars, in.readChar2DArray());
        assertArrayEquals(bytes, in.readByte2DArray());
        assertArrayEquals(shorts, in.readShort2DArray());
        assertArrayEquals(ints, in.readInt2DArray());
        assertArrayEquals(longs, in.readLong2DArray());
        assertArrayEquals(floats, in.readFloat2DArray());
        assertArrayEquals(doubles, in.readDouble2DArray());
        assertArrayEquals(strings, in.readString2DArray("UTF-16"));
        // A jagged array is refused; the 14-byte size checked in byteLayoutIsFixed shows the
        // layout holds one column count shared by all rows.
        assertRefused(out -> out.writeInt2DArray(new int[][] {{1, 2}, {3}}));
    }

    @Test
    public void memoryUsageLimitStopsReadsPastIt() throws IOException {
        byte[] data = written(out -> {
            // Four ints of 4 bytes each, 16 bytes in all.
            for (int i = 1; i <= 4; i++) {
                out.writeInt(i);
            }
        });
        // A limit of 12 bytes admits exactly three ints at 4 bytes each, so usage reaches the
        // limit and the fourth read is refused.
        BasicTypeDataInputImpl in = new BasicTypeDataInputImpl(new ByteArrayInputStream(data), 12);
        assertEquals(1, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals(12, in.getMemoryUsage());
        try {
            in.readInt();
            fail("MemoryUsageLimitExceededException expected");
        } catch (MemoryUsageLimitExceededException expected) {
        }
        try {
            // Lowering the limit below the 12 bytes already counted is refused as well.
            in.setMemoryUsageLimit(8);
            fail("MemoryUsageLimitExceededException expected");
        } catch (MemoryUsageLimitExceededException expected) {
        }
        // Resetting the counter to 0 lets the fourth int through, leaving usage at 4.
        in.resetMemoryUsageCounter();
        assertEquals(4, in.readInt());
        assertEquals(4, in.getMemoryUsage());
        // A 2D header of many empty rows is held to the limit before the rows are allocated.
        byte[] emptyRows = written(out -> {
            // Zero columns means no element bytes at all, so the refusal under a 1024-byte limit
            // can only come from counting the row count itself.
            out.writeInt(Integer.MAX_VALUE);
            out.writeInt(0);
        });
        try {
            new BasicTypeDataInputImpl(new ByteArrayInputStream(emptyRows), 1024).readInt2DArray();
            fail("MemoryUsageLimitExceededException expected");
        } catch (MemoryUsageLimitExceededException expected) {
        }
    }

    @Test
    public void skipsPassOverEveryKindWithoutCountingMemory() throws IOException {
        BasicTypeDataInputImpl in = reader(written(out -> {
            out.writeLong(1L);
            out.writeString("\u00e9t\u00e9", null);
            out.writeBooleanArray(new boolean[3]);
            out.writeCharArray(new char[3]);
            out.writeByteArray(new byte[3]);
            out.writeShortArray(new short[3]);
            out.writeIntArray(new int[3]);
            out.writeLongArray(new long[3]);
            out.writeFloatArray(new float[3]);
            out.writeDoubleArray(new double[3]);
            out.writeStringArray(new String[] {"ab", "c"}, null);
            out.writeBoolean2DArray(new boolean[2][3]);
            out.writeChar2DArray(new char[2][3]);
            out.writeByte2DArray(new byte[2][3]);
            out.writeShort2DArray(new short[2][3]);
            out.writeInt2DArray(new int[2][3]);
            out.writeLong2DArray(new long[2][3]);
            out.writeFloat2DArray(new float[2][3]);
            out.writeDouble2DArray(new double[2][3]);
            out.writeString2DArray(new String[][] {{"a", "bc"}, {"", "d"}}, null);
            out.writeInt(77);
        }));
        // The long is skipped as 8 raw bytes; skipBytes returns how many it passed over.
        assertEquals(8, in.skipBytes(8));
        in.skipString();
        in.skipBooleanArray();
        in.skipCharArray();
        in.skipByteArray();
        in.skipShortArray();
        in.skipIntArray();
        in.skipLongArray();
        in.skipFloatArray();
        in.skipDoubleArray();
        in.skipStringArray();
        in.skipBoolean2DArray();
        in.skipChar2DArray();
        in.skipByte2DArray();
        in.skipShort2DArray();
        in.skipInt2DArray();
        in.skipLong2DArray();
        in.skipFloat2DArray();
        in.skipDouble2DArray();
        in.skipString2DArray();
        // Skips add nothing to memory usage, and reading 77 afterwards shows every skip consumed
        // exactly its value's bytes, including the variable-length strings.
        assertEquals(0, in.getMemoryUsage());
        assertEquals(77, in.readInt());
    }

    @Test
    public void closeClosesTheWrappedStreams() throws IOException {
        // One flag per stream, set by the overridden close methods, records that each wrapper's
        // close reached the stream it wraps.
        boolean[] closed = new boolean[2];
        new BasicTypeDataOutputImpl(new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed[0] = true;
            }
        }).close();
        // An empty input is enough, since closing needs no data.
        new BasicTypeDataInputImpl(new ByteArrayInputStream(new byte[0]) {
            @Override
            public void close() {
                closed[1] = true;
            }
        }).close();
        assertTrue(closed[0] && closed[1]);
    }

    @Test
    public void badInputRaisesBasicTypeIOException() throws IOException {
        try {
            // Three bytes are one short of an int; the underlying EOFException is kept as the
            // cause.
            reader(new byte[] {0, 0, 1}).readInt();
            fail("BasicTypeIOException expected");
        } catch (BasicTypeIOException e) {
            assertTrue(e.getCause() instanceof EOFException);
        }
        // The negative length raised inside the read reaches the caller as it was, not wrapped.
        try {
            // A plain int of -1 is read back as the length header of an int array.
            reader(written(out -> out.writeInt(-1))).readIntArray();
            fail("BasicTypeIOException expected");
        } catch (BasicTypeIOException e) {
            assertEquals("Length of int array is negative: -1", e.getMessage());
            assertNull(e.getCause());
        }
    }

    @Test
    public void byteLayoutIsFixed() throws IOException {
        // A string is a four-byte big-endian length, here 2, followed by the encoded bytes of é
        // under the default encoding.
        assertArrayEquals(new byte[] {0, 0, 0, 2, (byte) 0xC3, (byte) 0xA9},
            written(out -> out.writeString("\u00e9", null)));
        // Three rows of two booleans take 4 bytes of row count, 4 bytes of column count and 6
        // one-byte elements, making 14.
        assertEquals(14, written(out -> out.writeBoolean2DArray(new boolean[3][2])).length);
    }

    @Test
    public void invalidArgumentsAreRefusedBeforeAnyByteIsWritten() throws IOException {
        // Null elements in one- and two-dimensional string arrays are refused before the length
        // prefix is written.
        assertRefused(out -> out.writeStringArray(new String[] {"a", null}, null));
        assertRefused(out -> out.writeString2DArray(new String[][] {{"a"}, {null}}, null));
        // Covers a blank name, a name with characters not allowed in a charset name, and a
        // well-formed but unknown name; all three must be rejected before writing.
        for (String encoding : new String[] {" ", "bad name!", "no-such-charset"}) {
            assertRefused(out -> out.writeStringArray(new String[] {"a"}, encoding));
        }
    }

    @Test
    public void twoDimensionalSizeOverflowIsRefusedBeforeAllocation() throws IOException {
        byte[] header = written(out -> {
            // (2^31-1)^2 is about 2^62 elements, so the byte size is roughly 2^64 for ints and
            // 2^65 for longs, beyond even the long range; the reader is expected to say so in its
            // message instead of allocating.
            out.writeInt(Integer.MAX_VALUE);
            out.writeInt(Integer.MAX_VALUE);
        });
        try {
            reader(header).readInt2DArray();
            fail("MemoryUsageLimitExceededException expected");
        } catch (MemoryUsageLimitExceededException e) {
            assertTrue(e.getMessage().contains("overflows"));
        }
        try {
            reader(header).readLong2DArray();
            fail("MemoryUsageLimitExceededException expected");
        } catch (MemoryUsageLimitExceededException e) {
            assertTrue(e.getMessage().contains("overflows"));
        }
    }

    @Test
    public void skipPastIntegerMaxValueBytesPassesOverTheExactSize() throws IOException {
        byte[] header = written(out -> {
            // 65536 by 65536 longs is 2^32 elements times 8 bytes, or 2^35 bytes, far beyond
            // Integer.MAX_VALUE.
            out.writeInt(65536);
            out.writeInt(65536);
        });
        long[] skipped = {0};
        new BasicTypeDataInputImpl(new ByteArrayInputStream(header) {
            @Override
            public synchronized long skip(long n) {
                skipped[0] += n;
                return n;
            }
        }).skipLong2DArray();
        // The 8 header bytes are read rather than skipped, so the sum is exactly the element
        // bytes.
        assertEquals(1L << 35, skipped[0]);
    }
}
