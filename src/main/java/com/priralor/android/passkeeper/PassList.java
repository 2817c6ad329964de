/*
 * Shows the stored password records as a list filtered by a text box, and routes each action
 * (view, edit, add, share, delete, settings, import, CSV export) to its own screen or dialog. The
 * master password is held only in memory: it is handed to each child activity as the
 * "master_password" extra, read back from every activity result, and kept across recreation
 * through the saved instance state. Before most child activities start, dontLock is set so that
 * onStop removes "time_stopped" instead of stamping it. onStart then clears the password only when
 * the user was really away longer than the chosen timeout, and launches LockView while it is null.
 * updateList rebuilds the adapter from a fresh query whenever the filter, a result or a deletion
 * changes what should be shown.
 */
package com.priralor.android.passkeeper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PassList extends Activity {
    /**
     * Null means locked: onStart starts LockView whenever it is null, and it is filled again from
     * onActivityResult or from the saved state in onCreate.
     */
    private String mMasterPassword;
    private PassDbAdapter mDbHelper;
    // exports sent by "export and send", deleted when this activity is destroyed
    private ArrayList<File> mSentFiles = new ArrayList<File>();

    /**
     * True while a screen of this app is being opened from here, so the resulting onStop removes
     * the stop time instead of recording it; onStop resets it, so each set exempts only one stop.
     */
    private Boolean dontLock = false;

    /**
     * Row id chosen in the context menu; the confirmation dialog's Yes handler reads this field at
     * click time because the dialog is built without any per-call id.
     */
    long idToDelete = 0;

    /**
     * Collapses the filter bar only when it is visible and empty, so a filter that still holds
     * text stays on screen while the list is used.
     */
    private void hideFilter() {
        View filter = findViewById(R.id.filter_layout);
        EditText fText = (EditText) findViewById(R.id.filter_edit);
        if (filter.getVisibility() == View.VISIBLE && fText.getText().length() == 0)
            filter.setVisibility(View.GONE);
    }

    /**
     * Replaces the whole content view and rewires every listener; onStart calls it on each start
     * so views pick up the locale set just before, and updateList must follow to give the new
     * ListView an adapter.
     */
    private void setLayout() {
        setContentView(R.layout.pass_list);

        ListView lv = (ListView) findViewById(R.id.pass_list);
        lv.setEmptyView(findViewById(R.id.empty));

        // hide an empty filter as soon as the list is used
        lv.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        hideFilter();
                    }
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                }
        );
        lv.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                hideFilter();
                // Returning false leaves the touch unconsumed, so the list still scrolls and
                // handles clicks after the filter check.
                return false;
            }
        });

        lv.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideFilter();
                }
            }
        });

        lv.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The id is the row's _id from the cursor adapter, the same key PassView receives.
                viewPassword(id);
            }
        });
        

        EditText textEdit = (EditText) findViewById(R.id.filter_edit);
        
        textEdit.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs on every edit: a non-empty filter shows the clear button and switches the
            // empty-list text to the not-found wording, an empty one hides the button and restores
            // the no-records wording, and both requery the list.
            public void afterTextChanged(Editable s) {
                Button b = (Button) findViewById(R.id.filter_clear_button);
                TextView e = (TextView) findViewById(R.id.empty);
                if (s.toString().length() != 0) {
                    b.setVisibility(View.VISIBLE);
                    e.setText(R.string.not_found);
                }
                else {
                    b.setVisibility(View.GONE);
                    e.setText(R.string.no_records);
                }
                updateList();
            }
        });

        // Enables the long-press menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(lv);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restores the password after recreation such as rotation; on a fresh launch it stays null
        // and onStart asks for it.
        if (savedInstanceState != null) {
            mMasterPassword = savedInstanceState.getString("master_password");
        }

        mDbHelper = new PassDbAdapter(this);
        // This adapter stays open for the activity's whole life and is closed in onDestroy.
        mDbHelper.open();

		// The returned directory is ignored; the call is made for its side effect of creating the
		// app's external files folder.
		getAppFilesExtDir();
    }

    @Override
    protected void onDestroy() {
        // Only files exported with "export and send" are in this list; plain exports stay on
        // storage.
        for (File file : mSentFiles) file.delete();
        mDbHelper.close();
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();

        // Same "PassKeeper" preferences file that onStop and recodeDBFix write.
        SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);

        // An empty "language" keeps the system locale; a stored value such as "pt_BR" becomes the
        // tag "pt-BR" that forLanguageTag expects.
        String language = settings.getString("language", "");
        Locale locale;
        if (language.length() == 0) locale = Locale.getDefault();
        else locale = Locale.forLanguageTag(language.replace('_', '-'));
        Configuration config = new Configuration();
        config.locale = locale;
        // Applied before setLayout so the freshly inflated views and menus use strings for the
        // chosen locale.
        getBaseContext().getResources().updateConfiguration(config, null);
        getBaseContext().getResources().getDisplayMetrics();

        setLayout();
        updateList();

        // A missing stop time reads as 0 and skips the check, which is the case after dontLock
        // removed it. The limit is the selected TIMEOUTS entry in minutes: if that entry were 5,
        // the limit is 5 * 60 * 1000 = 300000 ms, so returning 301 seconds after the stop clears
        // the password.
        Long timeStopped = settings.getLong("time_stopped", 0);

        if (timeStopped != 0 && (System.currentTimeMillis() - timeStopped) >
                PassSettings.TIMEOUTS[settings.getInt("lock_timeout", 0)] * 60 * 1000)
            mMasterPassword = null;

        // Request code 2; dontLock keeps the stop caused by LockView itself from being recorded,
        // and the unlocked password arrives in onActivityResult.
        if (mMasterPassword == null) {
            dontLock = true;
            Intent i = new Intent(this, LockView.class);
            startActivityForResult(i, 2);
        }
    }

    @Override
    protected void onStop() {
        // Either removes or records the stop time; commit writes synchronously so the next
        // onStart, even in a new process, sees the value.
        SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();

        if (dontLock) {
            editor.remove("time_stopped");
            dontLock = false;
        }
        else
            editor.putLong("time_stopped", System.currentTimeMillis());

        editor.commit();
        super.onStop();
    }

    /**
     * Request code 0 here, 1 for edit, 2 for LockView and the other screens' own constants;
     * onActivityResult does not tell them apart and treats every result alike.
     */
    private void createPassword() {
    	dontLock = true;
        Intent i = new Intent(this, PassEdit.class);
        i.putExtra("master_password", mMasterPassword);
        startActivityForResult(i, 0);
    }


    private void showSettings() {
        dontLock = true;
        Intent i = new Intent(this, PassSettings.class);
        i.putExtra("master_password", mMasterPassword);
        startActivityForResult(i, PassSettings.ACTIVITY_SETTINGS);
    }

    private void editPassword(long id) {
    	dontLock = true;
        Intent i = new Intent(this, PassEdit.class);
        i.putExtra("_id", id);
        i.putExtra("master_password", mMasterPassword);
        startActivityForResult(i, 1);
    }

    private void viewPassword(long id) {
    	dontLock = true;
        Intent i = new Intent(this, PassView.class);
        i.putExtra("_id", id);
        i.putExtra("master_password", mMasterPassword);
        startActivityForResult(i, PassView.ACTIVITY_VIEW);
    }

    /**
     * An id of 0 sends nothing. Otherwise the message starts with the title and gets one line for
     * each decrypted field that is not blank.
     */
    private void sharePassword(long idToShare) {
        dontLock = true;
    	if (idToShare != 0) {
            String textToSend;
            String title;
            String username = "";
            String password = "";
            String url = "";
            String notes = "";

            // Columns are read without moving the cursor, so this relies on fetchPassword
            // returning a cursor already on the record.
            Cursor Password = mDbHelper.fetchPassword(idToShare);
            startManagingCursor(Password);

            title = Password.getString(Password.getColumnIndexOrThrow("title"));
            // A title equal to a space followed by the unknown-title string is shown without the
            // space, the same rule updateList applies.
            if (title.equals(" " + getString(R.string.title_unknown))) title = getString(R.string.title_unknown);

            // Each field is decrypted on its own; a failing field stays empty and is therefore
            // left out of the message.
            try {
                username = SimpleCrypto.decrypt(
                                        mMasterPassword, Password.getString(Password.getColumnIndexOrThrow("username")) );
            }
            catch (Exception e) {}
            try {
                password = SimpleCrypto.decrypt(
                                        mMasterPassword, Password.getString(Password.getColumnIndexOrThrow("password")) );
            }
            catch (Exception e) {}
            try {
                url = SimpleCrypto.decrypt(
                                     mMasterPassword, Password.getString(Password.getColumnIndexOrThrow("url")) );
            }
            catch (Exception e) {}
            try {
                notes = SimpleCrypto.decrypt(
                                     mMasterPassword, Password.getString(Password.getColumnIndexOrThrow("notes")) );
            }
            catch (Exception e) {}

            // Fields containing only whitespace fail the trim test and are not appended.
            textToSend = String.format(getString(R.string.share_title), title);

            if (username.trim().length() > 0)
                textToSend = textToSend.concat(String.format(getString(R.string.share_username), username));

            if (password.trim().length() > 0)
                textToSend = textToSend.concat(String.format(getString(R.string.share_pass), password));

            if (url.trim().length() > 0)
                textToSend = textToSend.concat(String.format(getString(R.string.share_url), url));

            if (notes.trim().length() > 0)
                textToSend = textToSend.concat(String.format(getString(R.string.share_notes), notes));


            // Create the text message with a string
            Intent textIntent = new Intent(Intent.ACTION_SEND);
            textIntent.setType("text/plain");
            textIntent.putExtra(Intent.EXTRA_TEXT, textToSend);
            // Start the activity
            startActivity(Intent.createChooser(textIntent, null));
        }
    }

    /**
     * Public with a View parameter, the shape used by an android:onClick handler in the layout;
     * clearing the text fires afterTextChanged, which hides the button and refreshes the list.
     */
    public void clearFilter(View view) {
        ((EditText) findViewById(R.id.filter_edit)).setText("");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // The password is taken from every returning intent regardless of resultCode, which is how
        // LockView hands over the unlocked password.
        mMasterPassword = intent.getExtras().getString("master_password");

        if (resultCode == RESULT_OK) {
            // When a successful result carries fix_it, every record is re-encrypted with the
            // returned password before the list is refreshed.
            Boolean fixIt = intent.getExtras().getBoolean("fix_it", false);
            if (fixIt) {
                Log.i("PassKeeper", "Recoding");
                recodeDBFix(mMasterPassword);
                Log.i("PassKeeper", "Recoded");
            }

            updateList();
        }
    }

    /**
     * An empty filter is turned into null, the same value export passes to fetch all rows
     * unfiltered; a new adapter and binder are built on each call.
     */
    public void updateList() {
        EditText filterEdit = (EditText) findViewById(R.id.filter_edit);
        String filterText = filterEdit.getText().toString();

        if (filterText.equals("")) filterText = null;

        Cursor PassCursor = mDbHelper.fetchAllPasswords(filterText);
        startManagingCursor(PassCursor);

        // Only the title column is mapped; the binder below draws it together with the letter
        // header.
        String[] from = new String[] { "title" };
        int[] to = new int[] { R.id.pass_row_row };

        SimpleCursorAdapter passes =
            new MyAdapter(this, R.layout.pass_row, PassCursor, from, to);

        passes.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
	        public boolean setViewValue(View view,
	                                    Cursor cursor, int columnIndex) {
	             // Column 1 is the title, the same index export reads as title.
	             if (columnIndex == 1) {
                     TextView tv = (TextView)view.findViewById(R.id.pass_row_title);

                     String text = cursor.getString(columnIndex);
                     // Example with rows "Apple", "avocado", "Bank": row 0 always shows "A"; row 1
                     // starts with 'A' like the previous row, so its header is hidden; row 2
                     // starts with 'B', unlike 'A', so it shows "B". Uppercasing keeps case from
                     // splitting a group.
                     char lastLetter = text.toUpperCase().charAt(0);

                     // compare with the previous row to show the letter header only once per group
                     if (cursor.getPosition() > 0) {
                        // Stepping back and forward returns the cursor to the row being bound, so
                        // the adapter continues from the right position.
                        cursor.moveToPosition(cursor.getPosition() - 1);
                        lastLetter = cursor.getString(columnIndex).toUpperCase().charAt(0);
                        cursor.moveToPosition(cursor.getPosition() + 1);
                     }
                    TextView letterBox = (TextView)view.findViewById(R.id.pass_row_letter);
                    if (text.toUpperCase().charAt(0) == lastLetter && cursor.getPosition() >= 1) letterBox.setVisibility(View.GONE);
                    else {
                        letterBox.setVisibility(View.VISIBLE);
                        String letter = String.valueOf(text.toUpperCase().charAt(0));
                        letterBox.setText(letter);
                    }

                    // Rows with the unknown-title marker show the plain string and never a letter
                    // header.
                    if (text.equals(" " + getString(R.string.title_unknown))) {
                        text = getString(R.string.title_unknown);
                        letterBox.setVisibility(View.GONE);
                    }
                    tv.setText(text);
	                 // True tells the adapter this view is bound; false for any other column
	                 // leaves default binding.
	                 return true;
	             }
	             return false;
	         }
	     });

        ListView lv = (ListView) findViewById(R.id.pass_list);
        lv.setAdapter(passes);
        // Fast scroll takes its section labels from MyAdapter's SectionIndexer.
        lv.setFastScrollEnabled(true);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        return true;
    }
    
    /**
     * Re-inflating on every opening means menu titles follow the locale applied in onStart.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);

        return true;
    }
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);

    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.context_menu, menu);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    // info.id is the row's _id, the same key used by a plain item click.
	    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
	    switch(item.getItemId()) {
	        case R.id.menu_view_password:
	            viewPassword(info.id);
	            return true;
            case R.id.menu_edit_password:
                editPassword(info.id);
                // This refresh runs as soon as the editor is started; changes made there appear
                // through onActivityResult when it returns.
                updateList();
                return true;
            case R.id.menu_delete_password:
                idToDelete = info.id;
                showDialog(0);
                return true;
            case R.id.menu_share_password:
                sharePassword(info.id);
                return true;
	    }

	    return super.onContextItemSelected(item);
	}

    /**
     * The id is not examined: this always builds the delete confirmation, which is what
     * showDialog(0) requests.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sure_to_delete)
               .setCancelable(true)
               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        // Deletes whatever row idToDelete holds when Yes is pressed.
                        mDbHelper.deletePassword(idToDelete);
                        updateList();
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

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
            // Shows the filter bar, focuses it and asks for the soft keyboard, the same steps as
            // onSearchRequested.
            case R.id.menu_search:
                View filter = findViewById(R.id.filter_layout);
                EditText fText = (EditText) findViewById(R.id.filter_edit);
                filter.setVisibility(View.VISIBLE);
                fText.requestFocus();

                InputMethodManager mgr =
                        (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(fText, InputMethodManager.SHOW_IMPLICIT);
                return true;
            case R.id.menu_expimp:
                expImpPressed();
                return true;
			case R.id.menu_add_password:
				createPassword();
				return true;
	        case R.id.menu_settings:
	            showSettings();
	            return true;
	        case R.id.menu_about:
	            showAbout();
	            return true;
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onSearchRequested() {
        View filter = findViewById(R.id.filter_layout);
        EditText fText = (EditText) findViewById(R.id.filter_edit);
        filter.setVisibility(View.VISIBLE);
        fText.requestFocus();

        InputMethodManager mgr =
              (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        mgr.showSoftInput(fText, InputMethodManager.SHOW_IMPLICIT);

        return super.onSearchRequested();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so a recreated activity stays unlocked.
        outState.putString("master_password", mMasterPassword);
    }

    void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    void showLongToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNegativeButton("OK", null);
        builder.create().show();
    }
    
    /**
     * If the version lookup fails the dialog simply has no title; the message view exists only
     * after show(), so centring and linkifying come last.
     */
    private void showAbout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	PackageManager pm = getPackageManager();
    	try {
	    	PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
	        builder.setTitle(String.format(getString(R.string.about_title), packageInfo.versionName));
    	}
    	catch (Exception e) {
    	}
        builder.setMessage(R.string.about_text);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setCancelable(true);
        
        builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
               }
           });
        
        AlertDialog alert = builder.create();
        alert.show();
        TextView message = (TextView)alert.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER_HORIZONTAL);
        Linkify.addLinks(message, Linkify.ALL);
    }

    /**
     * True for read-only and read-write mounts, so import is allowed on read-only storage while
     * the export options check for a writable mount separately.
     */
    private boolean storageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState) || Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    private boolean storageMountedReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState);
    }

	/**
	 * Builds the app folder Android/data/<package>/files under external storage and creates any
	 * missing directories; the mkdirs result is not checked.
	 */
	public static File getAppFilesExtDir() {
		File extDir = Environment.getExternalStorageDirectory();
		extDir = new File(extDir.getPath() + "/Android/data/com.priralor.android.passkeeper", "files");
		extDir.mkdirs();
		return extDir;
	}

    /**
     * CSV quoting: an empty string stays unquoted, anything else has each quote doubled and is
     * wrapped, so say "hi" becomes "say ""hi""".
     */
    private String prepareText(String text) {
        if (text.equals("")) return text;
        text = text.replace("\"","\"\"");
        text = "\"" + text + "\"";
        return text;
    }
    /**
     * Item 0 of expimp_variants imports, item 1 exports to a file, item 2 exports and opens a
     * share chooser; both exports write the same CSV.
     */
    private void expImpPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setTitle(R.string.expimp_data)
                .setItems(R.array.expimp_variants,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Every option needs mounted storage; items 1 and 2 also need it
                                // writable.
                                if (!storageMounted()) {
                                    showLongToast(getString(R.string.no_external));
                                    return;
                                }
                                if ((item == 1 || item == 2) && storageMountedReadOnly()) {
                                    showLongToast(getString(R.string.readonly_external));
                                    return;
                                }

                                switch (item) {
                                    case 0:
                                        importPressed();
                                        break;
                                    case 1:
                                    case 2:
                                        // The name is a 14-digit year, month, day, hour, minute,
                                        // second stamp, where kk gives hours 1 to 24.
                                        String fileName = DateFormat.format("yyyyMMddkkmmss",
                                                new Date()).toString();
                                        fileName += ".csv";

                                        File exportFile = new File(Environment.getExternalStorageDirectory(), fileName);

                                        // Try-with-resources closes the writer; an IOException
                                        // sets exportFile to null, which picks the error toast
                                        // below.
                                        try (FileWriter fw = new FileWriter(exportFile)) {

                                            fw.append("title,username,password,url,notes\n");

                                            String title = null;
                                            String username = null;
                                            String password = null;
                                            String url = null;
                                            String notes = null;

                                            // All rows, unfiltered; columns 1 to 5 are read as
                                            // title, username, password, url and notes, matching
                                            // the header order.
                                            Cursor PassCursor = mDbHelper.fetchAllPasswords(null);
                                            startManagingCursor(PassCursor);

                                            PassCursor.moveToFirst();
                                            while (PassCursor.isAfterLast() == false) {
                                                // The title is written as read, with no decryption,
                                                // since the list also shows it straight from the
                                                // database.
                                                title = PassCursor.getString(1);
                                                username = PassCursor.getString(2);
                                                password = PassCursor.getString(3);
                                                url = PassCursor.getString(4);
                                                notes = PassCursor.getString(5);

                                                try {
                                                    username = SimpleCrypto.decrypt(mMasterPassword, username);
                                                    password = SimpleCrypto.decrypt(mMasterPassword, password);
                                                    url = SimpleCrypto.decrypt(mMasterPassword, url);
                                                    notes = SimpleCrypto.decrypt(mMasterPassword, notes);
                                                }
                                                catch (Exception e) {
                                                }

                                                title = prepareText(title);
                                                username = prepareText(username);
                                                password = prepareText(password);
                                                url = prepareText(url);
                                                notes = prepareText(notes);
                                                // One CSV line per record, each field quoted by
                                                // prepareText.
                                                fw.append(title+","+username+","+password+","+url+","+notes+"\n");
                                                PassCursor.moveToNext();
                                            }

                                            fw.flush();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                            exportFile = null;
                                        }

                                        if (exportFile == null)
                                            showToast(getString(R.string.file_error));
                                        else {
                                            // Item 2 attaches the file through a file Uri and
                                            // records it for deletion in onDestroy; item 1 only
                                            // reports the saved path.
                                            if (item == 2) {
                                                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                                                emailIntent.setType("text/csv");
                                                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PassKeeper data export");

                                                exportFile.deleteOnExit();
                                                mSentFiles.add(exportFile);
                                                Uri uri = Uri.fromFile(exportFile);
                                                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                                startActivity(Intent.createChooser(emailIntent, null));
                                            } else {
                                                showMessage(String.format(getString(R.string.file_saved_f), exportFile.getPath()));
                                            }
                                        }
                                        break;
                                }
                            }
                        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Starts the import screen with the current password; its result refreshes the list in
     * onActivityResult.
     */
    private void importPressed() {
    	dontLock = true;
        Intent i = new Intent(this, ImportActivity.class);
        i.putExtra("master_password", mMasterPassword);
        startActivityForResult(i, ImportActivity.ACTIVITY_IMPORT);
    }

    /**
     * Each row is decoded with myDecrypt and encoded again with encrypt under the same password,
     * then stored; a row that throws is left unchanged and the loop moves on. A separate adapter
     * instance is opened and closed here. Afterwards "master_password_check" is rewritten as
     * CHECK_STRING encrypted with the current cipher.
     */
    private void recodeDBFix(String oldPass) {
        // re-encrypt every record from the old cipher (myDecrypt) to the current one
        PassDbAdapter mDbHelper = new PassDbAdapter(this);

        mDbHelper.open();

        Cursor PassCursor = mDbHelper.fetchAllPasswords(null);
        startManagingCursor(PassCursor);

        // With no records the method returns early and the check value is not rewritten.
        if (PassCursor.getCount() == 0) {
            mDbHelper.close();

            return;
        }

        PassCursor.moveToFirst();

        Long id;
        String title, username, password, url, notes;

        // The do-while reads a row before testing, which the non-zero count above allows.
        do {
            id = PassCursor.getLong(0);
            title = PassCursor.getString(1);
            username = PassCursor.getString(2);
            password = PassCursor.getString(3);
            url = PassCursor.getString(4);
            notes = PassCursor.getString(5);
            try {
                username = SimpleCrypto.myDecrypt(oldPass, username);
                password = SimpleCrypto.myDecrypt(oldPass, password);
                url = SimpleCrypto.myDecrypt(oldPass, url);
                notes = SimpleCrypto.myDecrypt(oldPass, notes);

                username = SimpleCrypto.encrypt(oldPass, username);
                password = SimpleCrypto.encrypt(oldPass, password);
                url = SimpleCrypto.encrypt(oldPass, url);
                notes = SimpleCrypto.encrypt(oldPass, notes);

                mDbHelper.updatePassword(id, title, username, password, url, notes);
            }
            catch (Exception e) {
            }

            PassCursor.moveToNext();
        } while (!PassCursor.isAfterLast());

        mDbHelper.close();

        SharedPreferences settings = getSharedPreferences("PassKeeper", Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        try {
            editor.putString("master_password_check", SimpleCrypto.encrypt(oldPass, LockView.CHECK_STRING));
        }
        catch (Exception e) {
        }
        editor.commit();
    }

    /**
     * Supplies fast-scroll sections from the title column (index 1) over digits, Latin A-Z and
     * Cyrillic letters; AlphabetIndexer gives correct positions only when rows are sorted by that
     * column.
     */
    private static class MyAdapter extends SimpleCursorAdapter implements
            SectionIndexer {

        private AlphabetIndexer mIndexer;

        public MyAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {

            super(context, layout, c, from, to);

            String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZАБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ";
            mIndexer = new AlphabetIndexer(c, 1, alphabet);
        }

        /**
         * Each SectionIndexer method passes straight through to the AlphabetIndexer built over the
         * adapter's cursor.
         */
        public int getPositionForSection(int section) {
            return mIndexer.getPositionForSection(section);
        }

        public int getSectionForPosition(int position) {
            return mIndexer.getSectionForPosition(position);
        }

        public Object[] getSections() {
            return mIndexer.getSections();
        }
    }
}
