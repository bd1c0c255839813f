/*
 * Checked exception for ADB connection and protocol errors, with constructors mirroring
 * Exception's message and cause forms.
 */
package com.example.seccondscreen.adb;

/**
 * ADB连接/协议相关异常
 */
public class AdbException extends Exception {
    public AdbException() {
        super();
    }

    public AdbException(String message) {
        super(message);
    }

    public AdbException(String message, Throwable cause) {
        super(message, cause);
    }

    public AdbException(Throwable cause) {
        super(cause);
    }
}
