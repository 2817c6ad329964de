/*
 * Shows one stored entry, decrypting its username, password, URL and notes with the master
 * password from the launching intent and hiding any field that decrypts to blank. Tapping the
 * username or password copies it to the clipboard; tapping the URL opens it in a browser. The menu
 * edits, shares or deletes the entry. The settings screen's stop-time lock applies here too:
 * onStop records when the app was left, onStart opens LockView once the timeout has passed, and
 * dontLock marks this screen's own transitions so they are not counted. Every result returned to
 * the caller carries the master password, with RESULT_OK signalling the entry was edited or is
 * gone.
 */
package com.priralor.android.passkeeper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class PassView extends Activity {
	
	private String mMasterPassword;
	private PassDbAdapter mDbHelper;
	/**
	 * Row id of the entry shown, read from the "_id" extra and replaced by the "row_id" a
	 * successful edit returns.
	 */
	private Long mRowId;
	
	private Boolean dontLock = false;
	/**
	 * True when the latest activity result was a successful edit; decides whether back reports
	 * RESULT_OK.
	 */
	private Boolean edited = false;
	
	/**
	 * Request code under which callers are expected to start this activity; nothing in this class
	 * reads it.
	 */
	public static final int ACTIVITY_VIEW = 3;

	 /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The restored value is replaced by the intent extra read below.
        if (savedInstanceState!= null ) {
        	mMasterPassword = savedInstanceState.getString("master_password");
        }
        
        // The adapter stays open for the life of the activity and is closed in onDestroy.
        mDbHelper = new PassDbAdapter(this);
        mDbHelper.open();
		
        setContentView(R.layout.pass_view);

        Bundle extras = getIntent().getExtras();
        
        mMasterPassword = extras.getString("master_password");
        // getLong yields 0 when the extra is absent, so mRowId is never null after this line.
        mRowId = extras.getLong("_id");
        
        findViewById(R.id.username_view).setOnClickListener(onCopyListener);  
        findViewById(R.id.password_view).setOnClickListener(onCopyListener); 
        findViewById(R.id.url_view).setOnClickListener(onCopyListener); 
        
        populateFields();
    }

    @Override
    protected void onDestroy() {
        mDbHelper.close();
        super.onDestroy();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.view_menu, menu);
	    return true;
	}
	
	private void shareEntry() {
		if (mRowId != null) {
    		String username = "";
    		String password = "";
    		String url = "";
    		String notes = "";
    		
			Cursor passwordCursor = mDbHelper.fetchPassword(mRowId);
	    	startManagingCursor(passwordCursor);
	    	
   		    String title = passwordCursor.getString(passwordCursor.getColumnIndexOrThrow("title"));
   		    // An entry stored with the title " " plus the unknown-title string is shared under the
   		    // plain unknown-title string.
   		    if (title.equals(" "+getString(R.string.title_unknown)))
   		    	title = getString(R.string.title_unknown);
   		    
   		    // Each field is decrypted in its own try block, so a failure leaves only that field
   		    // empty and the share still goes ahead.
   		    try {
            	username = SimpleCrypto.decrypt(mMasterPassword, passwordCursor.getString(passwordCursor.getColumnIndexOrThrow("username")));
			} catch (Exception e) {
			}
			try {
            	password = SimpleCrypto.decrypt(mMasterPassword, passwordCursor.getString(passwordCursor.getColumnIndexOrThrow("password")));
			} catch (Exception e) {
			}
			try {
            	url = SimpleCrypto.decrypt(mMasterPassword, passwordCursor.getString(passwordCursor.getColumnIndexOrThrow("url")));
			} catch (Exception e) {
			}
			try {
            	notes = SimpleCrypto.decrypt(mMasterPassword, passwordCursor.getString(passwordCursor.getColumnIndexOrThrow("notes")));
			} catch (Exception e) {
			}
			
			String text = String.format(getString(R.string.share_title),title);
			
			// Only fields that are not blank after trimming are appended after the formatted
			// title.
			if (username.trim().length() > 0) 
				text = text.concat(String.format(getString(R.string.share_username),username));
			if (password.trim().length() > 0) 
				text = text.concat(String.format(getString(R.string.share_pass),password));
			if (url.trim().length() > 0) 
				text = text.concat(String.format(getString(R.string.share_url),url));
			if (notes.trim().length() > 0) 
				text = text.concat(String.format(getString(R.string.share_notes),notes));

			Intent textIntent = new Intent(Intent.ACTION_SEND);
	        textIntent.setType("text/plain");
	        textIntent.putExtra(Intent.EXTRA_TEXT, text);
	        // A chooser with no title lets the user pick any app that accepts plain text.
	        startActivity(Intent.createChooser(textIntent, null));
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean ret = true;
	    switch (item.getItemId()) {
		    case R.id.view_edit_password:
		    	editPassword(mRowId);
		    	break;
		    case R.id.view_share_password:
		    	shareEntry();
		    	break;
		    case R.id.view_delete_password:
				showDialog(0);
				break;
		    default:
		    	ret = super.onOptionsItemSelected(item);
	    }
	    return ret;
	}

    /**
     * Opens the editor under request code 1 with the id and password; dontLock keeps this switch
     * from counting as leaving the app.
     */
    private void editPassword(long id) {
		dontLock = true;
		Intent intent = new Intent(this, PassEdit.class);
		intent.putExtra("_id", id);
		intent.putExtra("master_password", mMasterPassword);
		startActivityForResult(intent, 1);
	}
	
    /**
     * Deletes the entry held in mRowId (the caller passes the same value), then returns RESULT_OK
     * so the caller knows the entry is gone.
     */
    private void deletePassword(long id) {
		mDbHelper.deletePassword(mRowId);
		dontLock = true;
		Intent intent = new Intent();
        intent.putExtra("master_password", mMasterPassword);
		setResult(RESULT_OK, intent);
		finish();
	}
    
	private View.OnClickListener onCopyListener = new View.OnClickListener() {
    	
    	   public void onClick(View view) {
    		   int id = view.getId();
    		   TextView copyFrom = null;
    		   switch (id) {
    		   case R.id.username_view:
    			   copyFrom = (TextView) findViewById(R.id.view_username_text);
    			   break;
    		   case R.id.password_view:
    			   copyFrom = (TextView) findViewById(R.id.view_password_text);
    			   break;
    		   case R.id.url_view:
    			   copyFrom = (TextView) findViewById(R.id.view_url_text);
    			   String url = copyFrom.getText().toString();
    			   if (!url.startsWith("http://") && !url.startsWith("https://"))
    				   url = "http://"+url;
    			   Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			   startActivity(browserIntent);	
    			   break;
    		   }
    		   
    		   // The URL case has already acted; for the other two rows copyFrom was set in the
    		   // switch above.
    		   if (view.getId() != R.id.url_view) {
	    		   ClipboardManager cbm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
	    		   cbm.setText(copyFrom.getText());
	    		   showToast(getString(R.string.copied));
    		   }
    	   }
	};
    
    protected void onStart() {
    	super.onStart();
    	
		SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);
		
		Long timeStopped = settings.getLong("time_stopped", 0);
		// Zero means no stop was recorded; otherwise, with choice 1 (5 minutes), a stop more than
		// 300000 ms ago clears the password.
		if (timeStopped != 0)
			if (System.currentTimeMillis() - timeStopped > 1000*60*PassSettings.TIMEOUTS[settings.getInt("lock_timeout", 0)])
				mMasterPassword = null;
		
		// Opens LockView under request code 2 with dontLock set, so the stop this launch causes is
		// not recorded.
		if (mMasterPassword == null) {
			dontLock = true;
			Intent intent = new Intent(this, LockView.class);
			startActivityForResult(intent, 2);
		}
	}

	protected void onStop() {
		SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		// This screen's own transitions clear the stop time; any other stop records the current
		// time.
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
        // Every result recomputes the flag, so an unlock result arriving after an edit turns it
        // back to false.
        edited = (resultCode == RESULT_OK && requestCode == 1);
        if (edited)
        	mRowId = intent.getExtras().getLong("row_id", -1);
        // Each returning screen is expected to send the master password back in its extras; the
        // fields are then redrawn, which also picks up an edit.
        mMasterPassword = intent.getExtras().getString("master_password");
		populateFields();
    }
    
    public void onBackPressed() {
		dontLock = true;
		Intent intent = new Intent();
        intent.putExtra("master_password", mMasterPassword);
		// Reports RESULT_OK only if the latest result was a successful edit, so the caller knows
		// to refresh.
		if (edited)
			setResult(RESULT_OK, intent);
		else
			setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }    
	    
    private void populateFields(){
    	if (mRowId != null) {
        	Cursor passwordCursor = mDbHelper.fetchPassword(mRowId);
        	startManagingCursor(passwordCursor);
        	
        	// The entry no longer exists, so the screen closes with RESULT_OK and the password
        	// instead of showing empty fields.
        	if (passwordCursor.getCount() == 0) {
        		dontLock = true;
        		Intent intent = new Intent();
                intent.putExtra("master_password", mMasterPassword);
        		setResult(RESULT_OK, intent);
        		finish();
        		return;
        	}        	
        	
        	TextView titleText = (TextView) findViewById(R.id.title_view);
       	    String title = passwordCursor.getString(passwordCursor.getColumnIndexOrThrow("title"));
       	    // A title of " " plus the unknown-title string is shown as the unknown-title string
       	    // alone.
       	    if (title.equals(" "+getString(R.string.title_unknown)))
       	    	titleText.setText(R.string.title_unknown);
       	    else
       	    	titleText.setText(passwordCursor.getString(passwordCursor.getColumnIndexOrThrow("title")));

        	// Each field has its own try block. A decryption failure leaves that row as it was,
        	// and a blank result hides the row.
        	try {
        		View view = findViewById(R.id.username_view);
        		TextView textView = (TextView) findViewById(R.id.view_username_text);
            	String s = SimpleCrypto.decrypt(mMasterPassword, passwordCursor.getString(passwordCursor.getColumnIndexOrThrow("username")));
            	if (s.trim().length() == 0)
            		view.setVisibility(View.GONE);
            	else {
    	        	view.setVisibility(View.VISIBLE);
					textView.setText(s);	
            	}
			} catch (Exception e) {
			}
			try {
				View view = findViewById(R.id.password_view);
				TextView textView = (TextView) findViewById(R.id.view_password_text);
            	String s = SimpleCrypto.decrypt(mMasterPassword, passwordCursor.getString(passwordCursor.getColumnIndexOrThrow("password")));
            	if (s.trim().length() == 0)
            		view.setVisibility(View.GONE);
            	else {
    	        	view.setVisibility(View.VISIBLE);
					textView.setText(s);	
            	}
			} catch (Exception e) {
			}
			try {
	    		View view = findViewById(R.id.url_view);
	    		TextView textView = (TextView) findViewById(R.id.view_url_text);
            	String s = SimpleCrypto.decrypt(mMasterPassword, passwordCursor.getString(passwordCursor.getColumnIndexOrThrow("url")));
            	if (s.trim().length() == 0)
            		view.setVisibility(View.GONE);
            	else {
    	        	view.setVisibility(View.VISIBLE);
					textView.setText(s);	
            	}
			} catch (Exception e) {
			}
			try {
	    		View view = findViewById(R.id.notes_view);
	    		TextView textView = (TextView) findViewById(R.id.view_notes_text);
            	String s = SimpleCrypto.decrypt(mMasterPassword, passwordCursor.getString(passwordCursor.getColumnIndexOrThrow("notes")));
            	if (s.trim().length() == 0)
            		view.setVisibility(View.GONE);
            	else {
    	        	view.setVisibility(View.VISIBLE);
					textView.setText(s);	
            	}
			} catch (Exception e) {
			}
    	}
 	}
	    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	outState.putString("master_password", mMasterPassword);
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	builder.setMessage(R.string.sure_to_delete)
    	       .setCancelable(true)
    	       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	            	 // deletePassword has already called finish by the time the toast is
    	            	 // shown.
    	            	 deletePassword(mRowId);
    				     showToast(getString(R.string.password_deleted));
    	           }
    	       })
    	       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           }
    	       });
    	AlertDialog alert = builder.create();
    	return alert;
    }
    
	void showToast(String text)
	{
		Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
	    toast.show();
	}

}
