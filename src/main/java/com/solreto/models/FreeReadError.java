package com.solreto.models;

/**
 * Error body of a refused free read. missingUserData asks for e-mail, personal number and phone.
 */
public class FreeReadError extends ApiError {
    private boolean missingUserData;

    public FreeReadError(String message) {
        super(message);
    }

    public boolean isMissingUserData() {
        return this.missingUserData;
    }
}
