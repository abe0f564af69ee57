package de.syrero.android.core.util;

import java.io.IOException;

/**
 * An IOException of an HTTP request with the status code of its response (0 when none came).
 */
public class HttpIOException extends IOException {

	public final int status;

	public HttpIOException( String message, Throwable cause, int status ) {
		super( message, cause );
		this.status = status;
	}
}
