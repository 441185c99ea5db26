/*
 * Declares the writing side of the format that BasicTypeDataInput reads: each Java primitive,
 * strings, and one- and two-dimensional arrays of each, with every write failing with
 * BasicTypeIOException. It has no skip methods or memory limit, which appear only on the reading
 * side.
 */
package com.galvonor.io.serialization.basictype;

public interface BasicTypeDataOutput {
	/**
	 * Scalar writes take only the value, and the matching read on BasicTypeDataInput returns the
	 * same type.
	 */
	public void writeBoolean(boolean v) throws BasicTypeIOException;

	public void writeChar(char v) throws BasicTypeIOException;

	public void writeByte(byte v) throws BasicTypeIOException;

	public void writeShort(short v) throws BasicTypeIOException;

	public void writeInt(int v) throws BasicTypeIOException;

	public void writeLong(long v) throws BasicTypeIOException;

	public void writeFloat(float v) throws BasicTypeIOException;

	public void writeDouble(double v) throws BasicTypeIOException;

	/**
	 * Unlike the reader, there is no overload without encoding, so every string write must supply
	 * one.
	 */
	public void writeString(String v, String encoding) throws BasicTypeIOException;

	/**
	 * Arrays are passed whole, with no offset or length, so the entire array is the value written.
	 */
	public void writeBooleanArray(boolean[] v) throws BasicTypeIOException;

	public void writeCharArray(char[] v) throws BasicTypeIOException;

	public void writeByteArray(byte[] v) throws BasicTypeIOException;

	public void writeShortArray(short[] v) throws BasicTypeIOException;

	public void writeIntArray(int[] v) throws BasicTypeIOException;

	public void writeLongArray(long[] v) throws BasicTypeIOException;

	public void writeFloatArray(float[] v) throws BasicTypeIOException;

	public void writeDoubleArray(double[] v) throws BasicTypeIOException;

	/**
	 * The encoding is required here as well, matching readStringArray(String encoding) on the reader side.
	 */
	public void writeStringArray(String[] v, String encoding) throws BasicTypeIOException;

	/**
	 * Two-dimensional arrays are Java arrays of arrays, whose rows may differ in length, and these
	 * signatures set no rule on row sizes.
	 */
	public void writeBoolean2DArray(boolean[][] v) throws BasicTypeIOException;

	public void writeChar2DArray(char[][] v) throws BasicTypeIOException;

	public void writeByte2DArray(byte[][] v) throws BasicTypeIOException;

	public void writeShort2DArray(short[][] v) throws BasicTypeIOException;

	public void writeInt2DArray(int[][] v) throws BasicTypeIOException;

	public void writeLong2DArray(long[][] v) throws BasicTypeIOException;

	public void writeFloat2DArray(float[][] v) throws BasicTypeIOException;

	public void writeDouble2DArray(double[][] v) throws BasicTypeIOException;

	/**
	 * The 2D string write likewise has no form without encoding.
	 */
	public void writeString2DArray(String[][] v, String encoding) throws BasicTypeIOException;

}
