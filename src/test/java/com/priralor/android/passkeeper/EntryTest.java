/*
 * Tests entries end to end through the screens. Each test seeds the database directly with add or
 * store, unlocks a fresh install with PASSWORD, then drives PassList, PassView and PassEdit
 * through clicks, menu items and context items. The checks cover the rows shown, view texts, the
 * clipboard, toasts, started intents and the decrypted stored rows. Results are handed back with
 * answer(), in the order the host would deliver them.
 */
package com.priralor.android.passkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

public class EntryTest extends AppTest {

    static ListView listView(PassList list) {
        return (ListView) list.findViewById(R.id.pass_list);
    }

    /** What each row shows: its letter header (when shown) and its title. */
    static String rows(PassList list) {
        ListView lv = listView(list);
        String result = "";
        // Each row is built through the adapter's getView with no recycled view, so the text is
        // exactly what the adapter binds at that position.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            TextView letter = (TextView) row.findViewById(R.id.pass_row_letter);
            // Only a visible header is written, as "[A]", so "[A]Alpha apple" means apple shows no
            // header of its own.
            if (letter.getVisibility() == View.VISIBLE) result += "[" + letter.getText() + "]";
            result += ((TextView) row.findViewById(R.id.pass_row_title)).getText() + " ";
        }
        // trim drops the trailing space, and an empty list gives "".
        return result.trim();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static PassView view(PassList list, int position) {
        // Tapping a row must start PassView for a result; next() fails the test otherwise.
        clickRow(list, R.id.pass_list, position);
        return next(list, PassView.class);
    }

    static String shared(Activity activity) {
        // Sharing goes through a chooser wrapping an ACTION_SEND, and the shared text is the inner
        // intent's EXTRA_TEXT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theListIsSortedWithOneLetterHeaderALetter() throws Exception {
        PassList list = unlockedList();
        assertEquals(0, listView(list).getAdapter().getCount());
        assertEquals(str(R.string.no_records), text(list, R.id.empty));

        // Titles go in out of order and in mixed case; the expected rows show the case-ignoring
        // order and one upper-case header per first letter.
        for (String title : new String[] {"beta", "Crab", "apple", "Alpha"}) add(title, "", "", "", "");
        // Needed because the entries were written straight to the database after the list was
        // built.
        list.updateList();
        assertEquals("[A]Alpha apple [B]beta [C]Crab", rows(list));
        SectionIndexer sections = (SectionIndexer) listView(list).getAdapter();
        assertEquals(2, sections.getPositionForSection(11)); // B
    }

    @Test
    public void theFilterNarrowsTheListAndClearEmptiesIt() throws Exception {
        // Seeded before launch so the first list already shows them.
        add("Mail", "", "", "", "");
        add("Bank", "", "", "", "");
        PassList list = unlockedList();
        shadowOf(list).clickMenuItem(R.id.menu_search);
        assertEquals(View.VISIBLE, list.findViewById(R.id.filter_layout).getVisibility());

        // Typing alone narrows the list; there is no submit step.
        type(list, R.id.filter_edit, "mai");
        assertEquals("[M]Mail", rows(list));
        assertEquals(View.VISIBLE, list.findViewById(R.id.filter_clear_button).getVisibility());
        // "zz" matches nothing, and the empty view then shows not_found instead of no_records.
        type(list, R.id.filter_edit, "zz");
        assertEquals("", rows(list));
        assertEquals(str(R.string.not_found), text(list, R.id.empty));

        // Clearing brings back both the full list and the no_records text.
        list.findViewById(R.id.filter_clear_button).performClick();
        assertEquals("", text(list, R.id.filter_edit));
        assertEquals("[B]Bank [M]Mail", rows(list));
        assertEquals(str(R.string.no_records), text(list, R.id.empty));
    }

    @Test
    public void anAddedEntryIsStoredEncryptedAndListed() throws Exception {
        PassList list = unlockedList();
        shadowOf(list).clickMenuItem(R.id.menu_add_password);
        PassEdit edit = next(list, PassEdit.class);
        type(edit, R.id.edit_username, "me");
        type(edit, R.id.edit_password, "pw");
        edit.findViewById(R.id.edit_save).performClick();
        // answer hands PassEdit's result to the list, which then shows the new row.
        answer(list, edit);

        // The blank title is stored as " " plus title_unknown, yet the row shows title_unknown
        // alone.
        assertEquals(str(R.string.title_unknown), rows(list));
        // The url and notes were saved empty, so they decrypt to "" and give the trailing "||".
        assertEquals(Arrays.asList(" " + str(R.string.title_unknown) + "|me|pw||"), entries(PASSWORD));
        Cursor stored = new PassDbAdapter(list).open().fetchAllPasswords(null);
        stored.moveToFirst();
        // Column 2 is username; its stored form must not contain the plain "me".
        assertFalse(stored.getString(2).contains("me"));
    }

