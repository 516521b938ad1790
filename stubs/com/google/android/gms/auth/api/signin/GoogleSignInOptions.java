// Stand-in for the Google Sign-In options: e is the default, the Builder's calls change nothing.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {

    public static final GoogleSignInOptions e = new GoogleSignInOptions();

    public static class Builder {

        /**
         * Ignores the options and every call, unlike the Play services builder.
         */
        public Builder(GoogleSignInOptions options) {
        }

        public Builder a() {
            return this;
        }

        public Builder b() {
            return this;
        }

        public Builder c() {
            return this;
        }

        public GoogleSignInOptions d() {
            return new GoogleSignInOptions();
        }
    }
}
