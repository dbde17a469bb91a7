// Stand-in for Login with Amazon's AuthError: a failed authorization call and its type.
package com.amazon.identity.auth.device;

public class AuthError extends Exception {
    /**
     * The real enum holds many more error types.
     */
    public enum ERROR_TYPE {
        ERROR_UNAUTHORIZED(1);

        private final int value;

        ERROR_TYPE(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private final ERROR_TYPE type;

    public AuthError(String message, ERROR_TYPE type) {
        super(message);
        this.type = type;
    }

    public ERROR_TYPE getType() {
        return type;
    }

    @Override
    public String toString() {
        return "AuthError: " + type + " " + getMessage();
    }
}