    @Test
    public void viewShowsTheDecryptedFieldsAndHidesEmptyOnes() throws Exception {
        add("Mail", "me", "pw", "mail.example", "");
        PassView view = view(unlockedList(), 0);
        assertEquals("Mail", text(view, R.id.title_view));
        assertEquals("me", text(view, R.id.view_username_text));
        assertEquals("pw", text(view, R.id.view_password_text));
        assertEquals("mail.example", text(view, R.id.view_url_text));
        // Notes stored as "" leave the whole notes_view gone.
        assertEquals(View.GONE, view.findViewById(R.id.notes_view).getVisibility());
    }

    @Test
    public void tappingCopiesAFieldOrOpensTheUrl() throws Exception {
        add("Mail", "me", "pw", "mail.example", "");
        PassView view = view(unlockedList(), 0);
        view.findViewById(R.id.password_view).performClick();
        ClipboardManager clipboard = (ClipboardManager) view.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("pw", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(str(R.string.copied), toast());

        view.findViewById(R.id.url_view).performClick();
        Intent browser = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://mail.example", browser.getDataString());
    }

    @Test
    public void anEditedEntryIsSavedAndShownAgain() throws Exception {
        add("Mail", "me", "pw", "", "");
        PassList list = unlockedList();
        PassView view = view(list, 0);
        shadowOf(view).clickMenuItem(R.id.view_edit_password);
        PassEdit edit = next(view, PassEdit.class);
        assertEquals("Mail", ((EditText) edit.findViewById(R.id.edit_title)).getText().toString());
        assertEquals("pw", ((EditText) edit.findViewById(R.id.edit_password)).getText().toString());
        type(edit, R.id.edit_username, "you");
        edit.findViewById(R.id.edit_save).performClick();
        // The result goes to the view, not the list, because the view started the edit; the view
        // then shows the new username.
        answer(view, edit);

        assertEquals("you", text(view, R.id.view_username_text));
        assertEquals(Arrays.asList("Mail|you|pw||"), entries(PASSWORD));
        // The list's context menu opens the same entry in PassEdit with the saved value.
        list.onContextItemSelected(contextItem(R.id.menu_edit_password, listView(list), 0));
        assertEquals("you", ((EditText) next(list, PassEdit.class).findViewById(R.id.edit_username)).getText().toString());
    }

    @Test
    public void deleteAsksFirstFromTheListAndFromTheView() throws Exception {
        add("Bank", "", "", "", "");
        add("Mail", "", "", "", "");
        PassList list = unlockedList();
        // Position 0 is Bank, the first title in order.
        list.onContextItemSelected(contextItem(R.id.menu_delete_password, listView(list), 0));
        // The negative button keeps both entries.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[B]Bank [M]Mail", rows(list));
        list.onContextItemSelected(contextItem(R.id.menu_delete_password, listView(list), 0));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("[M]Mail", rows(list));
        assertEquals(str(R.string.password_deleted), toast());

        // With Bank deleted, Mail is now at position 0.
        PassView view = view(list, 0);
        shadowOf(view).clickMenuItem(R.id.view_delete_password);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Deleting from the view finishes it, and its result makes the list drop the row.
        assertTrue(view.isFinishing());
        answer(list, view);
        assertEquals("", rows(list));
    }

    @Test
    public void shareSendsTheNonEmptyFields() throws Exception {
        // the notes, written under another password, do not open and are left out
        store("Mail", SimpleCrypto.encrypt(PASSWORD, "me"), SimpleCrypto.encrypt(PASSWORD, "pw"), "", SimpleCrypto.encrypt("other", "n"));
        PassList list = unlockedList();
        // Built from the format strings in the order title, username, password; the url and notes
        // add nothing.
        String expected = String.format(str(R.string.share_title), "Mail") + String.format(str(R.string.share_username), "me")
                + String.format(str(R.string.share_pass), "pw");
        list.onContextItemSelected(contextItem(R.id.menu_share_password, listView(list), 0));
        assertEquals(expected, shared(list));

        // The view's menu must send the same text as the list's context menu.
        PassView view = view(list, 0);
        shadowOf(view).clickMenuItem(R.id.view_share_password);
        assertEquals(expected, shared(view));
    }
}
