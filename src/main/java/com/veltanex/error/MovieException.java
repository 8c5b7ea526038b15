package com.veltanex.error;

/**
 * A movie that can't be handed out, with the reason's code.
 */
public class MovieException extends Exception {

    public static final int INVALID_PARAM = 1;
    public static final int NOT_FOUND = 2;

    private final int code;

    public MovieException(int code) {
        super(code == INVALID_PARAM ? "invalid parameter" : code == NOT_FOUND ? "movie not found" : "movie error " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
