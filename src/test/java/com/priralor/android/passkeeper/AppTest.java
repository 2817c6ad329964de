package com.priralor.android.passkeeper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as its host does: from the launcher intent, through each started activity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String PASSWORD = "secret";

    @Before
    public void mountCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** The controller of the PassList that launch() started last. */
    static ActivityController<PassList> launched;

    /** PassList as the launcher starts it; it hands over to LockView at once. */
    static PassList launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.priralor.android.passkeeper");
        assertEquals(PassList.class.getName(), intent.getComponent().getClassName());
        launched = Robolectric.buildActivity(PassList.class, intent).setup();
        return launched.get();
    }

    /** A fresh install: the first start sets PASSWORD. */
    static PassList unlockedList() {
        PassList list = launch();
        unlock(list, PASSWORD, PASSWORD);
        return list;
    }

    /** Builds the activity that caller started last, which must be of the given type. */
    static <T extends Activity> T next(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands a finished activity's result back to the one that started it. */
    static void answer(Activity caller, Activity started) {
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(),
                shadowOf(started).getResultIntent());
    }

    /** Types into the LockView that caller started and presses OK; returns the lock screen. */
    static LockView unlock(Activity caller, String password, String confirm) {
        LockView lock = next(caller, LockView.class);
        press(caller, lock, password, confirm);
        return lock;
    }

    /** One try on a lock screen: true when it accepted and its answer went back to caller. */
    static boolean press(Activity caller, LockView lock, String password, String confirm) {
        type(lock, R.id.lock_password, password);
        type(lock, R.id.lock_confirm, confirm);
        lock.findViewById(R.id.lock_ok).performClick();
        if (lock.isFinishing()) answer(caller, lock);
        return lock.isFinishing();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PassKeeper", Context.MODE_MULTI_PROCESS);
    }

    /** Text as the older cipher wrote it: AES keyed by the password's bytes, zero-padded to 16. */
    static String oldEncrypt(String password, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(password.getBytes("UTF-8"), 16), "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes("UTF-8"))) hex.append(String.format("%02x", b & 0xff));
        return hex.toString();
    }

    static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Stores an entry as the app does: the title plain, the rest encrypted with PASSWORD. */
    static long add(String title, String username, String password, String url, String notes) throws Exception {
        return store(title, SimpleCrypto.encrypt(PASSWORD, username), SimpleCrypto.encrypt(PASSWORD, password),
                SimpleCrypto.encrypt(PASSWORD, url), SimpleCrypto.encrypt(PASSWORD, notes));
    }

    /** Stores an entry with its fields as given. */
    static long store(String title, String username, String password, String url, String notes) {
        PassDbAdapter db = new PassDbAdapter(RuntimeEnvironment.getApplication()).open();
        long id = db.createPassword(title, username, password, url, notes);
        db.close();
        return id;
    }

    /** A column of entry id as it is stored. */
    static String stored(long id, int column) {
        PassDbAdapter db = new PassDbAdapter(RuntimeEnvironment.getApplication()).open();
        String value = db.fetchPassword(id).getString(column);
        db.close();
        return value;
    }

    /** Every stored entry in the list's order, as title|username|password|url|notes decrypted with key. */
    static List<String> entries(String key) throws Exception {
        PassDbAdapter db = new PassDbAdapter(RuntimeEnvironment.getApplication()).open();
        Cursor c = db.fetchAllPasswords(null);
        List<String> result = new ArrayList<String>();
        while (c.moveToNext()) {
            String entry = c.getString(1);
            for (int i = 2; i <= 5; i++) entry += "|" + SimpleCrypto.decrypt(key, c.getString(i));
            result.add(entry);
        }
        db.close();
        return result;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void clickDialog(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    static void chooseItem(int item) {
        shadowOf(dialog()).clickOnItem(item);
        idle();
    }

    static void clickRow(Activity activity, int listId, int position) {
        ListView lv = (ListView) activity.findViewById(listId);
        lv.performItemClick(null, position, lv.getAdapter().getItemId(position));
    }

    /** A context menu item as a long press on the list row at position gives it. */
    static MenuItem contextItem(int id, final ListView lv, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, lv.getAdapter().getItemId(position));
            }
        };
    }
}
