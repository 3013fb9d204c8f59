/*
 * Checked exception that carries only an integer error code, set once through the constructor.
 */
package main;

public class SPG74xException extends Exception{
	private int errorCode = 0;
	
	public int getErrorCode() {      	
    	return errorCode;
	}

	private void setErrorCode(int code) {        	
    	this.errorCode = code;
	}

	public SPG74xException (int error){        	
		this.setErrorCode(error);
	}
}
