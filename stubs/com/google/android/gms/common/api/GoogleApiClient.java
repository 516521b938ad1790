// Stand-in for the Google API client: building it connects nothing; g() (disconnect) does nothing.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
    }

    public void g() {
    }

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder enableAutoManage(Activity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public Builder a(Object api, Object options) {
            return this;
        }

        /**
         * Never connects, unlike a Play services client set to auto-manage.
         */
        public GoogleApiClient b() {
            return new GoogleApiClient();
        }
    }
}
