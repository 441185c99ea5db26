/*
 * BasicTypeIOException subtype that only setMemoryUsageLimit declares, letting callers catch the
 * limit case separately.
 */
package com.galvonor.io.serialization.basictype;

public class MemoryUsageLimitExceededException extends BasicTypeIOException {
	private static final long serialVersionUID = 2885787649105858286L;

	public MemoryUsageLimitExceededException(String s) {
		super(s);
	}

	public MemoryUsageLimitExceededException(String s, Throwable cause) {
		super(s, cause);
	}

}
