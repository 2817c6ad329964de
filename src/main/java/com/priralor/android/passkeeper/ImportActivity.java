/*
 * Lists the password files found in external storage and imports the records of a chosen file into
 * the app database, encrypting the values it reads other than the title with the master password
 * through SimpleCrypto. Tapping a row (after a confirmation dialog) or picking it from the context
 * menu stores its path in fileName. importFile then dispatches on the extension to the CSV,
 * KeePass XML or RoboForm HTML reader. Each reader opens a PassDbAdapter, resets importedCount,
 * inserts rows, closes the adapter and shows the count or an error toast. onStart and onStop
 * enforce a lock timeout through the shared "time_stopped" preference and launch LockView once the
 * master password has been dropped.
 */
package com.priralor.android.passkeeper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ImportActivity extends Activity {

    /**
     * Key for every SimpleCrypto.encrypt call during import; when it is null, onStart sends the
     * user to LockView before anything can be imported.
     */
    private String mMasterPassword;
    /**
     * Set just before this activity leaves on purpose (to the lock screen or back), so onStop
     * clears the stop timestamp instead of starting the lock timeout.
     */
    private Boolean dontLock = false;
    /**
     * Becomes true once any import is attempted, even one that fails; onBackPressed uses it to
     * report RESULT_OK so the caller knows the data may have changed.
     */
    private Boolean edited = false;
    /**
     * Path of the selected file, shared by the click handlers, the dialog callbacks and the import
     * methods, which read this field instead of taking a parameter.
     */
    private String fileName = null;
    /**
     * Created and opened fresh by each import method and closed on both its success and error
     * paths; parseGroup expects it to be open already.
     */
    private PassDbAdapter mDbHelper = null;
    /**
     * Reset to zero at the start of each import and shown in the result toast; parseGroup adds to
     * it across its recursive calls.
     */
    private int importedCount = 0;

    public static final int ACTIVITY_IMPORT = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the key after recreation, though the intent extra read at the end of onCreate
        // is what finally remains in the field.
        if(savedInstanceState != null) {
            mMasterPassword = savedInstanceState.getString("master_password");
        }
        setContentView(R.layout.import_view);
        ListView lv = (ListView)findViewById(R.id.import_list);
        lv.setEmptyView(findViewById(R.id.empty));

        // The adapter holds MyFile objects, so the clicked row yields the full path even though
        // only the file name is displayed.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                @SuppressWarnings("unchecked")
                ArrayAdapter<MyFile> adapter = (ArrayAdapter<MyFile>) l.getAdapter();
                MyFile myFile = adapter.getItem(position);
                fileName = myFile.getPath();
                askSureToImport();
            }
        });
        registerForContextMenu(lv);
        // The caller must put "master_password" in the launching intent's extras; this value
        // replaces any value restored from saved state.
        mMasterPassword = this.getIntent().getExtras().getString("master_password");
    }

    /**
     * Shows the file path in a confirmation dialog; only the positive button starts importFile,
     * and the negative button just dismisses the dialog.
     */
    private void askSureToImport() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ImportActivity.this);
        builder.setMessage(String.format(getString(R.string.sure_to_import), fileName));
        builder.setPositiveButton(getString(R.string.yes), new AlertDialog.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                importFile();
            }
        });
        builder.setNegativeButton(getString(R.string.no), null);
        builder.create().show();
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateFilesList();
        // MODE_MULTI_PROCESS lets this activity see "time_stopped" as written by the app's other
        // screens that share the same "PassKeeper" preferences.
        SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);
        Long timeStopped = settings.getLong("time_stopped", 0);
        if(timeStopped != 0) {
            // The chosen TIMEOUTS entry is in minutes and is multiplied by 60000 to get
            // milliseconds; an entry of 5 means a stop longer than 300000 ms drops the key.
            if((System.currentTimeMillis() - timeStopped) > (60000 * PassSettings.TIMEOUTS[settings.getInt("lock_timeout", 0)])) {
                mMasterPassword = null;
            }
        }
        // Launching LockView for result sets dontLock first, so the onStop that follows does not
        // record a stop time and immediately re-lock on return.
        if(mMasterPassword == null) {
            dontLock = true;
            Intent i = new Intent(this, LockView.class);
            startActivityForResult(i, 2);
        }
    }

    @Override
    protected void onStop() {
        // Either clears the timestamp (planned exit) or records the current time, which onStart of
        // this or another screen compares against the timeout.
        SharedPreferences settings = getSharedPreferences("PassKeeper", MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = settings.edit();
        if(dontLock) {
            editor.remove("time_stopped");
            dontLock = false;
        } else {
            editor.putLong("time_stopped", System.currentTimeMillis());
        }
        editor.commit();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Takes the master password back from LockView's result and refreshes the list, since
        // files may have changed while the activity was away.
        mMasterPassword = intent.getExtras().getString("master_password");
        updateFilesList();
    }

    @Override
    public void onBackPressed() {
        // Marks the exit as planned and hands the master password back to the caller so it does
        // not have to unlock again.
        dontLock = true;
        Intent i = new Intent();
        i.putExtra("master_password", mMasterPassword);
        if(edited) {
            setResult(RESULT_OK, i);
        } else {
            setResult(RESULT_CANCELED, i);
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the key across recreation such as a rotation.
        outState.putString("master_password", mMasterPassword);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.import_context_menu, menu);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean ret = true;
        // The long-pressed row's position picks the file, and fileName is set before the switch so
        // both menu actions and the delete callback use that path.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        ListView lv = (ListView)findViewById(R.id.import_list);
        @SuppressWarnings("unchecked")
        ArrayAdapter<MyFile> adapter = (ArrayAdapter<MyFile>) lv.getAdapter();
        MyFile myFile = adapter.getItem(info.position);
        fileName = myFile.getPath();
        switch (item.getItemId()) {
            // Unlike a plain tap, the context-menu import runs at once with no confirmation
            // dialog.
            case R.id.menu_import_data:
                importFile();
                break;
            case R.id.menu_delete_file:
                AlertDialog.Builder builder = new AlertDialog.Builder(ImportActivity.this);
                builder.setMessage(String.format(getString(R.string.sure_to_delete_file), fileName));
                builder.setPositiveButton(getString(R.string.yes), new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The file is removed only after the user confirms, and the list is
                        // rebuilt only when the file still existed.
                        File file = new File(fileName);
                        if (file.exists()) {
                            file.delete();
                            updateFilesList();
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.no), null);
                builder.create().show();
                break;
            default:
                ret = super.onContextItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * The suffix test is case-sensitive, so a name ending in ".CSV" is not offered; these are the
     * same suffixes importFile dispatches on.
     */
    private boolean isSupportedFile(File file) {
        String fileName = file.getName();
        if(fileName.endsWith(".csv") || fileName.endsWith(".xml") ||
                fileName.endsWith(".htm") || fileName.endsWith(".html")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Exists only so the ArrayAdapter, which displays toString(), shows the bare file name while
     * the row still carries the full path.
     */
    private static class MyFile extends File {

        public MyFile(File dir, String name) {
            super(dir, name);
        }

        public MyFile(String dirPath, String name) {
            super(dirPath, name);
        }

        public MyFile(String path) {
            super(path);
        }

        public MyFile(URI uri) {
            super(uri);
        }

        @Override
        public String toString() {
            return getName();
        }

    }

    private void updateFilesList() {
        ArrayList<MyFile> files = new ArrayList<MyFile>();
        // Only the top level of each folder is scanned; subdirectories are skipped rather than
        // searched.
        for (File eachFile : PassList.getAppFilesExtDir().listFiles()) {
            MyFile eachMyFile = new MyFile(eachFile.toURI());
            if(!eachMyFile.isDirectory()) {
                if(isSupportedFile(eachFile)) {
                    files.add(eachMyFile);
                }
            }
        }
        // Also offers supported files lying directly in the external storage root.
        for (File eachFile : Environment.getExternalStorageDirectory().listFiles()) {
            MyFile eachMyFile = new MyFile(eachFile.toURI());
            if(!eachMyFile.isDirectory()) {
                if(isSupportedFile(eachFile)) {
                    files.add(eachMyFile);
                }
            }
        }
        // Some devices expose a removable card as this subfolder; it is scanned only when present
        // and a directory.
        File extSD = new File(Environment.getExternalStorageDirectory(), "external_sd");
        if(extSD.exists() &&  extSD.isDirectory()) {
            for (File eachFile : extSD.listFiles()) {
                MyFile eachMyFile = new MyFile(eachFile.toURI());
                if(!eachMyFile.isDirectory()) {
                    if(isSupportedFile(eachFile)) {
                        files.add(eachMyFile);
                    }
                }
            }
        }

        // Files from all three folders are merged into one list sorted by name, ignoring case, so
        // their folder of origin is not visible.
        Comparator<MyFile> fileNameComp = new Comparator<MyFile>() {
            public int compare(MyFile object1, MyFile object2) {
                return object1.getName().compareToIgnoreCase(object2.getName());
            }
        };
        Collections.sort(files, fileNameComp);

        ListView lv = (ListView)findViewById(R.id.import_list);
        // Replaces the adapter on every call, and the empty view set in onCreate shows when no
        // file matched.
        lv.setAdapter(new ArrayAdapter<MyFile>(this,
                R.layout.import_row, R.id.import_row_title,
                files.toArray(new MyFile[0])));
    }

    /**
     * Strips one pair of enclosing quotes and turns each doubled quote into a single one; for
     * example "a ""b""" becomes a "b". Null and empty input come back unchanged.
     */
    private String prepareString(String string) {
        if(string == null || string.length() == 0) return string;
        if(string.charAt(0) == '"' && string.charAt(string.length() - 1) == '"') {
            string = string.substring(1, string.length() - 1);
        }
        string = string.replace("\"\"", "\"");
        return string;
    }

    /**
     * Splits one CSV record on the divider while keeping dividers that sit inside quoted values;
     * the -1 limit keeps trailing empty fields, so the column count still matches the header.
     */
    private String[] getValuesFromString(String string, String divider) {
        ArrayList<String> resList = new ArrayList<String>(Arrays.asList(string.split(divider, -1)));
        // Walking from the end, a piece with an odd number of quotes is glued back onto its left
        // neighbour. For a,"b,c",d the split gives a, "b, c", d; c" has one quote, so it is joined
        // into "b,c". The joined piece is then checked again as i decreases, which allows several
        // dividers inside one value.
        for (int i = resList.size() - 1; i > 0; i--) {
            String value = resList.get(i);
            int quotesCount = value.split("\"", -1).length - 1;
            if(quotesCount % 2 != 0) {
                String prevValue = resList.get(i - 1);
                resList.set(i - 1, prevValue + divider + value);
                resList.remove(i);
            }
        }
        // After regrouping, every value is unquoted and unescaped through prepareString.
        for (int i = resList.size() - 1; i >= 0; i--) {
            String eachValue = resList.get(i);
            eachValue = prepareString(eachValue);
            resList.set(i, eachValue);
        }
        return resList.toArray(new String[0]);
    }

    /**
     * Matches "title" in any case, or an entry of the localized title_versions array exactly and
     * case-sensitively.
     */
    boolean probablyTitle(String value) {
        boolean result = false;
        if (!result && value.compareToIgnoreCase("title") == 0) result = true;
        String fieldsVersions[] = getResources().getStringArray(R.array.title_versions);
        for (String eachString : fieldsVersions) {
            if(result) break;
            if (!result && value.compareTo(eachString) == 0) result = true;
        }
        return result;
    }

    /**
     * Uses a loose match: single letters, or any header containing user, name, log, mail or uid,
     * so "E-mail" or "Login" count. A header can therefore also satisfy another probably* check.
     */
    boolean probablyUsername(String value) {
        boolean result = false;
        if (!result && value.compareToIgnoreCase("username") == 0) result = true;
        if (!result && value.compareToIgnoreCase("n") == 0) result = true;
        if (!result && value.compareToIgnoreCase("e") == 0) result = true;
        if (!result && value.compareToIgnoreCase("l") == 0) result = true;
        if (!result && value.compareToIgnoreCase("u") == 0) result = true;
        if (!result && value.toLowerCase().contains("user")) result = true;
        if (!result && value.toLowerCase().contains("name")) result = true;
        if (!result && value.toLowerCase().contains("log")) result = true;
        if (!result && value.toLowerCase().contains("mail")) result = true;
        if (!result && value.toLowerCase().contains("uid")) result = true;
        String fieldsVersions[] = getResources().getStringArray(R.array.username_versions);
        for (String eachString : fieldsVersions) {
            if(result) break;
            if (!result && value.compareTo(eachString) == 0) result = true;
        }
        return result;
    }

    /**
     * Matches "password" or "p", or any header containing pass, pwd or psw, before trying the
     * localized password_versions entries exactly.
     */
    boolean probablyPassword(String value) {
        boolean result = false;
        if (!result && value.compareToIgnoreCase("password") == 0) result = true;
        if (!result && value.compareToIgnoreCase("p") == 0) result = true;
        if (!result && value.toLowerCase().contains("pass")) result = true;
        if (!result && value.toLowerCase().contains("pwd")) result = true;
        if (!result && value.toLowerCase().contains("psw")) result = true;
        String fieldsVersions[] = getResources().getStringArray(R.array.password_versions);
        for (String eachString : fieldsVersions) {
            if(result) break;
            if (!result && value.compareTo(eachString) == 0) result = true;
        }
        return result;
    }

    /**
     * Like probablyTitle, only the English word matches in any case; the localized url_versions
     * entries must match exactly.
     */
    boolean probablyURL(String value) {
        boolean result = false;
        if (!result && value.compareToIgnoreCase("url") == 0) result = true;
        String fieldsVersions[] = getResources().getStringArray(R.array.url_versions);
        for (String eachString : fieldsVersions) {
            if(result) break;
            if (!result && value.compareTo(eachString) == 0) result = true;
        }
        return result;
    }

    boolean probablyNotes(String value) {
        boolean result = false;
        if (!result && value.compareToIgnoreCase("notes") == 0) result = true;
        String fieldsVersions[] = getResources().getStringArray(R.array.notes_versions);
        for (String eachString : fieldsVersions) {
            if(result) break;
            if (!result && value.compareTo(eachString) == 0) result = true;
        }
        return result;
    }

    /**
     * Compares references with ==, which finds the column because importCSV passes a string taken
     * from this same array; the result is -1 when no element is that object.
     */
    private int indexOf(String[] array, String value) {
        int i;
        for (i = 0; i < array.length; i++) {
            if(array[i] == value) break;
        }
        if(i >= array.length) {
            i = -1;
        }
        return i;
    }

    /**
     * The first line must be a header. Its columns are mapped to roles, and each later non-empty
     * record becomes one row if its title is not blank. Any exception, including a record with
     * fewer columns than a mapped index, ends in the error toast.
     */
    private void importCSV() {
        mDbHelper = new PassDbAdapter(this);
        mDbHelper.open();
        importedCount = 0;
        File file = new File(fileName);
        try (FileInputStream fis = new FileInputStream(file)) {
            InputStreamReader isr = new InputStreamReader(fis, Charset.defaultCharset());
            BufferedReader buf = new BufferedReader(isr);
            String fields = buf.readLine();
            String divider;
            // Picks the divider that yields more header columns; "Title;User;Pass" gives 3 pieces
            // with ";" against 1 with ",", so ";" wins, and ties fall to ",".
            if(getValuesFromString(fields, ";").length > getValuesFromString(fields, ",").length) {
                divider = ";";
            } else {
                divider = ",";
            }

            String[] fieldsArray = getValuesFromString(fields, divider);
            int indexOfTitle = -1;
            int indexOfUsername = -1;
            int indexOfPassword = -1;
            int indexOfURL = -1;
            int indexOfNotes = -1;
            // Every header is tested against all five roles, so a later matching column overwrites
            // an earlier index for the same role, and one column can feed two roles.
            for (String eachValue : fieldsArray) {
                if(probablyTitle(eachValue)) indexOfTitle = indexOf(fieldsArray, eachValue);
                if(probablyUsername(eachValue)) indexOfUsername = indexOf(fieldsArray, eachValue);
                if(probablyPassword(eachValue)) indexOfPassword = indexOf(fieldsArray, eachValue);
                if(probablyURL(eachValue)) indexOfURL = indexOf(fieldsArray, eachValue);
                if(probablyNotes(eachValue)) indexOfNotes = indexOf(fieldsArray, eachValue);
            }

            String toParse = buf.readLine();
            while(toParse != null) {
                if(toParse.trim().length() == 0) {//Empty line
                    toParse = buf.readLine();
                    continue;
                }
                // An odd quote count means an opening quote has no close yet, so the record is
                // treated as continuing on the next line.
                int quotesCount = toParse.split("\"", -1).length - 1;
                if(quotesCount % 2 != 0 ) {
                    // Quoted value continues on the next line
                    String nextLine = buf.readLine();
                    // If the file ends inside a quoted value, the unfinished record is dropped and
                    // the loop stops.
                    if(nextLine == null) {
                        break;
                    }
                    toParse += "\n" + nextLine;
                    // Re-enters the loop with the joined text, so a value spanning three or more
                    // lines keeps being extended until its quotes balance.
                    continue;
                }
                String[] fieldsValues = getValuesFromString(toParse, divider);
                String title = "";
                if(indexOfTitle != -1) {
                    title = fieldsValues[indexOfTitle];
                }
                String username = "";
                if(indexOfUsername != -1) {
                    // Only values from a mapped column are encrypted; a role with no column is
                    // stored as a plain empty string.
                    username = SimpleCrypto.encrypt(mMasterPassword, fieldsValues[indexOfUsername]);
                }
                String password = "";
                if(indexOfPassword != -1) {
                    password = SimpleCrypto.encrypt(mMasterPassword, fieldsValues[indexOfPassword]);
                }
                String url = "";
                if(indexOfURL != -1) {
                    url = SimpleCrypto.encrypt(mMasterPassword, fieldsValues[indexOfURL]);
                }
                String notes = "";
                if(indexOfNotes != -1) {
                    notes = SimpleCrypto.encrypt(mMasterPassword, fieldsValues[indexOfNotes]);
                }
                // The title is stored unencrypted, and rows whose title is blank or whitespace are
                // skipped without counting.
                if(title.trim().length() != 0) {
                    mDbHelper.createPassword(title, username, password, url, notes);
                    importedCount++;
                }
                toParse = buf.readLine();
            }
        } catch (Exception e) {
            // The adapter is closed here too, since this return skips the normal close below.
            mDbHelper.close();
            Toast.makeText(this, R.string.importing_error, Toast.LENGTH_LONG).show();
            return;
        }
        mDbHelper.close();
        Toast.makeText(this, String.format(getString(R.string.records_imported), importedCount), Toast.LENGTH_LONG).show();
    }

    /**
     * Reads a RoboForm HTML export as a small state machine. A caption cell starts a record, a
     * subcaption cell gives its URL, a field cell names the next value, and a wordbreakfield cell
     * supplies that value. Each record is saved when the next caption appears or the file ends.
     */
    private void importRoboFormHTML() {
        mDbHelper = new PassDbAdapter(this);
        mDbHelper.open();
        importedCount = 0;
        File file = new File(fileName);
        try (FileInputStream fis = new FileInputStream(file)) {
            // The file is decoded as UTF-16 little-endian regardless of the device's default
            // charset.
            InputStreamReader isr = new InputStreamReader(fis, "UTF-16LE");
            BufferedReader buf = new BufferedReader(isr);
            String toParse = buf.readLine();
            String nextName = null;
            String title = null;
            String username = "";
            String password = "";
            String url = "";
            while(toParse != null) {
                // Removing <WBR> tags first keeps values from being cut into separate fragments by
                // the split below.
                toParse = toParse.replace("<WBR>", "");
                // Splitting on "<" leaves each fragment as a tag's attributes followed by the text
                // after its ">", which the branches below take with substring.
                String[] splitted = toParse.split("<", -1);
                for (String eachString : splitted) {
                    // A new caption flushes the record built so far; on the first caption title is
                    // still null, so nothing is written.
                    if(eachString.contains("TD class=caption")) {
                        if(title != null) {
                            mDbHelper.createPassword(title, SimpleCrypto.encrypt(mMasterPassword, username), SimpleCrypto.encrypt(mMasterPassword, password), SimpleCrypto.encrypt(mMasterPassword, url), SimpleCrypto.encrypt(mMasterPassword, ""));
                            importedCount++;
                        }
                        username = "";
                        password = "";
                        url = "";
                        title = eachString.substring(eachString.indexOf(">") + 1);
                    } else if(eachString.contains("TD class=subcaption")) {
                        url = eachString.substring(eachString.indexOf(">") + 1);
                    } else if(eachString.contains("TD class=field")) {
                        // Remembers the field's label so the following value cell can be
                        // classified as username or password.
                        nextName = eachString.substring(eachString.indexOf(">") + 1);
                    } else if(eachString.contains("TD class=wordbreakfield")) {
                        // Only the first username-like and first password-like value of a record
                        // are kept; the label is then cleared so it applies to one value only.
                        if(probablyUsername(nextName) && username.length() == 0) {
                            username = eachString.substring(eachString.indexOf(">") + 1);
                        } else if (probablyPassword(nextName) && password.length() == 0) {
                            password = eachString.substring(eachString.indexOf(">") + 1);
                        }
                        nextName = null;
                    }
                }
                toParse = buf.readLine();
            }
            // The last record has no following caption to flush it, so it is written here after
            // the loop.
            if(title != null) {
                mDbHelper.createPassword(title, SimpleCrypto.encrypt(mMasterPassword, username), SimpleCrypto.encrypt(mMasterPassword, password), SimpleCrypto.encrypt(mMasterPassword, url), SimpleCrypto.encrypt(mMasterPassword, ""));
                importedCount++;
            }
        } catch (Exception e) {
            mDbHelper.close();
            Toast.makeText(this, R.string.importing_error, Toast.LENGTH_LONG).show();
            return;
        }
        mDbHelper.close();
        Toast.makeText(this, String.format(getString(R.string.records_imported), importedCount), Toast.LENGTH_LONG).show();
    }

    /**
     * Returns missing when parent has no direct child element called name, otherwise the child's
     * trimmed text content.
     */
    public static String getChildContent(Element parent, String name, String missing, String empty) {
        Element child = getChild(parent, name);
        if (child == null) {
            return missing;
        }
        String content = (String) getContent(child);
        return content != null ? content : empty;
    }

    /**
     * Joins the text and CDATA children and trims the result, but returns the first element child
     * it meets in place of the text.
     */
    public static Object getContent(Element element) {
        NodeList nl = element.getChildNodes();
        StringBuffer content = new StringBuffer();
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            switch (node.getNodeType()) {
                case Node.ELEMENT_NODE:
                    return node;
                case Node.CDATA_SECTION_NODE:
                case Node.TEXT_NODE:
                    content.append(node.getNodeValue());
                    break;
            }
        }
        return content.toString().trim();
    }

    /**
     * Searches direct children only, in document order, comparing tag names exactly and
     * case-sensitively.
     */
    public static Element getChild(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && name.equals(child.getNodeName())) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * Walks a KeePass group depth-first, recursing into nested Group elements and saving each
     * Entry in document order. It uses the shared mDbHelper and importedCount fields, so it must
     * run between the open and close in importKeePassXML.
     */
    private void parseGroup(Element group) {
        try {
            for (Node eachNode = group.getFirstChild(); eachNode != null; eachNode = eachNode.getNextSibling()) {
                if(eachNode.getNodeName().equals("Group")) {
                    parseGroup((Element)eachNode);
                } else if(eachNode.getNodeName().equals("Entry")) {
                    String title = null;
                    String username = "";
                    String password = "";
                    String url = "";
                    String notes = "";
                    // Each String child holds a Key/Value pair; keys other than the five known
                    // ones are ignored, and a repeated key keeps its last value.
                    for (Node entryChild = eachNode.getFirstChild(); entryChild != null; entryChild = entryChild.getNextSibling()) {
                        if(entryChild.getNodeName().equals("String")) {
                            String childKey = getChildContent((Element)entryChild, "Key", "", "");
                            String childValue = getChildContent((Element)entryChild, "Value", "", "");
                            if(childKey.equals("Title")) {
                                title = childValue;
                            } else if(childKey.equals("UserName")) {
                                username = SimpleCrypto.encrypt(mMasterPassword, childValue);
                            } else if(childKey.equals("Password")) {
                                password = SimpleCrypto.encrypt(mMasterPassword, childValue);
                            } else if(childKey.equals("URL")) {
                                url = SimpleCrypto.encrypt(mMasterPassword, childValue);
                            } else if(childKey.equals("Notes")) {
                                notes = SimpleCrypto.encrypt(mMasterPassword, childValue);
                            }
                        }
                    }
                    // An entry without a Title string is skipped, although an empty Title is still
                    // saved.
                    if(title != null) {
                        mDbHelper.createPassword(title, username, password, url, notes);
                        importedCount++;
                    }
                }
            }
        } catch(Exception e) {
            // The checked exception is wrapped so it reaches the catch in importKeePassXML and
            // produces the error toast.
            throw new RuntimeException(e);
        }
    }

    /**
     * Accepts two XML layouts, told apart by the root element: a flat pwlist of pwentry elements,
     * or a KeePassFile with nested groups under Root. Any other root is parsed but imports
     * nothing, and still reports zero records.
     */
    private void importKeePassXML() {
        mDbHelper = new PassDbAdapter(this);
        mDbHelper.open();
        importedCount = 0;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Keeps the parser from expanding entity references or loading external entities; if a
        // feature is unsupported, the parse still goes ahead with the remaining settings.
        dbf.setExpandEntityReferences(false);
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // The parser does not support these features
        }
        try {
            File file = new File(fileName);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(file);
            Element docEl = doc.getDocumentElement();
            // In the flat layout every pwentry is saved, even with an empty title, and missing
            // child elements become empty strings before encryption.
            if(docEl.getNodeName().equals("pwlist")) {
                for (Node passNode = docEl.getFirstChild(); passNode != null; passNode = passNode.getNextSibling()) {
                    if(passNode.getNodeName().equals("pwentry")) {
                        String title = getChildContent((Element)passNode, "title", "", "");
                        String username = SimpleCrypto.encrypt(mMasterPassword, getChildContent((Element)passNode, "username", "", ""));
                        String password = SimpleCrypto.encrypt(mMasterPassword, getChildContent((Element)passNode, "password", "", ""));
                        String url = SimpleCrypto.encrypt(mMasterPassword, getChildContent((Element)passNode, "url", "", ""));
                        String notes = SimpleCrypto.encrypt(mMasterPassword, getChildContent((Element)passNode, "notes", "", ""));
                        mDbHelper.createPassword(title, username, password, url, notes);
                        importedCount++;
                    }
                }
            } else if(docEl.getNodeName().equals("KeePassFile")) {
                // Only the first Group under Root is passed in; if Root or that Group is absent,
                // group stays null and the call throws into the error path.
                Element root = getChild(docEl, "Root");
                Element group = null;
                if(root != null) {
                    group = getChild(root, "Group");
                }
                parseGroup(group);
            }
        } catch (Exception e) {
            mDbHelper.close();
            Toast.makeText(this, R.string.importing_error, Toast.LENGTH_LONG).show();
            return;
        }
        mDbHelper.close();
        Toast.makeText(this, String.format(getString(R.string.records_imported), importedCount), Toast.LENGTH_LONG).show();
    }

    /**
     * Uses the same suffixes as isSupportedFile, so the unknown-format toast is reached only for a
     * path that did not come from the file list.
     */
    private void importFile() {
        // Set before dispatch, so back reports RESULT_OK even when the import failed or the format
        // was unknown.
        edited = true;
        if(fileName.endsWith(".csv")) {
            importCSV();
        } else if(fileName.endsWith(".xml")) {
            importKeePassXML();
        } else if(fileName.endsWith(".htm") || fileName.endsWith(".html")) {
            importRoboFormHTML();
        } else {
            Toast.makeText(this, R.string.unknown_format, Toast.LENGTH_LONG).show();
        }
    }
}
