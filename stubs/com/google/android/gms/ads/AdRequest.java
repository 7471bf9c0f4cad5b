package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the ads SDK's ad request (the ads service can't be had here): it carries the test
 * devices that were added to it.
 */
public class AdRequest {

    private final Set<String> testDevices;


    private AdRequest(Set<String> testDevices) {
        this.testDevices = testDevices;
    }


    public boolean isTestDevice(String deviceId) {
        return testDevices.contains(deviceId);
    }


    public static class Builder {

        private final Set<String> testDevices = new HashSet<String>();


        public Builder addTestDevice(String deviceId) {
            testDevices.add(deviceId);
            return this;
        }


        public AdRequest build() {
            return new AdRequest(new HashSet<String>(testDevices));
        }

    }

}
