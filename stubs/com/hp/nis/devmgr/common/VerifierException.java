// Stand-in for the device manager's verification failure, with an error code.
package com.hp.nis.devmgr.common;

public class VerifierException extends Exception {
    public static final int DUPLICATE_ERROR = 1;
    private final int m_errorCode;

    public VerifierException(String msg, int errorCode) {
        super(msg);
        m_errorCode = errorCode;
    }

    public int getErrorCode() {
        return m_errorCode;
    }
}
