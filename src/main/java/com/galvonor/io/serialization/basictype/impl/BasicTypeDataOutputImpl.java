/*
 * Serializes Java primitives, strings, and their one- and two-dimensional arrays into a binary
 * stream through a wrapped DataOutputStream, using fixed-width big-endian encodings. Each method
 * checks its arguments through Helper first, so a rejected argument raises
 * IllegalArgumentException before any byte is written. Write errors then surface as
 * BasicTypeIOException through Helper.wrapIOException. Every array is preceded by an int element
 * count, and every 2D array by a row count and a column count before its row-major data. Strings
 * in all three shapes share doWriteString's byte-length-prefixed layout. No type tags or
 * separators are emitted, so a reader must request the same types in the same order they were
 * written.
 */
package com.galvonor.io.serialization.basictype.impl;

import com.galvonor.io.serialization.basictype.BasicTypeDataOutput;
import com.galvonor.io.serialization.basictype.BasicTypeIOException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;

public class BasicTypeDataOutputImpl implements BasicTypeDataOutput {

    /**
     * Every write goes through this wrapper, which encodes multi-byte values high byte first; for
     * example, writeInt(258) emits 00 00 01 02.
     */
    private final DataOutputStream stream;

    /**
     * A null stream fails here with IllegalArgumentException instead of at the first write. The
     * caller's stream is wrapped rather than copied, so close() also closes it.
     */
    public BasicTypeDataOutputImpl(OutputStream stream) {
        Helper.validateNull(stream, "The output stream");
        this.stream = new DataOutputStream(stream);
    }

    /**
     * Emits exactly one byte: 1 for true, 0 for false.
     */
    public void writeBoolean(boolean value) throws BasicTypeIOException {
        try {
            stream.writeBoolean(value);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing boolean", e);
        }
    }

    /**
     * Emits the raw UTF-16 code unit as two bytes, high byte first, with no charset conversion.
     */
    public void writeChar(char value) throws BasicTypeIOException {
        try {
            stream.writeChar(value);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing char", e);
        }
    }

    public void writeByte(byte value) throws BasicTypeIOException {
        try {
            stream.writeByte(value);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing byte", e);
        }
    }

    /**
     * Two bytes, high byte first; for example, (short) -2 becomes FF FE.
     */
    public void writeShort(short value) throws BasicTypeIOException {
        try {
            stream.writeShort(value);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing short", e);
        }
    }

    /**
     * Four bytes, high byte first.
     */
    public void writeInt(int value) throws BasicTypeIOException {
        try {
            stream.writeInt(value);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing int", e);
        }
    }

    /**
     * Eight bytes, high byte first.
     */
    public void writeLong(long value) throws BasicTypeIOException {
        try {
            stream.writeLong(value);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing long", e);
        }
    }

    /**
     * Writes the four-byte bit pattern from Float.floatToIntBits, which collapses every NaN to one
     * canonical NaN pattern.
     */
    public void writeFloat(float value) throws BasicTypeIOException {
        try {
            stream.writeFloat(value);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing float", e);
        }
    }

    /**
     * Writes the eight-byte bit pattern from Double.doubleToLongBits, which likewise collapses
     * NaNs to the canonical pattern.
     */
    public void writeDouble(double value) throws BasicTypeIOException {
        try {
            stream.writeDouble(value);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing double", e);
        }
    }

    /**
     * A null value or a bad encoding is rejected before anything reaches the stream.
     */
    public void writeString(String value, String encoding) throws BasicTypeIOException {
        Helper.validateNull(value, "String to be written");
        // Reassigned because validateEncoding turns a null encoding into UTF-8 and returns any
        // other accepted name unchanged.
        encoding = Helper.validateEncoding(encoding);
        try {
            doWriteString(value, encoding);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing String", e);
        }
    }

