/*
 * Checks two rules beneath the screens: SimpleCrypto's current and old forms must not open each
 * other's text or open it with another password, and a blank title becomes the title_unknown
 * string even on update. Shares AppTest's fixtures with the other tests.
 */
package com.priralor.android.passkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends AppTest {

    /**
     * Any exception becomes null, so assertNotEquals covers both a throw and a wrong result.
     */
    static String tryDecrypt(boolean old, String password, String text) {
        try {
            return old ? SimpleCrypto.myDecrypt(password, text) : SimpleCrypto.decrypt(password, text);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void theCipherOpensOnlyWithItsOwnPasswordAndForm() throws Exception {
        // Cyrillic and CJK characters check that text beyond ASCII survives the round trip.
        String text = "Пароль, 密码 and a long enough text";
        String encrypted = SimpleCrypto.encrypt("pw", text);
        // Ciphertext is stored as lowercase hex only.
        assertTrue(encrypted.matches("[0-9a-f]+"));
        assertEquals(text, SimpleCrypto.decrypt("pw", encrypted));
        assertNotEquals(text, tryDecrypt(false, "other", encrypted));
        assertNotEquals(text, tryDecrypt(true, "pw", encrypted));
        assertNotEquals(text, tryDecrypt(false, "pw", oldEncrypt("pw", text)));
        // Empty input gives empty output in both forms without an error.
        assertEquals("", SimpleCrypto.decrypt("pw", ""));
        assertEquals("", SimpleCrypto.myDecrypt("pw", ""));
    }

    @Test
    public void aBlankTitleIsStoredAsUnknownOnUpdateToo() throws Exception {
        long id = add("Mail", "", "", "", "");
        PassDbAdapter db = new PassDbAdapter(RuntimeEnvironment.getApplication()).open();
        assertTrue(db.updatePassword(id, "  ", "", "", "", ""));
        // No row exists after id, so the update changed the row in place and did not insert a new
        // one.
        assertEquals(0, db.fetchPassword(id + 1).getCount());
        db.close();
        assertEquals(Arrays.asList(" " + str(R.string.title_unknown) + "||||"), entries(PASSWORD));
    }
}
