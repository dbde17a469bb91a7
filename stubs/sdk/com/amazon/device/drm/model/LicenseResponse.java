// Stand-in for Amazon Appstore DRM's LicenseResponse: the licence status (the stand-in only refuses).
package com.amazon.device.drm.model;

public final class LicenseResponse {
    /**
     * The real enum also has LICENSED and error statuses, which this stub never gives.
     */
    public enum RequestStatus { NOT_LICENSED }

    private final RequestStatus requestStatus;

    public LicenseResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    @Override
    public String toString() {
        return "LicenseResponse{requestStatus=" + requestStatus + "}";
    }
}
