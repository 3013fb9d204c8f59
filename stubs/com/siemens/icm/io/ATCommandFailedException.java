// Stand-in for the TC65 module's API type: an AT command that the module could not carry out.
package com.siemens.icm.io;

public class ATCommandFailedException extends Exception {
    public ATCommandFailedException(String message) {
        super(message);
    }
}
