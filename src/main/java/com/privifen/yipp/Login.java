package com.privifen.yipp;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * The launcher screen. Its layout holds LoginFragment, which signs the user in, or goes straight
 * to Home when a user is already stored.
 */
public class Login extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }
}
