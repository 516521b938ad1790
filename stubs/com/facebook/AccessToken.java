// Stand-in for a Facebook access token: holds the user id and e-mail the login result gave.
package com.facebook;

public class AccessToken {

    final String userId;
    final String email;

    public AccessToken(String userId, String email) {
        this.userId = userId;
        this.email = email;
    }
}
