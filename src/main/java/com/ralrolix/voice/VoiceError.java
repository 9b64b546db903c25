package com.ralrolix.voice;

/**
 * An error the speech engine reports as JSON; it is only logged.
 */
public class VoiceError {
    private int code;
    private String message;

    @Override
    public String toString() {
        return "VoiceError{code=" + code + ", message=" + message + "}";
    }
}
