/*
 * Unchecked exception a pose throws to abort its check, such as RollPose on a wrong roll.
 */
package com.torrenex.sdk.exception;

public class PoseException extends RuntimeException {
	private static final long serialVersionUID = 6881608948372082871L;

	public PoseException(String detailMessage) {
		super(detailMessage);
	}

}
