/*
 * Declares the reading side of a typed binary format: each Java primitive, strings, and one- and
 * two-dimensional arrays of each, where every read returns the next value and fails with
 * BasicTypeIOException. Every write method of BasicTypeDataOutput has a read here of the matching
 * type, and the string reads also come in a form without an encoding. Besides reads it declares
 * skip methods that pass over a string or array without returning it, and a memory usage limit
 * with a counter that can be read and reset.
 */
package com.galvonor.io.serialization.basictype;

public interface BasicTypeDataInput {
	public boolean readBoolean() throws BasicTypeIOException;

	public char readChar() throws BasicTypeIOException;

	public byte readByte() throws BasicTypeIOException;

	public short readShort() throws BasicTypeIOException;

	public int readInt() throws BasicTypeIOException;

	public long readLong() throws BasicTypeIOException;

	public float readFloat() throws BasicTypeIOException;

	public double readDouble() throws BasicTypeIOException;

	/**
	 * Takes the same encoding parameter as writeString in BasicTypeDataOutput; the overload below
	 * takes none.
	 */
	public String readString(String encoding) throws BasicTypeIOException;

	public String readString() throws BasicTypeIOException;

	/**
	 * Array reads take no argument and return an array, so the reader, not the caller, decides its
	 * size.
	 */
	public boolean[] readBooleanArray() throws BasicTypeIOException;

	public char[] readCharArray() throws BasicTypeIOException;

	public byte[] readByteArray() throws BasicTypeIOException;

	public short[] readShortArray() throws BasicTypeIOException;

	public int[] readIntArray() throws BasicTypeIOException;

	public long[] readLongArray() throws BasicTypeIOException;

	public float[] readFloatArray() throws BasicTypeIOException;

	public double[] readDoubleArray() throws BasicTypeIOException;

	/**
	 * As with readString, there is a form with encoding and one without; the 2D form follows the
	 * same pattern.
	 */
	public String[] readStringArray(String encoding) throws BasicTypeIOException;

	public String[] readStringArray() throws BasicTypeIOException;

	public boolean[][] readBoolean2DArray() throws BasicTypeIOException;

	public char[][] readChar2DArray() throws BasicTypeIOException;

	public byte[][] readByte2DArray() throws BasicTypeIOException;

	public short[][] readShort2DArray() throws BasicTypeIOException;

	public int[][] readInt2DArray() throws BasicTypeIOException;

	public long[][] readLong2DArray() throws BasicTypeIOException;

	public float[][] readFloat2DArray() throws BasicTypeIOException;

	public double[][] readDouble2DArray() throws BasicTypeIOException;

	public String[][] readString2DArray(String encoding) throws BasicTypeIOException;

	public String[][] readString2DArray() throws BasicTypeIOException;

	/**
	 * Declared to throw MemoryUsageLimitExceededException, a BasicTypeIOException subtype, so
	 * callers can catch the limit case apart from other read failures.
	 */
	public void setMemoryUsageLimit(long bytes) throws MemoryUsageLimitExceededException;

	public long getMemoryUsageLimit();

	public void resetMemoryUsageCounter();

	public long getMemoryUsage();

	/**
	 * The only skip that takes a count and returns an int; each other skip takes no argument and
	 * passes over one whole string or array, and the fixed-size scalars have no skip of their own.
	 */
	public int skipBytes(int count) throws BasicTypeIOException;

	/**
	 * Has no encoding parameter, unlike readString(String), and the same holds for the string
	 * array skips.
	 */
	public void skipString() throws BasicTypeIOException;

	public void skipBooleanArray() throws BasicTypeIOException;

	public void skipCharArray() throws BasicTypeIOException;

	public void skipByteArray() throws BasicTypeIOException;

	public void skipShortArray() throws BasicTypeIOException;

	public void skipIntArray() throws BasicTypeIOException;

	public void skipLongArray() throws BasicTypeIOException;

	public void skipFloatArray() throws BasicTypeIOException;

	public void skipDoubleArray() throws BasicTypeIOException;

	public void skipStringArray() throws BasicTypeIOException;

	public void skipBoolean2DArray() throws BasicTypeIOException;

	public void skipChar2DArray() throws BasicTypeIOException;

	public void skipByte2DArray() throws BasicTypeIOException;

	public void skipShort2DArray() throws BasicTypeIOException;

	public void skipInt2DArray() throws BasicTypeIOException;

	public void skipLong2DArray() throws BasicTypeIOException;

	public void skipFloat2DArray() throws BasicTypeIOException;

	public void skipDouble2DArray() throws BasicTypeIOException;

	public void skipString2DArray() throws BasicTypeIOException;
}
