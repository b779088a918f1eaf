// Stand-in for FirebaseUI's sign-in screens: a plain screen (built in code) where the user types an
// email and a name; "Sign in" makes that FirebaseAuth's current user (uid "uid-" + hex hash of the
// lower-cased email, no photo) and finishes with RESULT_OK. Back finishes with RESULT_CANCELED.
package com.firebase.ui.auth;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.Locale;

public class SignInActivity extends Activity {
    public static final String ACTION_SIGN_IN = "com.firebase.ui.auth.action.SIGN_IN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        EditText email = new EditText(this);
        email.setHint("Email");
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText name = new EditText(this);
        name.setHint("Name");
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        layout.addView(email);
        layout.addView(name);
        layout.addView(signIn);
        setContentView(layout);

        signIn.setOnClickListener(v -> {
            String address = email.getText().toString().trim();
            String displayName = name.getText().toString().trim();
            if (TextUtils.isEmpty(address)) {
                email.setError("Enter your email");
                return;
            }
            if (TextUtils.isEmpty(displayName)) {
                name.setError("Enter your name");
                return;
            }
            String uid = "uid-" + Integer.toHexString(address.toLowerCase(Locale.ROOT).hashCode());
            FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser(uid, address, displayName));
            setResult(RESULT_OK);
            finish();
        });
    }
}
