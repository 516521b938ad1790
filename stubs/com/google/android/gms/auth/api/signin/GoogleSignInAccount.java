// Stand-in for a Google account: a() id, c() email, d() display name, g() photo or null.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private final String id;
    private final String email;
    private final String name;
    private final Uri photo;

    public GoogleSignInAccount(String id, String email, String name, Uri photo) {
        this.id = id;
        this.email = email;
        this.name = name;
        this.photo = photo;
    }

    public String a() {
        return id;
    }

    public String c() {
        return email;
    }

    public String d() {
        return name;
    }

    public Uri g() {
        return photo;
    }
}
