/*
 * Shows a four-row settings list (lock timeout, language, change master password, purge data) and
 * handles each tap through a dialog or the lock screen. Choices are stored in the shared
 * "PassKeeper" preferences, and the list is rebuilt from those preferences after each change. The
 * master password arrives in the launching intent. It is asked for again through LockView when the
 * recorded stop time is older than the chosen timeout. It is handed back to the caller when
 * leaving by back or after a purge. onStop records or clears that stop time depending on dontLock,
 * which is set just before this activity moves to one of its own screens or finishes.
 */
package com.priralor.android.passkeeper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class PassSettings extends Activity {
	
	/**
	 * Request code under which callers are expected to start this activity; nothing in this class
	 * reads it.
	 */
	public static final int ACTIVITY_SETTINGS = 4;

	private String mMasterPassword;
	/**
	 * Lock timeouts in minutes, indexed by the stored "lock_timeout" choice; onStart here and in
	 * PassView multiplies the picked entry by 60000, so choice 2 allows 30 minutes (1,800,000 ms),
	 * while choice 0 locks after any positive gap.
	 */
	public static final int[] TIMEOUTS = {0,5,30,120};
	
	/**
	 * Set to true just before this activity starts LockView or finishes, so the next onStop clears
	 * the stop time instead of recording it and the switch is not counted as leaving the app.
	 */
	private Boolean dontLock = false;
	
	/**
	 * Maps a stored locale string to its position in the language dialog, where 0 is the system
	 * default: "en_US" gives 1, "ru_RU" 2, "zh" 3, and the empty string or any other prefix 0. The
	 * same number minus one indexes the languages array when the row is drawn.
	 */
	public int locStrToInt(String locStr) {
		if (locStr.startsWith("en"))
			return 1;
		if (locStr.startsWith("ru"))
			return 2;
		if (locStr.startsWith("zh"))
			return 3;
		return 0;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the password kept by onSaveInstanceState; the intent extra read below is
        // assigned afterwards and replaces it.
        if (savedInstanceState!= null ) {
        	mMasterPassword = savedInstanceState.getString("master_password");
        }
        
        setContentView(R.layout.pass_settings);
        
        mMasterPassword = getIntent().getExtras().getString("master_password");
        
        ListView lv = (ListView) findViewById(R.id.settings_list);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {		
				// Row positions match the order getView draws them: 0 timeout, 1 language, 2
				// change password, 3 purge.
				switch (position) {
				case 0:
					showTimeoutSelector();
					break;
				case 1:
					showLanguageSelector();
					break;
				case 2:
					changePassClicked();
					break;
				case 3:
					showAlert();
					break;
				}
			}
        });
        
        updateSettingsList();
    }
    
    /**
     * Yes leads to purgeDBClicked, which still requires the current master password before
     * anything is deleted.
     */
    private void showAlert() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_purge)
		       .setCancelable(true)
		       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		            	 purgeDBClicked();				     	 
		           }
		       })
		       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		
		alert.show();
    }
    
    private void showTimeoutSelector() {
		SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_timeout_title);
		// The stored choice index preselects the radio item, so the lock_timeouts array must list
		// its entries in the same order as TIMEOUTS.
		builder.setSingleChoiceItems(R.array.lock_timeouts, settings.getInt("lock_timeout", 0), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
				SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = settings.edit();
				
				// Stores the tapped index, not minutes; commit writes synchronously, so onStart
				// here and in PassView see the value at once and the redrawn list shows it.
				editor.putInt("lock_timeout", item);			
				editor.commit();
				updateSettingsList();
				
		    	dialog.dismiss();		    	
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
    
    private void showLanguageSelector() {
		SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);
    	
		AlertDialog.Builder builder = new AlertDialog.Builder(this);      
		// The list is the system default entry followed by the languages array, so dialog index n
		// corresponds to languages[n-1], the same offset locStrToInt and getView use.
		ArrayList<String> itemsList = new ArrayList<String>();
		itemsList.add(getString(R.string.system_default));
		for (String eachItem : getResources().getStringArray(R.array.languages)) 
			itemsList.add(eachItem);
      
		int chosen = locStrToInt(settings.getString("language", ""));
		
		String[] itemsArray = itemsList.toArray(new String[0]);
		
		builder.setSingleChoiceItems(itemsArray, chosen, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
				SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = settings.edit();
				
				// Indexes 1 to 3 store the locale strings locStrToInt recognises; index 0 stores
				// the empty string, meaning system default.
				switch (item) {
					case 1:
						editor.putString("language", "en_US");
						break;
					case 2:
						editor.putString("language", "ru_RU");
						break;
					case 3:
						editor.putString("language", "zh");
						break;
					default:
						editor.putString("language", "");				
				}
				editor.commit();
				
				// Reads back the value just committed and builds a Locale from it; underscores
				// become hyphens so "ru_RU" parses as the tag "ru-RU".
				String language = settings.getString("language", "");
				Locale locale;
		        if (language.length() == 0)
		        	locale = Locale.getDefault(); 
		        else 
		        	locale = Locale.forLanguageTag(language.replace('_', '-'));
				Configuration config = new Configuration();
				config.locale = locale;
		 
				// Applies the locale to this context's resources, so strings loaded afterwards,
				// such as those in the redrawn list, use the new language.
				getBaseContext().getResources().updateConfiguration(config, null);
				getBaseContext().getResources().getDisplayMetrics();
		 		
				updateSettingsList();
				
		    	dialog.dismiss();		    	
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
     * Every id yields no dialog; the dialogs in this class are built and shown directly instead of
     * through showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	return null;
    }
    
	/**
	 * Opens LockView in set-password mode under request code 6; a RESULT_OK result makes
	 * onActivityResult re-encrypt every entry from the old password to the new one.
	 */
	private void changePassClicked() {
		dontLock = true;
		Intent intent = new Intent(this, LockView.class);
		intent.putExtra("activity_set_pass", true);
		startActivityForResult(intent, 6);
	}
	
	/**
	 * Has LockView ask for the current password under request code 5; only a RESULT_OK result
	 * leads to purgeDB.
	 */
	private void purgeDBClicked() {
		dontLock = true;
		Intent intent = new Intent(this, LockView.class);
		intent.putExtra("activity_ask_pass", true);
		startActivityForResult(intent, 5);
	}
	
	private View inflateRow() {
		LayoutInflater inflater = (LayoutInflater) 
				getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		return inflater.inflate(R.layout.settings_row, null);
	}
	
	/**
	 * Installs a fresh adapter on each call so the rows re-read the preferences; the adapter
	 * ignores observers, so replacing it is how the list refreshes.
	 */
	private void updateSettingsList() {
		ListView lv = (ListView) findViewById(R.id.settings_list);
		
		lv.setAdapter(new ListAdapter() {

			@Override
			public boolean areAllItemsEnabled() {
				return true;
			}

			@Override
			public boolean isEnabled(int position) {
				return true;
			}

	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            // Reuses a recycled row when given one; rows 2 and 3 hide the value and icon, so
	            // rows 0 and 1 set them visible again in case they receive such a view.
	            View result = convertView;
	            if (result == null) {
	            	result = inflateRow();
	            }

	            TextView title = (TextView) result.findViewById(R.id.set_row_label);
	            TextView value = (TextView) result.findViewById(R.id.set_row_value);
	            ImageView icon = (ImageView) result.findViewById(R.id.set_row_icon);
	            SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);

	            switch(position) {
	            case 0 :
	            	icon.setVisibility(View.VISIBLE);
	            	value.setVisibility(View.VISIBLE);
	            	title.setText(R.string.select_timeout);
	            	String[] timeoutValues = getResources().getStringArray(R.array.lock_timeouts);
	            	// The stored index picks the label, e.g. choice 1 shows the second
	            	// lock_timeouts entry; the row tag holds the same index.
	            	value.setText(timeoutValues[settings.getInt("lock_timeout", 0)]);
	            	result.setTag(settings.getInt("lock_timeout", 0));
	            	break;
	            case 1 :
	            	icon.setVisibility(View.VISIBLE);
	            	value.setVisibility(View.VISIBLE);
	            	title.setText(R.string.language);
	            	String[] languages = getResources().getStringArray(R.array.languages);
	            	String localeStr = settings.getString("language", "");
	            	// A result of 0 means no recognised language and shows the system default;
	            	// otherwise it is shifted down by one because the languages array has no
	            	// default entry.
	            	int chosen = locStrToInt(localeStr);
	            	if (chosen>0)
	            		value.setText(languages[chosen-1]);
	            	else
	            		value.setText(R.string.system_default);
	            	break;
	            case 2 :
	            	title.setText(R.string.change_password);
	            	value.setVisibility(View.GONE);
	            	icon.setVisibility(View.GONE);
	            	break;
	            case 3 :
	            	title.setText(R.string.purge_data);
	            	value.setVisibility(View.GONE);
	            	icon.setVisibility(View.GONE);
	            	break;
	            }

	            return result;
	        }

			@Override
			public int getCount() {
				// Fixed at four rows, matching the cases in getView and in the click handler.
				return 4;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}
			
			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				
			}
			
			@Override
			public int getItemViewType (int position) {
				return 0;
			}
		
			@Override
			public int getViewTypeCount () {
				return 1;
			}
		
			@Override
			public boolean hasStableIds () {
				return false;
			}
		
			@Override
			public boolean isEmpty () {
				return false;
			}
		});	
	}
	
    protected void onStart() {
    	super.onStart();
    	
		SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);
		
		// A stop time of 0 means none was recorded, either on first use or because the last stop
		// happened with dontLock set.
		Long timeStopped = settings.getLong("time_stopped", 0);
		// Forgets the password when the gap since the recorded stop exceeds the chosen timeout,
		// e.g. choice 1 gives 5 * 60 * 1000 = 300000 ms.
		if (timeStopped != 0)
			if (System.currentTimeMillis() - timeStopped > 1000*60*TIMEOUTS[settings.getInt("lock_timeout", 0)])
				mMasterPassword = null;
		
		// dontLock is set first so the stop caused by opening LockView is not recorded; the unlock
		// result comes back under request code 2.
		if (mMasterPassword == null) {
			dontLock = true;
			Intent intent = new Intent(this, LockView.class);
			startActivityForResult(intent, 2);
		}
	}

	protected void onStop() {
		SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);
		SharedPreferences.Editor editor = settings.edit();
		// Transitions to this app's own screens clear the stop time and reset the flag; any other
		// stop records the current time for the next onStart to compare.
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
        
        // Takes the password LockView returned after an unlock, whatever the result code.
        if (requestCode == 2) 
        	mMasterPassword = intent.getExtras().getString("master_password");
        	
        // Keeps the old password long enough to decrypt each entry before it is re-encrypted with
        // the new one.
        if (requestCode == 6 && resultCode == RESULT_OK ) {
        	String oldPassword = mMasterPassword;
        	mMasterPassword = intent.getExtras().getString("master_password");
        	recodeDB(oldPassword, mMasterPassword);
        }
        
        if (requestCode == 5 && resultCode == RESULT_OK ) {
        	purgeDB();
        }
	}

	/**
	 * Walks every stored entry, decrypting username, password, URL and notes with oldPass and
	 * encrypting them with newPass before writing the row back; the title is copied unchanged. An
	 * entry that throws during either step is left as it was and the loop moves on. With no
	 * entries the helper is closed and nothing is written.
	 */
	private void recodeDB(String oldPass, String newPass){
		PassDbAdapter mDbHelper = new PassDbAdapter(this);
	    
		mDbHelper.open();
    	Cursor passCursor = mDbHelper.fetchAllPasswords(null);
    	startManagingCursor(passCursor);
    	
    	if (passCursor.getCount() == 0) {
			mDbHelper.close();		
			return;
		}
    	
		passCursor.moveToFirst();
		
		do {
			// Columns are read by position (0 id, 1 title, 2 username, 3 password, 4 url, 5
			// notes), so this depends on the column order fetchAllPasswords returns.
			Long id = passCursor.getLong(0);
			String title  =  passCursor.getString(1);
    	    String username = passCursor.getString(2);
    	    String password = passCursor.getString(3);
    	    String url = passCursor.getString(4);
    	    String notes = passCursor.getString(5);
    	    
    	    try {
				username = SimpleCrypto.decrypt(oldPass, username);
				password = SimpleCrypto.decrypt(oldPass, password);
				url = SimpleCrypto.decrypt(oldPass, url);
				notes = SimpleCrypto.decrypt(oldPass, notes);
				
    	    	username = SimpleCrypto.encrypt(newPass, username);
    	    	password = SimpleCrypto.encrypt(newPass, password);
    	    	url = SimpleCrypto.encrypt(newPass, url);
    	    	notes = SimpleCrypto.encrypt(newPass, notes);

    	    	mDbHelper.updatePassword(id, title, username, password, url, notes);
    		} catch (Exception e) {
    		}

		    passCursor.moveToNext();
    	} while (!passCursor.isAfterLast());
    
		mDbHelper.close();		
	}
    
	/**
	 * After purging, returns RESULT_OK with the current password and finishes; dontLock keeps this
	 * exit from recording a stop time.
	 */
	private void purgeDB(){
		PassDbAdapter mDbHelper = new PassDbAdapter(this);
		mDbHelper.open();
		mDbHelper.purgeDataBase();
		mDbHelper.close();
		
		dontLock = true;
		Intent intent = new Intent();
        intent.putExtra("master_password", mMasterPassword);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Hands the master password back so the caller does not have to unlock again; dontLock skips
	 * recording a stop time for this exit.
	 */
	public void onBackPressed() {
		dontLock = true;
		Intent intent = new Intent();
        intent.putExtra("master_password", mMasterPassword);
		setResult(RESULT_OK, intent);
        super.onBackPressed();
    } 
    
    @Override
	protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Keeps the password across recreation; onCreate reads it back, though the intent extra is
    	// then assigned over it.
    	outState.putString("master_password", mMasterPassword);
	}
}
