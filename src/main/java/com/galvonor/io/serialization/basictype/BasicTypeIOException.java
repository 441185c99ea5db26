/*
 * Checked IOException subtype declared by every read, write and skip in the basic-type interfaces.
 */
package com.galvonor.io.serialization.basictype;

import java.io.IOException;

public class BasicTypeIOException extends IOException {
	private static final long serialVersionUID = 8259357672904396889L;

	public BasicTypeIOException(String s) {
		super(s);
	}

	/**
	 * Attaches the cause through initCause after the message-only super call.
	 */
	public BasicTypeIOException(String s, Throwable cause) {
		super(s);
		this.initCause(cause);
	}
}
