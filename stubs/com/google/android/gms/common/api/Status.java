// Stand-in for a Google API call status: the stand-in calls always succeed.
package com.google.android.gms.common.api;

public class Status {

    /**
     * Always true here, unlike Play services.
     */
    public boolean isSuccess() {
        return true;
    }
}
