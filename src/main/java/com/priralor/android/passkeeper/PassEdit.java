/*
 * Adds a new entry, or edits the one whose "_id" is in the intent, encrypting the four non-title
 * fields with the password passed as "master_password". It re-locks itself: onStop records when it
 * left the screen unless dontLock is set. onStart compares that time with the chosen lock timeout;
 * if the timeout has run out or no password is held, it opens LockView and takes the password from
 * its result. Saving returns RESULT_OK with the password and "row_id"; going back returns
 * RESULT_CANCELED with the password.
 */
package com.priralor.android.passkeeper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

public class PassEdit extends Activity {

	/**
	 * Null means locked; onStart then asks LockView for the password.
	 */
	private String mMasterPassword;
	private PassDbAdapter mDbHelper;
	private Long mRowId;

	/**
	 * Set before a deliberate exit (saving, going back, opening LockView), so onStop clears
	 * time_stopped instead of starting the lock timer.
	 */
	private Boolean dontLock = false;

	/**
	 * FIELDS and COLUMNS pair by index: each edit field is loaded from, and saved to, the column
	 * at the same position, always encrypted. The title is handled apart and kept plain.
	 */
	private static final int[] FIELDS = {R.id.edit_username, R.id.edit_password, R.id.edit_url, R.id.edit_notes};
	private static final String[] COLUMNS = {"username", "password", "url", "notes"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			mMasterPassword = savedInstanceState.getString("master_password");
		}

		mDbHelper = new PassDbAdapter(this);
		mDbHelper.open();

		setContentView(R.layout.pass_edit);

		Bundle extras = getIntent().getExtras();
		mMasterPassword = extras.getString("master_password");
		// Without "_id", mRowId stays null, which marks a new entry for populateFields and
		// saveClicked.
		if (extras.containsKey("_id"))
			mRowId = extras.getLong("_id");

		populateFields();
	}

	@Override
	protected void onDestroy() {
		mDbHelper.close();
		super.onDestroy();
	}

	private void populateFields() {
		if (mRowId != null) {
			Cursor passwordCursor = mDbHelper.fetchPassword(mRowId);
			startManagingCursor(passwordCursor);
			// An id with no row leaves every field empty.
			if (passwordCursor.getCount() == 0)
				return;

			((EditText) findViewById(R.id.edit_title)).setText(
					passwordCursor.getString(passwordCursor.getColumnIndexOrThrow("title")));
			for (int i = 0; i < FIELDS.length; i++) {
				// A field that fails to decrypt, for example one written under another password,
				// stays empty without stopping the others.
				try {
					((EditText) findViewById(FIELDS[i])).setText(SimpleCrypto.decrypt(mMasterPassword,
							passwordCursor.getString(passwordCursor.getColumnIndexOrThrow(COLUMNS[i]))));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * All four fields are encrypted before the database is touched; if any encryption throws,
	 * nothing is written and the screen stays open.
	 */
	public void saveClicked(View view) {
		String title = ((EditText) findViewById(R.id.edit_title)).getText().toString();
		String[] values = new String[FIELDS.length];
		try {
			for (int i = 0; i < FIELDS.length; i++)
				values[i] = SimpleCrypto.encrypt(mMasterPassword, ((EditText) findViewById(FIELDS[i])).getText().toString());
		} catch (Exception e) {
			return;
		}

		// A new entry's id goes into mRowId so the result can carry it as row_id.
		if (mRowId == null)
			mRowId = mDbHelper.createPassword(title, values[0], values[1], values[2], values[3]);
		else
			mDbHelper.updatePassword(mRowId, title, values[0], values[1], values[2], values[3]);

		dontLock = true;
		Intent intent = new Intent();
		intent.putExtra("master_password", mMasterPassword);
		intent.putExtra("row_id", mRowId.longValue());
		setResult(RESULT_OK, intent);
		finish();
	}

	protected void onStart() {
		super.onStart();

		SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);

		// A time_stopped of 0 means no pending timer. lock_timeout indexes PassSettings.TIMEOUTS,
		// read as minutes through the 1000*60 factor. With a timeout of 5, a gap of 300001 ms
		// exceeds 300000 and clears the password.
		Long timeStopped = settings.getLong("time_stopped", 0);
		if (timeStopped != 0)
			if (System.currentTimeMillis() - timeStopped > 1000*60*PassSettings.TIMEOUTS[settings.getInt("lock_timeout", 0)])
				mMasterPassword = null;

		// dontLock is set first so that stopping for LockView does not itself start the timer.
		if (mMasterPassword == null) {
			dontLock = true;
			Intent intent = new Intent(this, LockView.class);
			startActivityForResult(intent, 2);
		}
	}

	/**
	 * commit() writes the stop time, or its removal, before the activity stops.
	 */
	protected void onStop() {
		SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		if (dontLock) {
			editor.remove("time_stopped");
			dontLock = false;
		}
		else {
			editor.putLong("time_stopped", System.currentTimeMillis());
		}
		editor.commit();

		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Any result sets mMasterPassword, and LockView's cancel sets it to null.
		mMasterPassword = intent.getExtras().getString("master_password");
	}

	public void onBackPressed() {
		dontLock = true;
		Intent intent = new Intent();
		intent.putExtra("master_password", mMasterPassword);
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	/**
	 * Saved under the key onCreate reads back from savedInstanceState.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("master_password", mMasterPassword);
	}
}
