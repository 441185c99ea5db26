package com.galvonor.io.serialization.basictype.impl;

import com.galvonor.io.serialization.basictype.BasicTypeDataInput;
import com.galvonor.io.serialization.basictype.BasicTypeIOException;
import com.galvonor.io.serialization.basictype.MemoryUsageLimitExceededException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * This implementation is a wrapper of java io <code>DataInputStream</code>.
 * The main difference is the convenience to serialize collection of basic data,
 * especially the 1D arrays and 2D arrays of basic data and String.
 * </p>
 * <p>
 * This class does some additional check of the memory usage against a configurable limit.
 * </p>
 * <p>
 * This class also defines a lot of internal low-level methods to support its functionalities.
 * </p>
 *
 * Thread Safety: This class is not thread-safe.
 */
public class BasicTypeDataInputImpl implements BasicTypeDataInput {
    private static final int BOOLEAN_LENGTH = 1;
    private static final int CHAR_LENGTH = 2;
    private static final int BYTE_LENGTH = 1;
    private static final int SHORT_LENGTH = 2;
    private static final int INT_LENGTH = 4;
    private static final int LONG_LENGTH = 8;
    private static final int FLOAT_LENGTH = 4;
    private static final int DOUBLE_LENGTH = 8;
    private static final int BOOLEAN_SHIFT_BITS = 0;
    private static final int CHAR_SHIFT_BITS = 1;
    private static final int BYTE_SHIFT_BITS = 0;
    private static final int SHORT_SHIFT_BITS = 1;
    private static final int INT_SHIFT_BITS = 2;
    private static final int LONG_SHIFT_BITS = 3;
    private static final int FLOAT_SHIFT_BITS = 2;
    private static final int DOUBLE_SHIFT_BITS = 3;

    private final DataInputStream stream;
    private long memoryUsage = 0;
    private long memoryUsageLimit;

    public BasicTypeDataInputImpl(InputStream stream) {
        this(stream, Long.MAX_VALUE);
    }

    public BasicTypeDataInputImpl(InputStream stream, long memoryUsageLimit) {
        Helper.validateNull(stream, "The input stream");

        validateLimit(memoryUsageLimit);

        this.memoryUsageLimit = memoryUsageLimit;
        this.stream = new DataInputStream(stream);
    }

