// Stand-in for FirebaseUI's AuthUI: the sign-in intent opens the stand-in SignInActivity (email and
// name typed by the user), and signOut clears FirebaseAuth's current user.
package com.firebase.ui.auth;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public final class AuthUI {
    private static final AuthUI INSTANCE = new AuthUI();

    private AuthUI() {
    }

    public static AuthUI getInstance() {
        return INSTANCE;
    }

    public SignInIntentBuilder createSignInIntentBuilder() {
        return new SignInIntentBuilder();
    }

    public Task<Void> signOut(Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    public final class SignInIntentBuilder {
        private SignInIntentBuilder() {
        }

        /** The stand-in has one way in (email and name), whatever the providers. */
        public SignInIntentBuilder setAvailableProviders(List<IdpConfig> idpConfigs) {
            return this;
        }

        /** An intent for SignInActivity's action, which the app's manifest declares. */
        public Intent build() {
            return new Intent(SignInActivity.ACTION_SIGN_IN);
        }
    }

    public static final class IdpConfig {
        private IdpConfig() {
        }

        public static final class GoogleBuilder {
            public IdpConfig build() {
                return new IdpConfig();
            }
        }
    }
}
