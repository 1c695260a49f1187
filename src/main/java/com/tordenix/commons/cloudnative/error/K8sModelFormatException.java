/*
 * Checked exception that keeps its message in its own field instead of handing it to Exception.
 */
package com.tordenix.commons.cloudnative.error;

public class K8sModelFormatException extends Exception {

	private static final long serialVersionUID = -4982239169119950847L;
	
	
	private String message;

    public K8sModelFormatException(String message) {
    	this.message = message;
    }

	/**
	 * Needed because the constructor never calls super with the message, so the inherited getter
	 * would return null.
	 */
	@Override
	public String getMessage() {
		return message;
	}
    
    
}
