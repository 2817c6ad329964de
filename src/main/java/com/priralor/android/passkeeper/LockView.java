/*
 * Asks for the master password and hands it back to the caller as the "master_password" extra of
 * the result. A check value, CHECK_STRING encrypted with the password, is kept in the "PassKeeper"
 * preferences. onCreate picks new-password mode when the caller passes "activity_set_pass" or no
 * check value exists yet. okClicked then either stores a fresh check value or tries to decrypt the
 * stored one. A password that opens the check value only under the older cipher is returned with a
 * "fix_it" extra as well.
 */
package com.priralor.android.passkeeper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class LockView extends Activity {

    /**
     * The plaintext of the check value: a password is accepted when the stored value decrypts back
     * to exactly this string.
     */
    static final String CHECK_STRING = "some simple string to check password";

    // a new password is typed twice: at the first start and with activity_set_pass
    private boolean newPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_view);

        SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);
        newPassword = getIntent().getBooleanExtra("activity_set_pass", false)
                || settings.getString("master_password_check", null) == null;

        // The confirm field matters only in new-password mode, so it is hidden otherwise.
        if (newPassword)
            setTitle(R.string.new_password);
        else
            findViewById(R.id.lock_confirm).setVisibility(View.GONE);
    }

    public void okClicked(View view) {
        String password = ((EditText) findViewById(R.id.lock_password)).getText().toString();
        String confirm = ((EditText) findViewById(R.id.lock_confirm)).getText().toString();
        SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);

        // Empty passwords are refused in both modes before anything is stored or tried.
        if (password.length() == 0) {
            showToast(getString(R.string.empty_password));
            return;
        }

        if (newPassword) {
            // In new-password mode both fields must match before the check value is written,
            // overwriting any earlier one.
            if (!password.equals(confirm)) {
                showToast(getString(R.string.passwords_differ));
                return;
            }
            try {
                settings.edit().putString("master_password_check", SimpleCrypto.encrypt(password, CHECK_STRING)).commit();
            }
            catch (Exception e) {
                // If encryption throws, nothing is stored and the screen stays open with no
                // message.
                return;
            }
            returnPassword(password, false);
            return;
        }

        String check = settings.getString("master_password_check", "");
        // The current cipher is tried first; only when it fails is the older one tried, and
        // success there sets fix_it.
        if (CHECK_STRING.equals(tryDecrypt(password, check, false)))
            returnPassword(password, false);
        else if (CHECK_STRING.equals(tryDecrypt(password, check, true)))
            returnPassword(password, true);
        else
            showToast(getString(R.string.wrong_password));
    }

    /**
     * Any exception from decryption, such as bad padding or malformed hex, becomes null, which
     * never equals CHECK_STRING, so the try ends in the wrong_password toast.
     */
    private String tryDecrypt(String password, String text, boolean oldCipher) {
        try {
            return oldCipher ? SimpleCrypto.myDecrypt(password, text) : SimpleCrypto.decrypt(password, text);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * RESULT_OK carries the typed password, and finish() closes the lock so the caller's
     * onActivityResult receives it.
     */
    private void returnPassword(String password, boolean fixIt) {
        Intent intent = new Intent();
        intent.putExtra("master_password", password);
        if (fixIt)
            intent.putExtra("fix_it", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Going back gives RESULT_CANCELED with an explicit null master_password extra, so a caller
     * reading that extra gets null.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("master_password", (String) null);
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
