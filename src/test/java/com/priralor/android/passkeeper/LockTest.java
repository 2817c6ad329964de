/*
 * Robolectric tests of the master-password lock: PassList hands off to LockView, which sets a new
 * password when the confirm field is shown and otherwise checks the typed one against the stored
 * "master_password_check". The accepted password travels back in result intents and is passed on
 * in the "master_password" extra. After the lock timeout the lock screen is shown again on return.
 * Entries stored in the old cipher form are re-encrypted on unlock, and the lock's result carries
 * a "fix_it" flag while that is pending.
 */
package com.priralor.android.passkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class LockTest extends AppTest {

    /** The master password that PassList holds, as it hands it to PassEdit. */
    static String heldPassword(PassList list) {
        // Opening the add screen works as a probe: the intent PassList starts for result carries
        // the password it holds, which is null once the lock screen was cancelled.
        shadowOf(list).clickMenuItem(R.id.menu_add_password);
        return shadowOf(list).getNextStartedActivityForResult().intent.getStringExtra("master_password");
    }

    /**
     * With nothing stored yet, the lock screen shows the confirm field, so the first accepted
     * password becomes the master password.
     */
    @Test
    public void firstStartSetsTheMasterPassword() {
        PassList list = launch();
        LockView lock = next(list, LockView.class);
        System.out.println("PassList, started from the launcher intent, handed over to " + lock.getLocalClassName());
        assertEquals(View.VISIBLE, lock.findViewById(R.id.lock_confirm).getVisibility());

        // Two empty fields fail even though they match, so emptiness is checked on its own and
        // gets its own toast.
        assertFalse(press(list, lock, "", ""));
        assertEquals(str(R.string.empty_password), toast());
        assertFalse(press(list, lock, PASSWORD, "other"));
        assertEquals(str(R.string.passwords_differ), toast());
        assertTrue(press(list, lock, PASSWORD, PASSWORD));

        assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
        assertEquals(PASSWORD, heldPassword(list));
        assertTrue(prefs().contains("master_password_check"));
    }

    /**
     * unlockedList stores a master password first, so this launch only checks it and hides the
     * confirm field.
     */
    @Test
    public void onlyTheRightPasswordUnlocks() {
        unlockedList();
        PassList list = launch();
        LockView lock = next(list, LockView.class);
        assertEquals(View.GONE, lock.findViewById(R.id.lock_confirm).getVisibility());

        assertFalse(press(list, lock, "wrong", ""));
        assertEquals(str(R.string.wrong_password), toast());
        assertFalse(press(list, lock, "", ""));
        // The confirm text is ignored here: an empty second field still unlocks.
        assertTrue(press(list, lock, PASSWORD, ""));
        assertEquals(PASSWORD, heldPassword(list));
    }

    @Test
    public void backOnTheLockScreenAnswersWithoutAPassword() {
        PassList list = launch();
        LockView lock = next(list, LockView.class);
        lock.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(lock).getResultCode());
        // answer hands the cancelled result back to the list, which then holds no password.
        answer(list, lock);
        assertNull(heldPassword(list));
    }

    /**
     * Each screen is built directly with an "_id" extra and no password, so it must ask for one
     * itself and return it to its caller on back.
     */
    @Test
    public void everyScreenAsksForThePasswordWhenItHasNone() throws Exception {
        unlockedList();
        long id = add("Mail", "me", "pw", "", "");
        for (Class<? extends Activity> type : Arrays.asList(PassView.class, PassEdit.class, PassSettings.class, ImportActivity.class)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("_id", id);
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            unlock(screen, PASSWORD, "");
            screen.onBackPressed();
            // The class name is the assertion message, so a failure names the screen.
            assertEquals(type.getName(), PASSWORD, shadowOf(screen).getResultIntent().getStringExtra("master_password"));
        }
    }

    @Test
    public void locksAgainOnlyAfterTheTimeout() {
        unlockedList();
        prefs().edit().putInt("lock_timeout", 1).commit(); // 5 minutes
        for (long away : new long[] {4, 6}) {
            ActivityController<PassList> controller = Robolectric.buildActivity(PassList.class).setup();
            PassList list = controller.get();
            controller.pause().stop(); // covered by the lock screen
            unlock(list, PASSWORD, "");
            controller.restart().pause().stop(); // the user leaves
            // Backdates the stop time: with away = 6, time_stopped is 360000 ms ago, past the
            // 5-minute timeout, while 4 minutes stays under it.
            prefs().edit().putLong("time_stopped", System.currentTimeMillis() - away * 60 * 1000).commit();
            controller.restart();
            // A pending start for result on restart means the lock screen was asked for again.
            assertEquals(away > 5, shadowOf(list).peekNextStartedActivityForResult() != null);
        }
    }

    @Test
    public void anOldCipherStoreIsMovedToTheCurrentOne() throws Exception {
        String check = "some simple string to check password";
        prefs().edit().putString("master_password_check", oldEncrypt(PASSWORD, check)).commit();
        // Every field is written in the old form, so unlocking must re-encrypt the whole entry and
        // the check string.
        store("Mail", oldEncrypt(PASSWORD, "me"), oldEncrypt(PASSWORD, "pw"), oldEncrypt(PASSWORD, "mail.example"), "");

        PassList list = launch();
        LockView lock = unlock(list, PASSWORD, "");
        assertTrue(shadowOf(lock).getResultIntent().getBooleanExtra("fix_it", false));

        assertEquals(Arrays.asList("Mail|me|pw|mail.example|"), entries(PASSWORD));
        assertEquals(check, SimpleCrypto.decrypt(PASSWORD, prefs().getString("master_password_check", "")));
        lock = unlock(launch(), PASSWORD, "");
        // After migration nothing old is left, so a second unlock no longer sets "fix_it".
        assertFalse(shadowOf(lock).getResultIntent().getBooleanExtra("fix_it", false));
    }

    @Test
    public void anEntryThatDoesNotOpenTheOldWayIsLeftAsItWas() throws Exception {
        prefs().edit().putString("master_password_check", oldEncrypt(PASSWORD, "some simple string to check password")).commit();
        String me = oldEncrypt(PASSWORD, "me");
        // The password field is already in the current form, so the old decrypt fails for it and
        // the whole entry is skipped: even the login keeps its old ciphertext.
        long id = store("Mail", me, SimpleCrypto.encrypt(PASSWORD, "pw"), "", "");
        unlock(launch(), PASSWORD, "");
        assertEquals(me, stored(id, 2));
    }
}
