// Stand-in for the Facebook profile: a() is the current one (set by a login result, cleared by log out).
package com.facebook;

import android.net.Uri;

public class Profile {

    private static Profile current;

    private final String id;
    private final String name;
    private final String photo;

    Profile(String id, String name, String photo) {
        this.id = id;
        this.name = name;
        this.photo = photo;
    }

    public static Profile a() {
        return current;
    }

    public static void setCurrent(Profile profile) {
        current = profile;
    }

    public String c() {
        return id;
    }

    public String d() {
        return name;
    }

    /**
     * Ignores width and height, which the Facebook SDK puts in the picture URL.
     */
    public Uri getProfilePictureUri(int width, int height) {
        return photo == null ? Uri.EMPTY : Uri.parse(photo);
    }
}
