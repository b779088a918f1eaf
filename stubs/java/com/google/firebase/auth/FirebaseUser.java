// Stand-in for Firebase Auth's FirebaseUser: the signed-in user's uid, email and display name
// (no photo).
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.Nullable;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;

    public FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Nullable, as in Firebase: a user may have no photo (here, never one). */
    @Nullable
    public Uri getPhotoUrl() {
        return null;
    }
}
