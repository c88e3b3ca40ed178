/*
 * Stand-in for the maker's sign-in module (Privonor Login): the login widget activity. It shows
 * nothing and returns at once the result of a signed-in stand-in account.
 */
package com.privonor.android.login.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public final class ActivityLoginWidget extends Activity {
    /** The result extra naming the account that signed in. */
    public static final String EXTRA_ACCOUNT = "account";
    private static final String ACCOUNT = "widget-user";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ACCOUNT, ACCOUNT));
        finish();
    }
}
