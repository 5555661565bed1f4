/* Stand-in for Google Play services (not available here): only the members this app calls. */
package com.google.android.gms.auth.api.signin;

/** Its ID token names the account (its email), so that the backend can tell who signed in. */
public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public String getIdToken() {
        return email;
    }

    public String getServerAuthCode() {
        return null;
    }
}
