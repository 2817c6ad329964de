/*
 * Tests PassSettings, opened from the unlocked list's menu, whose rows are, in order, lock
 * timeout, language, new master password and purge. Choices are checked both in the stored prefs
 * and in the row text the adapter builds. Changing the password goes through LockView in confirm
 * mode and re-encrypts stored entries, and purging needs a dialog confirmation and then the
 * current password.
 */
package com.priralor.android.passkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

public class SettingsTest extends AppTest {

    static PassSettings settings() {
        PassList list = unlockedList();
        shadowOf(list).clickMenuItem(R.id.menu_settings);
        // next returns the activity that the menu click started, so the settings screen begins
        // unlocked.
        return next(list, PassSettings.class);
    }

    /** A settings row's label and value as shown. */
    static String row(PassSettings settings, int position) {
        ListView lv = (ListView) settings.findViewById(R.id.settings_list);
        // Builds the row straight from the adapter, so the text reflects its current data without
        // waiting for a layout pass.
        View row = lv.getAdapter().getView(position, null, lv);
        return ((TextView) row.findViewById(R.id.set_row_label)).getText() + ": "
                + ((TextView) row.findViewById(R.id.set_row_value)).getText();
    }

    @Test
    public void aboutIsTitledWithTheVersion() {
        PassList list = unlockedList();
        shadowOf(list).clickMenuItem(R.id.menu_about);
        assertEquals(String.format(str(R.string.about_title), "1.0"), shadowOf(dialog()).getTitle());
    }

    @Test
    public void theChosenTimeoutIsStoredAndShown() {
        PassSettings settings = settings();
        clickRow(settings, R.id.settings_list, 0);
        chooseItem(2);
        // The choice is stored as its index, and the row shows the lock_timeouts entry at that
        // same index.
        assertEquals(2, prefs().getInt("lock_timeout", 0));
        assertEquals(str(R.string.select_timeout) + ": " + settings.getResources().getStringArray(R.array.lock_timeouts)[2], row(settings, 0));
    }

    @Test
    public void theChosenLanguageIsShown() {
        PassSettings settings = settings();
        int[] items = {2, 3, 1, 0};
        // Each label is in the language just chosen, so a choice applies to the row at once.
        String[] shown = {"Язык: Русский", "语言: 中文", "Language: English", "Language: System default"};
        for (int i = 0; i < items.length; i++) {
            clickRow(settings, R.id.settings_list, 1);
            chooseItem(items[i]);
            assertEquals(shown[i], row(settings, 1));
        }
        // Setting the pref directly is enough: a newly launched list shows its empty text in
        // Russian.
        prefs().edit().putString("language", "ru_RU").commit();
        assertEquals("Нет записей", ((TextView) launch().findViewById(R.id.empty)).getText().toString());
    }

    @Test
    public void aNewMasterPasswordReencryptsEveryEntry() throws Exception {
        add("Mail", "me", "pw", "mail.example", "");
        PassSettings settings = settings();
        clickRow(settings, R.id.settings_list, 2);
        LockView lock = next(settings, LockView.class);
        // Row 2 opens the lock screen in confirm mode, so a mismatched pair is rejected.
        assertFalse(press(settings, lock, "new", "other"));
        assertTrue(press(settings, lock, "new", "new"));
        assertEquals(Arrays.asList("Mail|me|pw|mail.example|"), entries("new"));

        PassList list = launch();
        lock = next(list, LockView.class);
        // Once changed, the old password no longer unlocks and the new one does.
        assertFalse(press(list, lock, PASSWORD, ""));
        assertTrue(press(list, lock, "new", ""));
    }

    @Test
    public void anEntryThatDoesNotOpenIsLeftAsItWasByANewPassword() throws Exception {
        String me = SimpleCrypto.encrypt(PASSWORD, "me");
        // The password field is encrypted under another password, so the entry is left as stored
        // in full, even its readable login.
        long id = store("Mail", me, SimpleCrypto.encrypt("other", "pw"), "", "");
        PassSettings settings = settings();
        clickRow(settings, R.id.settings_list, 2);
        assertTrue(press(settings, next(settings, LockView.class), "new", "new"));
        assertEquals(me, stored(id, 2));
    }

    @Test
    public void purgeDeletesEverythingOnlyWithTheRightPassword() throws Exception {
        add("Mail", "me", "pw", "", "");
        PassSettings settings = settings();
        clickRow(settings, R.id.settings_list, 3);
        // Purge asks for confirmation in a dialog first and only then for the password.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        LockView lock = next(settings, LockView.class);
        assertFalse(press(settings, lock, "wrong", ""));
        // A wrong password deletes nothing.
        assertEquals(1, entries(PASSWORD).size());
        assertTrue(press(settings, lock, PASSWORD, ""));
        assertTrue(entries(PASSWORD).isEmpty());
        assertTrue(settings.isFinishing());
    }
}
