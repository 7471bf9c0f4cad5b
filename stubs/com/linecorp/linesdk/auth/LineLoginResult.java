package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.LineProfile;

/**
 * Stand-in for the LINE SDK's login result: successful when it carries a credential.
 */
public class LineLoginResult {

    private final LineCredential lineCredential;
    private final LineProfile lineProfile;


    public LineLoginResult(LineCredential lineCredential, LineProfile lineProfile) {
        this.lineCredential = lineCredential;
        this.lineProfile = lineProfile;
    }


    /**
     * Success here means a credential is present; the SDK judges by response code.
     */
    public boolean isSuccess() {
        return lineCredential != null;
    }


    public LineCredential getLineCredential() {
        return lineCredential;
    }


    public LineProfile getLineProfile() {
        return lineProfile;
    }

}
