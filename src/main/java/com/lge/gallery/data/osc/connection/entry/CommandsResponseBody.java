package com.lge.gallery.data.osc.connection.entry;

/**
 * The common part of every answer to /osc/commands/execute. state is "done", "inProgress" or
 * "error"; error is set only in the last case.
 */
public class CommandsResponseBody {
    public static final String STATE_ERROR = "error";

    private String name;
    private String state;
    private Error error;

    public String getName() {
        return name;
    }

    public String getState() {
        return state;
    }

    public Error getError() {
        return error;
    }

    /**
     * The code and message of a failed command, for example "invalidParameterValue".
     */
    public static class Error {
        private String code;
        private String message;

        public String getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }
    }
}