    private static void validateLimit(long limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Memory usage limit must be positive(>0), but is: " + limit);
        }
    }

    private long checkMemoryUsageLimitExceeded(long bytesToRead)
            throws MemoryUsageLimitExceededException {
        long availableMemory = memoryUsageLimit - memoryUsage;
        if (bytesToRead > availableMemory) {
            throw new MemoryUsageLimitExceededException(
                    MessageFormat.format("Memory usage limit exceeded: BytesToRead:{0} > AvailableMemory:{1}.",
                            bytesToRead + "", availableMemory + ""));
        }
        return memoryUsage + bytesToRead;
    }

    private long checkMemoryUsageLimitExceeded(long elementsCount, int bitsToLeftShift)
            throws MemoryUsageLimitExceededException {
        long highBitsToMove = (elementsCount >>> (64 - bitsToLeftShift - 1));
        if (highBitsToMove != 0) {
            throw new MemoryUsageLimitExceededException(
                    MessageFormat.format("Memory usage overflows: ElementsCount:{0} * ElementSize:{1} > Long.MAX_VALUE",
                            elementsCount + "", ((int) Math.pow(2, bitsToLeftShift)) + ""));
        }
        return checkMemoryUsageLimitExceeded(elementsCount << bitsToLeftShift);
    }

    /**
     * <p>
     * Gets a boolean value from the stream.
     * </p>
     *
     * @return the boolean value
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public boolean readBoolean() throws BasicTypeIOException {
        long newMemoryUsage = checkMemoryUsageLimitExceeded(BOOLEAN_LENGTH);
        try {
            boolean result = stream.readBoolean();
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading boolean", e);
        }
    }

    /**
     * <p>
     * Gets a char value from the stream.
     * </p>
     *
     * @return the char value
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public char readChar() throws BasicTypeIOException {
        long newMemoryUsage = checkMemoryUsageLimitExceeded(CHAR_LENGTH);
        try {
            char result = stream.readChar();
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading char", e);
        }
    }

    /**
     * <p>
     * Gets a byte value from the stream.
     * </p>
     *
     * @return the byte value
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public byte readByte() throws BasicTypeIOException {
        long newMemoryUsage = checkMemoryUsageLimitExceeded(BYTE_LENGTH);
        try {
            byte result = stream.readByte();
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading byte", e);
        }
    }

    /**
     * <p>
     * Gets a short value from the stream.
     * </p>
     *
     * @return the short value
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public short readShort() throws BasicTypeIOException {
        long newMemoryUsage = checkMemoryUsageLimitExceeded(SHORT_LENGTH);
        try {
            short result = stream.readShort();
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading short", e);
        }
    }

    /**
     * <p>
     * Gets an int value from the stream.
     * </p>
     *
     * @return the int value
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public int readInt() throws BasicTypeIOException {
        long newMemoryUsage = checkMemoryUsageLimitExceeded(INT_LENGTH);
        try {
            int result = stream.readInt();
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading int", e);
        }
    }

    /**
     * <p>
     * This method is low-level, which reads a positive int value
     * from the stream and counts the memory usage, however, it does not wrap
     * the possible IOException with BasicTypeIOException.
     * </p>
     *
     * @param usage the description of the usage of the positive int value, which is used
     * in the possible exception message in case the read value is negative
     *
     * @return the read int value
     *
     * @throws IOException possible IOException
     * @throws BasicTypeIOException if read value is negative
     */
    private int doReadPositiveIntWithCountMemory(String usage) throws IOException {
        // firstly check memory used up
        long newMemoryUsage = checkMemoryUsageLimitExceeded(INT_LENGTH);
        int result = stream.readInt();
        memoryUsage = newMemoryUsage;
        if (result < 0) {
            throw new BasicTypeIOException(usage + " is negative: " + result);
        }
        return result;
    }

    /**
     * <p>
     * This method is low-level, which reads a positive int value
     * from the stream and does not count the memory usage, however, it does not wrap
     * the possible IOException with BasicTypeIOException.
     * </p>
     *
     * @param usage the description of the usage of the positive int value, which is used
     * in the possible exception message in case the read value is negative
     *
     * @return the read int value
     *
     * @throws IOException possible IOException
     * @throws BasicTypeIOException if read value is negative
     */
    private int doReadPositiveIntWithoutCountMemory(String usage) throws IOException {
        int result = stream.readInt();
        if (result < 0) {
            throw new BasicTypeIOException(usage + " is negative: " + result);
        }
        return result;
    }

    /**
     * <p>
     * Gets a long value from the stream.
     * </p>
     *
     * @return the long value
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public long readLong() throws BasicTypeIOException {
        long newMemoryUsage = checkMemoryUsageLimitExceeded(LONG_LENGTH);
        try {
            long result = stream.readLong();
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading long", e);
        }
    }

    /**
     * <p>
     * Gets a float value from the stream.
     * </p>
     *
     * @return the float value
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public float readFloat() throws BasicTypeIOException {
        long newMemoryUsage = checkMemoryUsageLimitExceeded(FLOAT_LENGTH);
        try {
            float result = stream.readFloat();
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading float", e);
        }
    }

    /**
     * <p>
     * Gets a double value from the stream.
     * </p>
     *
     * @return the double value
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public double readDouble() throws BasicTypeIOException {
        long newMemoryUsage = checkMemoryUsageLimitExceeded(DOUBLE_LENGTH);
        try {
            double result = stream.readDouble();
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading double", e);
        }
    }

    /**
     * <p>
     * Gets a string encoded by the specified character encoding from the stream.
     * </p>
     *
     * @return the string
     *
     * @param encoding the IANA-specified character encoding
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public String readString(String encoding) throws BasicTypeIOException {
        encoding = Helper.validateEncoding(encoding);
        try {
            return doReadString(encoding);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading String", e);
        }
    }

    /**
     * <p>
     * Gets a string encoded by the default encoding from the stream.
     * </p>
     *
     * @return the string
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public String readString() throws BasicTypeIOException {
        return readString(null);
    }

    /**
     * <p>
     * This method reads the string using the specified encoding,
     * it is low-level so it does not wrap the possible IOException
     * with BasicTypeIOException.
     * </p>
     *
     * @param validEncoding the IANA-specified character encoding, which is
     * validated already
     *
     * @return the string
     *
     * @throws IOException possible IOException
     */
    private String doReadString(String validEncoding) throws IOException {
        byte[] data = doReadByteArray();
        return data.length == 0 ? "" : new String(data, validEncoding);
    }

    /**
     * <p>
     * Reads the given number of strings, growing the result as the elements are read.
     * </p>
     *
     * @param count the number of strings to read
     * @param validEncoding the IANA-specified character encoding, which is validated already
     *
     * @return the strings read
     *
     * @throws IOException possible IOException
     */
    private String[] doReadStrings(int count, String validEncoding) throws IOException {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < count; i++) {
            list.add(doReadString(validEncoding));
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * <p>
     * Gets an 1D byte array from the stream. This method reads the array data and
     * counts the memory usage, but it does not wrap the IOException with BasicTypeIOException,
     * so it is low-level.
     * </p>
     *
     * @return the 1D byte array
     *
     * @throws IOException possible IOException
     */
    private byte[] doReadByteArray() throws IOException {
        int arrayLength = doReadPositiveIntWithCountMemory("Length of byte array");
        if (arrayLength == 0) {
            return new byte[0];
        }
        long newMemoryUsage = checkMemoryUsageLimitExceeded(arrayLength);
        byte[] data = new byte[arrayLength];
        stream.readFully(data);
        memoryUsage = newMemoryUsage;
        return data;
    }

    /**
     * <p>
     * Gets an 1D byte array from the stream.
     * It uses the low-level method doReadByteArray.
     * </p>
     *
     * @return the 1D byte array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public byte[] readByteArray() throws BasicTypeIOException {
        try {
            return doReadByteArray();
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading byte array", e);
        }
    }

    /**
     * <p>
     * Gets an 1D boolean array from the stream.
     * </p>
     *
     * @return the 1D boolean array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public boolean[] readBooleanArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of boolean array");
            if (arrayLength == 0) {
                return new boolean[0];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(arrayLength);
            boolean[] result = new boolean[arrayLength];
            for (int i = 0; i < arrayLength; i++) {
                result[i] = stream.readBoolean();
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading boolean array", e);
        }
    }

    /**
     * <p>
     * Gets an 1D char array from the stream.
     * </p>
     *
     * @return the 1D char array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public char[] readCharArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of char array");
            if (arrayLength == 0) {
                return new char[0];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(((long) arrayLength) << CHAR_SHIFT_BITS);
            char[] result = new char[arrayLength];
            for (int i = 0; i < arrayLength; i++) {
                result[i] = stream.readChar();
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading char array", e);
        }
    }

    /**
     * <p>
     * Gets an 1D short array from the stream.
     * </p>
     *
     * @return the 1D short array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public short[] readShortArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of short array");
            if (arrayLength == 0) {
                return new short[0];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(((long) arrayLength) << SHORT_SHIFT_BITS);
            short[] result = new short[arrayLength];
            for (int i = 0; i < arrayLength; i++) {
                result[i] = stream.readShort();
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading short array", e);
        }
    }

    /**
     * <p>
     * Gets an 1D int array from the stream.
     * </p>
     *
     * @return the 1D int array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public int[] readIntArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of int array");
            if (arrayLength == 0) {
                return new int[0];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(((long) arrayLength) << INT_SHIFT_BITS);
            int[] result = new int[arrayLength];
            for (int i = 0; i < arrayLength; i++) {
                result[i] = stream.readInt();
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading int array", e);
        }
    }

    /**
     * <p>
     * Gets an 1D long array from the stream.
     * </p>
     *
     * @return the 1D long array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public long[] readLongArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of long array");
            if (arrayLength == 0) {
                return new long[0];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(((long) arrayLength) << LONG_SHIFT_BITS);
            long[] result = new long[arrayLength];
            for (int i = 0; i < arrayLength; i++) {
                result[i] = stream.readLong();
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading long array", e);
        }
    }

    /**
     * <p>
     * Gets an 1D float array from the stream.
     * </p>
     *
     * @return the 1D float array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public float[] readFloatArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of float array");
            if (arrayLength == 0) {
                return new float[0];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(((long) arrayLength) << FLOAT_SHIFT_BITS);
            float[] result = new float[arrayLength];
            for (int i = 0; i < arrayLength; i++) {
                result[i] = stream.readFloat();
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading float array", e);
        }
    }

    /**
     * <p>
     * Gets an 1D double array from the stream.
     * </p>
     *
     * @return the 1D double array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public double[] readDoubleArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of double array");
            if (arrayLength == 0) {
                return new double[0];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(((long) arrayLength) << DOUBLE_SHIFT_BITS);
            double[] result = new double[arrayLength];
            for (int i = 0; i < arrayLength; i++) {
                result[i] = stream.readDouble();
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading double array", e);
        }
    }

    /**
     * <p>
     * Gets an 1D String array from the stream.
     * </p>
     *
     * @return the 1D String array
     *
     * @param encoding the IANA-specified character encoding
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public String[] readStringArray(String encoding) throws BasicTypeIOException {
        encoding = Helper.validateEncoding(encoding);
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of String array");
            if (arrayLength == 0) {
                return new String[0];
            }
            return doReadStrings(arrayLength, encoding);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading String array", e);
        }
    }

    /**
     * <p>
     * Gets an 1D String array from the stream. The String elements are encoded by
     * the default encoding.
     * </p>
     *
     * @return the 1D String array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public String[] readStringArray() throws BasicTypeIOException {
        return readStringArray(null);
    }

    /**
     * <p>
     * Gets an 2D boolean array from the stream.
     * </p>
     *
     * @return the 2D boolean array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public boolean[][] readBoolean2DArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of boolean 2D array");
            int subArrayLength = doReadPositiveIntWithCountMemory("Length of boolean sub-array");
            if (arrayLength == 0 || subArrayLength == 0) {
                checkMemoryUsageLimitExceeded(arrayLength);
                return new boolean[arrayLength][subArrayLength];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(((long) arrayLength) * subArrayLength);
            boolean[][] result = new boolean[arrayLength][subArrayLength];
            for (int i = 0; i < arrayLength; i++) {
                for (int j = 0; j < subArrayLength; j++) {
                    result[i][j] = stream.readBoolean();
                }
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading boolean 2D array", e);
        }
    }

    /**
     * <p>
     * Gets an 2D char array from the stream.
     * </p>
     *
     * @return the 2D char array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public char[][] readChar2DArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of char 2D array");
            int subArrayLength = doReadPositiveIntWithCountMemory("Length of char sub-array");
            if (arrayLength == 0 || subArrayLength == 0) {
                checkMemoryUsageLimitExceeded(arrayLength);
                return new char[arrayLength][subArrayLength];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(((long) arrayLength) * subArrayLength << CHAR_SHIFT_BITS);
            char[][] result = new char[arrayLength][subArrayLength];
            for (int i = 0; i < arrayLength; i++) {
                for (int j = 0; j < subArrayLength; j++) {
                    result[i][j] = stream.readChar();
                }
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading char 2D array", e);
        }
    }

    /**
     * <p>
     * Gets an 2D byte array from the stream.
     * </p>
     *
     * @return the 2D byte array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public byte[][] readByte2DArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of byte 2D array");
            int subArrayLength = doReadPositiveIntWithCountMemory("Length of byte sub-array");
            if (arrayLength == 0 || subArrayLength == 0) {
                checkMemoryUsageLimitExceeded(arrayLength);
                return new byte[arrayLength][subArrayLength];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(((long) arrayLength) * subArrayLength);
            byte[][] result = new byte[arrayLength][subArrayLength];
            for (int i = 0; i < arrayLength; i++) {
                stream.readFully(result[i]);
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading byte 2D array", e);
        }
    }

    /**
     * <p>
     * Gets an 2D short array from the stream.
     * </p>
     *
     * @return the 2D short array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public short[][] readShort2DArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of short 2D array");
            int subArrayLength = doReadPositiveIntWithCountMemory("Length of short sub-array");
            if (arrayLength == 0 || subArrayLength == 0) {
                checkMemoryUsageLimitExceeded(arrayLength);
                return new short[arrayLength][subArrayLength];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(((long) arrayLength) * subArrayLength << SHORT_SHIFT_BITS);
            short[][] result = new short[arrayLength][subArrayLength];
            for (int i = 0; i < arrayLength; i++) {
                for (int j = 0; j < subArrayLength; j++) {
                    result[i][j] = stream.readShort();
                }
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading short 2D array", e);
        }
    }

    /**
     * <p>
     * Gets an 2D int array from the stream.
     * </p>
     *
     * @return the 2D int array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public int[][] readInt2DArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of int 2D array");
            int subArrayLength = doReadPositiveIntWithCountMemory("Length of int sub-array");
            if (arrayLength == 0 || subArrayLength == 0) {
                checkMemoryUsageLimitExceeded(arrayLength);
                return new int[arrayLength][subArrayLength];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(((long) arrayLength) * subArrayLength, INT_SHIFT_BITS);
            int[][] result = new int[arrayLength][subArrayLength];
            for (int i = 0; i < arrayLength; i++) {
                for (int j = 0; j < subArrayLength; j++) {
                    result[i][j] = stream.readInt();
                }
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading int 2D array", e);
        }
    }

    /**
     * <p>
     * Gets an 2D long array from the stream.
     * </p>
     *
     * @return the 2D long array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public long[][] readLong2DArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of long 2D array");
            int subArrayLength = doReadPositiveIntWithCountMemory("Length of long sub-array");
            if (arrayLength == 0 || subArrayLength == 0) {
                checkMemoryUsageLimitExceeded(arrayLength);
                return new long[arrayLength][subArrayLength];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(((long) arrayLength) * subArrayLength, LONG_SHIFT_BITS);
            long[][] result = new long[arrayLength][subArrayLength];
            for (int i = 0; i < arrayLength; i++) {
                for (int j = 0; j < subArrayLength; j++) {
                    result[i][j] = stream.readLong();
                }
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading long 2D array", e);
        }
    }

    /**
     * <p>
     * Gets an 2D float array from the stream.
     * </p>
     *
     * @return the 2D float array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public float[][] readFloat2DArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of float 2D array");
            int subArrayLength = doReadPositiveIntWithCountMemory("Length of float sub-array");
            if (arrayLength == 0 || subArrayLength == 0) {
                checkMemoryUsageLimitExceeded(arrayLength);
                return new float[arrayLength][subArrayLength];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(((long) arrayLength) * subArrayLength, FLOAT_SHIFT_BITS);
            float[][] result = new float[arrayLength][subArrayLength];
            for (int i = 0; i < arrayLength; i++) {
                for (int j = 0; j < subArrayLength; j++) {
                    result[i][j] = stream.readFloat();
                }
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading float 2D array", e);
        }
    }

    /**
     * <p>
     * Gets an 2D double array from the stream.
     * </p>
     *
     * @return the 2D double array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public double[][] readDouble2DArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of double 2D array");
            int subArrayLength = doReadPositiveIntWithCountMemory("Length of double sub-array");
            if (arrayLength == 0 || subArrayLength == 0) {
                checkMemoryUsageLimitExceeded(arrayLength);
                return new double[arrayLength][subArrayLength];
            }
            long newMemoryUsage = checkMemoryUsageLimitExceeded(((long) arrayLength) * subArrayLength, DOUBLE_SHIFT_BITS);
            double[][] result = new double[arrayLength][subArrayLength];
            for (int i = 0; i < arrayLength; i++) {
                for (int j = 0; j < subArrayLength; j++) {
                    result[i][j] = stream.readDouble();
                }
            }
            memoryUsage = newMemoryUsage;
            return result;
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading double 2D array", e);
        }
    }

    /**
     * <p>
     * Gets an 2D String array from the stream.
     * </p>
     *
     * @return the 2D String array
     *
     * @param encoding the IANA-specified character encoding
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public String[][] readString2DArray(String encoding) throws BasicTypeIOException {
        encoding = Helper.validateEncoding(encoding);
        try {
            int arrayLength = doReadPositiveIntWithCountMemory("Length of String 2D array");
            int subArrayLength = doReadPositiveIntWithCountMemory("Length of String sub-array");
            if (arrayLength == 0 || subArrayLength == 0) {
                checkMemoryUsageLimitExceeded(arrayLength);
                return new String[arrayLength][subArrayLength];
            }
            List<String[]> rows = new ArrayList<String[]>();
            for (int i = 0; i < arrayLength; i++) {
                rows.add(doReadStrings(subArrayLength, encoding));
            }
            return rows.toArray(new String[rows.size()][]);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while reading String 2D array", e);
        }
    }

    /**
     * <p>
     * Gets an 2D String array from the stream. The String elements are encoded by
     * the default encoding.
     * </p>
     *
     * @return the 2D String array
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public String[][] readString2DArray() throws BasicTypeIOException {
        return readString2DArray(null);
    }

    /**
     * <p>
     * Sets the memory usage limit of IO.
     * </p>
     *
     * @param limit the memory usage limit of IO. It should be positive(>0).
     *
     * @throws IllegalArgumentException if <code>limit<=0</code>
     *
     * @throws MemoryUsageLimitExceededException if the limit is exceeded/
     * Note: even if the limit does not exceed, this method is not atomic,
     * it still changes the limit, so there is possibility that the limit
     * exceeds afterwards.
     */
    public void setMemoryUsageLimit(long limit) throws MemoryUsageLimitExceededException {
        validateLimit(limit);
        if (memoryUsage > limit) {
            throw new MemoryUsageLimitExceededException(
                    MessageFormat.format("Memory usage limit was exceeded: {0} > {1}.",
                            memoryUsage + "", limit + ""));
        }
        memoryUsageLimit = limit;
    }

    /**
     * <p>
     * Gets the memory usage limit of IO.
     * </p>
     *
     * @return the memory usage limit of IO
     */
    public long getMemoryUsageLimit() {
        return memoryUsageLimit;
    }

    /**
     * <p>
     * Resets the memory usage counter(for debug).
     * </p>
     */
    public void resetMemoryUsageCounter() {
        memoryUsage = 0;
    }

    /**
     * <p>
     * Gets the memory usage counter of IO(for debug).
     * </p>
     *
     * @return the memory usage counter of IO
     */
    public long getMemoryUsage() {
        return memoryUsage;
    }

    /**
     * <p>
     * This method skips the specified number of bytes, the skipped
     * bytes will not be used to increase the memory usage.
     * </p>
     *
     * @param number the number of bytes to be skipped, including 0
     *
     * @return the actual number of bytes that were successfully skipped
     *
     * @throws IllegalArgumentException if <code>number < 0</code>
     * @throws BasicTypeIOException if any other error occurs
     */
    public int skipBytes(int number) throws BasicTypeIOException {
        if (number < 0) {
            throw new IllegalArgumentException("The number of bytes to be skipped must be positive(>=0), but is: " + number);
        }

        try {
            return stream.skipBytes(number);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while skipping bytes", e);
        }
    }

    /**
     * <p>
     * General method to skip String from stream, no random access support needed.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipString() throws BasicTypeIOException {
        doSkipArray(BYTE_LENGTH, BYTE_SHIFT_BITS, "String");
    }

    /**
     * <p>
     * This method skips the specified number of bytes and checks
     * the actual number of bytes skipped vs. the expected number.
     * </p>
     *
     * @param number the number of bytes to be skipped
     *
     * @throws IOException possible IOException
     * @throws BasicTypeIOException if the actual number of bytes skipped does not match
     * the expected number.
     */
    private void doSkipBytesWithChecking(int number) throws IOException {
        int actual = stream.skipBytes(number);
        if (actual != number) {
            throw new BasicTypeIOException(
                    MessageFormat.format("The actual number of bytes skipped does not match: Actual:{0} != Expected:{1}",
                            actual + "", number+""));
        }
    }

    /**
     * <p>
     * This method accepts the elements count to be skipped, bytes size in
     * power of 2, the bits to left shift to get the size of each element.
     * </p>
     *
     * @param elementsCount the number of elements to be skipped
     * @param elementSize the size of each element, in byte, in power of 2
     * @param bitsToLeftShift the bits left shift to get the size of each element,
     * used to detect overflow
     *
     * @throws IOException possible IOException
     * @throws BasicTypeIOException if the actual number of bytes skipped does not match
     * the expected number.
     */
    private void doSkipElements(long elementsCount, int elementSize, int bitsToLeftShift)
        throws IOException {
        long highBitsToMove = (elementsCount >>> (64 - bitsToLeftShift - 1));
        long bytesToSkip = elementsCount << bitsToLeftShift;

        if (highBitsToMove != 0 || bytesToSkip > Integer.MAX_VALUE) {
            // overflow case detected from a long point of view,
            // just recursion
            int divCount = (int) (elementsCount / Integer.MAX_VALUE);
            int modCount = (int) (elementsCount % Integer.MAX_VALUE);
            for (int i = 0; i < divCount; i++) {
                for (int j = 0; j < elementSize; j++) {
                    doSkipBytesWithChecking(Integer.MAX_VALUE);
                }
            }
            doSkipElements(((long) modCount) << bitsToLeftShift, BYTE_LENGTH, BYTE_SHIFT_BITS);
        } else {
            // non-overflow case
            doSkipBytesWithChecking((int) bytesToSkip);
        }
    }

    /**
     * <p>
     * General method to skip an 1D array from stream, no random access support needed, it reads
     * the arrayLength and then uses doSkipElements() to skip.
     * </p>
     *
     * @param elementSize the size of each element, in byte, in power of 2
     * @param bitsToLeftShift the bits left shift to get the size of each element,
     * used to detect overflow
     * @param rep the description of the array, used by possible Exception
     *
     * @throws BasicTypeIOException if any error occurs
     */
    private void doSkipArray(int elementSize, int bitsToLeftShift, String rep) throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithoutCountMemory("Length of " + rep);
            doSkipElements(arrayLength, elementSize, bitsToLeftShift);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while skipping " + rep, e);
        }
    }

    /**
     * <p>
     * Skips an 1D boolean array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipBooleanArray() throws BasicTypeIOException {
        doSkipArray(BOOLEAN_LENGTH, BOOLEAN_SHIFT_BITS, "boolean array");
    }

    /**
     * <p>
     * Skips an 1D char array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipCharArray() throws BasicTypeIOException {
        doSkipArray(CHAR_LENGTH, CHAR_SHIFT_BITS, "char array");
    }

    /**
     * <p>
     * Skips an 1D byte array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipByteArray() throws BasicTypeIOException {
        doSkipArray(BYTE_LENGTH, BYTE_SHIFT_BITS, "byte array");
    }

    /**
     * <p>
     * Skips an 1D short array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipShortArray() throws BasicTypeIOException {
        doSkipArray(SHORT_LENGTH, SHORT_SHIFT_BITS, "short array");
    }

    /**
     * <p>
     * Skips an 1D int array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipIntArray() throws BasicTypeIOException {
        doSkipArray(INT_LENGTH, INT_SHIFT_BITS, "int array");
    }

    /**
     * <p>
     * Skips an 1D long array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipLongArray() throws BasicTypeIOException {
        doSkipArray(LONG_LENGTH, LONG_SHIFT_BITS, "long array");
    }

    /**
     * <p>
     * Skips an 1D float array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipFloatArray() throws BasicTypeIOException {
        doSkipArray(FLOAT_LENGTH, FLOAT_SHIFT_BITS, "float array");
    }

    /**
     * <p>
     * Skips an 1D double array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipDoubleArray() throws BasicTypeIOException {
        doSkipArray(DOUBLE_LENGTH, DOUBLE_SHIFT_BITS, "double array");
    }

    /**
     * <p>
     * Skips an 1D String array from the stream. It iterates and skip each String element.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipStringArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithoutCountMemory("Length of String array");
            for (int i = 0; i < arrayLength; i++) {
                doSkipElements(doReadPositiveIntWithoutCountMemory("Length of String"), BYTE_LENGTH,
                        BYTE_SHIFT_BITS);
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while skipping String array", e);
        }
    }

    /**
     * <p>
     * General method to skip a 2D array from stream, no random access support needed, it reads
     * the arrayLength, subArrayLength and then uses doSkipElements() to skip.
     * </p>
     *
     * @param elementSize the size of each element, in byte, in power of 2
     * @param bitsToLeftShift the bits left shift to get the size of each element,
     * used to detect overflow
     * @param rep the description of the array, used by possible Exception
     *
     * @throws BasicTypeIOException if any error occurs
     */
    private void doSkip2DArray(int elementSize, int bitsToLeftShift, String rep) throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithoutCountMemory("Length of " + rep + " 2D array");
            int subArrayLength = doReadPositiveIntWithoutCountMemory("Length of " + rep + " sub-array");
            doSkipElements(((long) arrayLength) * subArrayLength, elementSize, bitsToLeftShift);
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while skipping " + rep + " 2D array", e);
        }
    }

    /**
     * <p>
     * Skips a boolean 2D array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipBoolean2DArray() throws BasicTypeIOException {
        doSkip2DArray(BOOLEAN_LENGTH, BOOLEAN_SHIFT_BITS, "boolean");
    }

    /**
     * <p>
     * Skips a char 2D array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipChar2DArray() throws BasicTypeIOException {
        doSkip2DArray(CHAR_LENGTH, CHAR_SHIFT_BITS, "char");
    }

    /**
     * <p>
     * Skips a byte 2D array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipByte2DArray() throws BasicTypeIOException {
        doSkip2DArray(BYTE_LENGTH, BYTE_SHIFT_BITS, "byte");
    }

    /**
     * <p>
     * Skips a short 2D array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipShort2DArray() throws BasicTypeIOException {
        doSkip2DArray(SHORT_LENGTH, SHORT_SHIFT_BITS, "short");
    }

    /**
     * <p>
     * Skips an int 2D array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipInt2DArray() throws BasicTypeIOException {
        doSkip2DArray(INT_LENGTH, INT_SHIFT_BITS, "int");
    }

    /**
     * <p>
     * Skips a long 2D array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipLong2DArray() throws BasicTypeIOException {
        doSkip2DArray(LONG_LENGTH, LONG_SHIFT_BITS, "long");
    }

    /**
     * <p>
     * Skips a float 2D array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipFloat2DArray() throws BasicTypeIOException {
        doSkip2DArray(FLOAT_LENGTH, FLOAT_SHIFT_BITS, "float");
    }

    /**
     * <p>
     * Skips a double 2D array from the stream.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipDouble2DArray() throws BasicTypeIOException {
        doSkip2DArray(DOUBLE_LENGTH, DOUBLE_SHIFT_BITS, "double");
    }

    /**
     * <p>
     * Skips a String 2D array from the stream. It iterates and skip each String element.
     * </p>
     *
     * @throws BasicTypeIOException if any error occurs
     */
    public void skipString2DArray() throws BasicTypeIOException {
        try {
            int arrayLength = doReadPositiveIntWithoutCountMemory("Length of String 2D array");
            int subArrayLength = doReadPositiveIntWithoutCountMemory("Length of String sub-array");
            for (int i = 0; i < arrayLength; i++) {
                for (int j = 0; j < subArrayLength; j++) {
                    doSkipElements(doReadPositiveIntWithoutCountMemory("Length of String"), BYTE_LENGTH,
                            BYTE_SHIFT_BITS);
                }
            }
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while skipping String 2D array", e);
        }
    }

    /**
     * <p>
     * Closes the associated stream.
     * </p>
     *
     * @throws BasicTypeIOException if any I/O error occurs
     */
    public void close() throws BasicTypeIOException {
        try {
            stream.close();
        } catch (IOException e) {
            throw Helper.wrapIOException("Error occurs while closing input stream", e);
        }
    }
}