    // Writes the encoded byte length followed by the encoded bytes.
    private void doWriteString(String value, String validEncoding) throws IOException {
        // An empty string skips getBytes entirely. Its output, four zero bytes, matches what a
        // zero-length encoding would produce.
        if (value.length() == 0) {
            stream.writeInt(0);
        } else {
            byte[] data = value.getBytes(validEncoding);
            // The prefix counts encoded bytes, not chars: "héllo" in UTF-8 is 5 chars but 6 bytes,
            // so 6 is written. getBytes may throw UnsupportedEncodingException, an IOException
            // that callers wrap.
            stream.writeInt(data.length);
            stream.write(data);
        }
    }

    /**
     * Writes a count followed by one byte per element; for example, {true, false} becomes 00 00 00
     * 02 01 00.
     */
    public void writeBooleanArray(boolean[] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Boolean array to be written");
        int length = value.length;
        try {
            stream.writeInt(length);
            for (int i = 0; i < length; i++) {
                stream.writeBoolean(value[i]);
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing boolean array", e);
        }
    }

    /**
     * Writes a count followed by two bytes per char, so n chars take 4 + 2n bytes.
     */
    public void writeCharArray(char[] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Char array to be written");
        int length = value.length;
        try {
            stream.writeInt(length);
            for (int i = 0; i < length; i++) {
                stream.writeChar(value[i]);
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing char array", e);
        }
    }

    /**
     * The elements go out in one bulk write instead of a per-element loop. The length guard skips
     * that call for an empty array, leaving only the four-byte zero count.
     */
    public void writeByteArray(byte[] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Byte array to be written");
        int length = value.length;
        try {
            stream.writeInt(length);
            if (length != 0) {
                stream.write(value);
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing byte array", e);
        }
    }

    /**
     * Writes a count followed by two bytes per element: 4 + 2n bytes in total.
     */
    public void writeShortArray(short[] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Short array to be written");
        int length = value.length;
        try {
            stream.writeInt(length);
            for (int i = 0; i < length; i++) {
                stream.writeShort(value[i]);
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing short array", e);
        }
    }

    /**
     * Writes a count followed by four bytes per element; for example, three ints take 16 bytes.
     */
    public void writeIntArray(int[] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Int array to be written");
        int length = value.length;
        try {
            stream.writeInt(length);
            for (int i = 0; i < length; i++) {
                stream.writeInt(value[i]);
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing int array", e);
        }
    }

    /**
     * Writes a count followed by eight bytes per element; for example, three longs take 28 bytes.
     */
    public void writeLongArray(long[] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Long array to be written");
        int length = value.length;
        try {
            stream.writeInt(length);
            for (int i = 0; i < length; i++) {
                stream.writeLong(value[i]);
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing long array", e);
        }
    }

    /**
     * Writes a count followed by four bytes per element, each produced as in writeFloat.
     */
    public void writeFloatArray(float[] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Float array to be written");
        int length = value.length;
        try {
            stream.writeInt(length);
            for (int i = 0; i < length; i++) {
                stream.writeFloat(value[i]);
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing float array", e);
        }
    }

    /**
     * Writes a count followed by eight bytes per element, each produced as in writeDouble.
     */
    public void writeDoubleArray(double[] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Double array to be written");
        int length = value.length;
        try {
            stream.writeInt(length);
            for (int i = 0; i < length; i++) {
                stream.writeDouble(value[i]);
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing double array", e);
        }
    }

    /**
     * Every element is null-checked before the count is written, so a null at any index fails
     * without partial output.
     */
    public void writeStringArray(String[] value, String encoding) throws BasicTypeIOException {
        Helper.validateNull(value, "String array to be written");
        int length = value.length;
        for (int i = 0; i < length; i++) {
            Helper.validateNull(value[i], "String to be written");
        }
        // The encoding is checked only after the elements, so a null element is reported ahead of
        // a bad encoding.
        encoding = Helper.validateEncoding(encoding);
        try {
            stream.writeInt(length);
            for (int i = 0; i < length; i++) {
                // Each element gets its own byte-length prefix, so the total size depends on
                // content. For example, {"a", ""} in UTF-8 is 4 + (4 + 1) + 4 = 13 bytes.
                doWriteString(value[i], encoding);
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing String array", e);
        }
    }

    /**
     * Before writing, this requires every row to be non-null and the same length as row 0. A
     * ragged input such as {{true}, {true, false}} fails at index 1 and writes nothing.
     */
    public void writeBoolean2DArray(boolean[][] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Boolean 2D array to be written");

        int arrayLength = value.length;
        // Stays 0 when the outer array is empty, so an empty 2D array is written as two zero ints.
        int subArrayLength = 0;

        int current;
        for (int i = 0; i < arrayLength; i++) {
            Helper.validateNull(value[i], "Sub-array at index " + i + " of Boolean 2D array");
            current = value[i].length;
            // Row 0 sets the length every later row must match.
            if (i == 0) {
                subArrayLength = current;
            } else {
                if (current != subArrayLength) {
                    throw new IllegalArgumentException(MessageFormat.format(
                        "Boolean 2D array should not contain sub-arrays with different length. " +
                            "The length of first sub-array is: {0}, but the length of sub-array at index {1} " +
                            "is: {2}.", subArrayLength + "", i + "", current + ""));
                }
            }
        }

        try {
            // The header is the row count, then the column count, so the output is 8 + rows * cols
            // bytes here.
            stream.writeInt(arrayLength);
            stream.writeInt(subArrayLength);

            // With zero columns there are no elements, so only the header is written; for example,
            // new boolean[3][0] writes 3 and then 0.
            if (subArrayLength != 0) {
                for (int i = 0; i < arrayLength; i++) {
                    for (int j = 0; j < subArrayLength; j++) {
                        stream.writeBoolean(value[i][j]);
                    }
                }
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing boolean 2D array", e);
        }
    }

    /**
     * Uses the same null and rectangular checks as the boolean version. Chars are two bytes each,
     * so a 2x3 array takes 8 + 12 = 20 bytes.
     */
    public void writeChar2DArray(char[][] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Char 2D array to be written");

        int arrayLength = value.length;
        int subArrayLength = 0;

        int current;
        for (int i = 0; i < arrayLength; i++) {
            Helper.validateNull(value[i], "Sub-array at index " + i + " of Char 2D array");
            current = value[i].length;
            if (i == 0) {
                subArrayLength = current;
            } else {
                if (current != subArrayLength) {
                    throw new IllegalArgumentException(MessageFormat.format(
                        "Char 2D array should not contain sub-arrays with different length. " +
                            "The length of first sub-array is: {0}, but the length of sub-array at index {1} " +
                            "is: {2}.", subArrayLength + "", i + "", current + ""));
                }
            }
        }

        try {
            stream.writeInt(arrayLength);
            stream.writeInt(subArrayLength);

            if (subArrayLength != 0) {
                for (int i = 0; i < arrayLength; i++) {
                    for (int j = 0; j < subArrayLength; j++) {
                        stream.writeChar(value[i][j]);
                    }
                }
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing char 2D array", e);
        }
    }

    /**
     * Uses the same checks and header as the other 2D writers.
     */
    public void writeByte2DArray(byte[][] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Byte 2D array to be written");

        int arrayLength = value.length;
        int subArrayLength = 0;

        int current;
        for (int i = 0; i < arrayLength; i++) {
            Helper.validateNull(value[i], "Sub-array at index " + i + " of Byte 2D array");
            current = value[i].length;
            if (i == 0) {
                subArrayLength = current;
            } else {
                if (current != subArrayLength) {
                    throw new IllegalArgumentException(MessageFormat.format(
                        "Byte 2D array should not contain sub-arrays with different length. " +
                            "The length of first sub-array is: {0}, but the length of sub-array at index {1} " +
                            "is: {2}.", subArrayLength + "", i + "", current + ""));
                }
            }
        }

        try {
            stream.writeInt(arrayLength);
            stream.writeInt(subArrayLength);

            if (subArrayLength != 0) {
                for (int i = 0; i < arrayLength; i++) {
                    // Each row goes out in one bulk write. Rows were already checked to equal
                    // subArrayLength, so exactly arrayLength * subArrayLength bytes follow the
                    // header.
                    stream.write(value[i]);
                }
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing byte 2D array", e);
        }
    }

    /**
     * Uses the same checks and header as the other 2D writers, with two bytes per element in
     * row-major order.
     */
    public void writeShort2DArray(short[][] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Short 2D array to be written");

        int arrayLength = value.length;
        int subArrayLength = 0;

        int current;
        for (int i = 0; i < arrayLength; i++) {
            Helper.validateNull(value[i], "Sub-array at index " + i + " of Short 2D array");
            current = value[i].length;
            if (i == 0) {
                subArrayLength = current;
            } else {
                if (current != subArrayLength) {
                    throw new IllegalArgumentException(MessageFormat.format(
                        "Short 2D array should not contain sub-arrays with different length. " +
                            "The length of first sub-array is: {0}, but the length of sub-array at index {1} " +
                            "is: {2}.", subArrayLength + "", i + "", current + ""));
                }
            }
        }

        try {
            stream.writeInt(arrayLength);
            stream.writeInt(subArrayLength);

            if (subArrayLength != 0) {
                for (int i = 0; i < arrayLength; i++) {
                    for (int j = 0; j < subArrayLength; j++) {
                        stream.writeShort(value[i][j]);
                    }
                }
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing short 2D array", e);
        }
    }

    /**
     * Uses the same checks and header, with four bytes per element; a 2x2 array takes 8 + 16 = 24
     * bytes.
     */
    public void writeInt2DArray(int[][] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Int 2D array to be written");

        int arrayLength = value.length;
        int subArrayLength = 0;

        int current;
        for (int i = 0; i < arrayLength; i++) {
            Helper.validateNull(value[i], "Sub-array at index " + i + " of Int 2D array");
            current = value[i].length;
            if (i == 0) {
                subArrayLength = current;
            } else {
                if (current != subArrayLength) {
                    throw new IllegalArgumentException(MessageFormat.format(
                        "Int 2D array should not contain sub-arrays with different length. " +
                            "The length of first sub-array is: {0}, but the length of sub-array at index {1} " +
                            "is: {2}.", subArrayLength + "", i + "", current + ""));
                }
            }
        }

        try {
            stream.writeInt(arrayLength);
            stream.writeInt(subArrayLength);

            if (subArrayLength != 0) {
                for (int i = 0; i < arrayLength; i++) {
                    for (int j = 0; j < subArrayLength; j++) {
                        stream.writeInt(value[i][j]);
                    }
                }
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing int 2D array", e);
        }
    }

    /**
     * Uses the same checks and header, with eight bytes per element in row-major order.
     */
    public void writeLong2DArray(long[][] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Long 2D array to be written");

        int arrayLength = value.length;
        int subArrayLength = 0;

        int current;
        for (int i = 0; i < arrayLength; i++) {
            Helper.validateNull(value[i], "Sub-array at index " + i + " of Long 2D array");
            current = value[i].length;
            if (i == 0) {
                subArrayLength = current;
            } else {
                if (current != subArrayLength) {
                    throw new IllegalArgumentException(MessageFormat.format(
                        "Long 2D array should not contain sub-arrays with different length. " +
                            "The length of first sub-array is: {0}, but the length of sub-array at index {1} " +
                            "is: {2}.", subArrayLength + "", i + "", current + ""));
                }
            }
        }

        try {
            stream.writeInt(arrayLength);
            stream.writeInt(subArrayLength);

            if (subArrayLength != 0) {
                for (int i = 0; i < arrayLength; i++) {
                    for (int j = 0; j < subArrayLength; j++) {
                        stream.writeLong(value[i][j]);
                    }
                }
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing long 2D array", e);
        }
    }

    /**
     * Uses the same checks and header; each element is encoded as in writeFloat.
     */
    public void writeFloat2DArray(float[][] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Float 2D array to be written");

        int arrayLength = value.length;
        int subArrayLength = 0;

        int current;
        for (int i = 0; i < arrayLength; i++) {
            Helper.validateNull(value[i], "Sub-array at index " + i + " of Float 2D array");
            current = value[i].length;
            if (i == 0) {
                subArrayLength = current;
            } else {
                if (current != subArrayLength) {
                    throw new IllegalArgumentException(MessageFormat.format(
                        "Float 2D array should not contain sub-arrays with different length. " +
                            "The length of first sub-array is: {0}, but the length of sub-array at index {1} " +
                            "is: {2}.", subArrayLength + "", i + "", current + ""));
                }
            }
        }

        try {
            stream.writeInt(arrayLength);
            stream.writeInt(subArrayLength);

            if (subArrayLength != 0) {
                for (int i = 0; i < arrayLength; i++) {
                    for (int j = 0; j < subArrayLength; j++) {
                        stream.writeFloat(value[i][j]);
                    }
                }
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing float 2D array", e);
        }
    }

    /**
     * Uses the same checks and header; each element is encoded as in writeDouble.
     */
    public void writeDouble2DArray(double[][] value) throws BasicTypeIOException {
        Helper.validateNull(value, "Double 2D array to be written");

        int arrayLength = value.length;
        int subArrayLength = 0;

        int current;
        for (int i = 0; i < arrayLength; i++) {
            Helper.validateNull(value[i], "Sub-array at index " + i + " of Double 2D array");
            current = value[i].length;
            if (i == 0) {
                subArrayLength = current;
            } else {
                if (current != subArrayLength) {
                    throw new IllegalArgumentException(MessageFormat.format(
                        "Double 2D array should not contain sub-arrays with different length. " +
                            "The length of first sub-array is: {0}, but the length of sub-array at index {1} " +
                            "is: {2}.", subArrayLength + "", i + "", current + ""));
                }
            }
        }

        try {
            stream.writeInt(arrayLength);
            stream.writeInt(subArrayLength);

            if (subArrayLength != 0) {
                for (int i = 0; i < arrayLength; i++) {
                    for (int j = 0; j < subArrayLength; j++) {
                        stream.writeDouble(value[i][j]);
                    }
                }
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing double 2D array", e);
        }
    }

    /**
     * In addition to the rectangular check, every string is null-checked, so one null element
     * anywhere stops the write before the header.
     */
    public void writeString2DArray(String[][] value, String encoding) throws BasicTypeIOException {
        Helper.validateNull(value, "String 2D array to be written");

        int arrayLength = value.length;
        int subArrayLength = 0;

        int current;
        for (int i = 0; i < arrayLength; i++) {
            Helper.validateNull(value[i], "Sub-array at index " + i + " of String 2D array");
            current = value[i].length;
            if (i == 0) {
                subArrayLength = current;
            } else {
                if (current != subArrayLength) {
                    throw new IllegalArgumentException(MessageFormat.format(
                        "String 2D array should not contain sub-arrays with different length. " +
                            "The length of first sub-array is: {0}, but the length of sub-array at index {1} " +
                            "is: {2}.", subArrayLength + "", i + "", current + ""));
                }
            }
            // Runs inside the row loop after the length check, so it uses row 0's just-recorded
            // length for row 0 and the verified common length for every other row.
            for (int j = 0; j < subArrayLength; j++) {
                Helper.validateNull(value[i][j],
                    "String at index " + j + " of sub-array at index " + i + " of String 2D array");
            }
        }

        // The encoding is validated after all null checks, so null rows and null strings are
        // reported before an unsupported encoding.
        encoding = Helper.validateEncoding(encoding);

        try {
            stream.writeInt(arrayLength);
            stream.writeInt(subArrayLength);

            // After the header come rows * cols separately prefixed strings, so the byte size
            // depends on content, not only on the dimensions.
            if (subArrayLength != 0) {
                for (int i = 0; i < arrayLength; i++) {
                    for (int j = 0; j < subArrayLength; j++) {
                        doWriteString(value[i][j], encoding);
                    }
                }
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while writing String 2D array", e);
        }
    }

    /**
     * Closing the DataOutputStream flushes it and then closes the stream that was passed to the
     * constructor.
     */
    public void close() throws BasicTypeIOException {
        try {
            stream.close();
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while closing output stream", e);
        }
    }
}
