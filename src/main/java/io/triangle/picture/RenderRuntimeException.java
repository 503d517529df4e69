package io.triangle.picture;

/**
 * Unchecked exception that wraps the cause of a failure.
 */

public class RenderRuntimeException extends RuntimeException {
	public RenderRuntimeException(Throwable throwable) {
		super(throwable);
	}

}
