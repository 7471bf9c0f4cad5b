package com.linecorp.linesdk;

/**
 * Stand-in for the LINE SDK's access token (LINE's app and servers can't be had here): the token
 * and the time at which it expires.
 */
public class LineAccessToken {

    private final String accessToken;
    private final long estimatedExpirationTimeMillis;


    /**
     * Takes the absolute expiry time, unlike the LINE SDK, whose constructor takes the lifetime
     * and the issue time.
     */
    public LineAccessToken(String accessToken, long estimatedExpirationTimeMillis) {
        this.accessToken = accessToken;
        this.estimatedExpirationTimeMillis = estimatedExpirationTimeMillis;
    }


    public String getAccessToken() {
        return accessToken;
    }


    public long getEstimatedExpirationTimeMillis() {
        return estimatedExpirationTimeMillis;
    }

}
