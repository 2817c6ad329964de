/*
 * Tests PassList's Export/Import menu against files in the external storage folder, marked as
 * mounted by AppTest. Item 0 opens ImportActivity's file list, 1 exports, 2 exports and sends.
 * Export writes every entry decrypted to a CSV named with 14 digits and ".csv". Imports pick a
 * file, confirm it, and are checked through the toast and the decrypted rows.
 */
package com.priralor.android.passkeeper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

public class ExportImportTest extends AppTest {

    static File card(String name) {
        // A file directly in the external storage folder, where export writes and the import list
        // looks.
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    /** Export/Import -> item from PassList's menu. */
    static PassList expImp(int item) {
        // Unlocks a fresh install first, so every export or import runs under PASSWORD.
        PassList list = unlockedList();
        shadowOf(list).clickMenuItem(R.id.menu_expimp);
        chooseItem(item);
        return list;
    }

    static File exported() {
        // Exactly one file with 14 digits and ".csv" must exist, or the test fails.
        File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.matches("\\d{14}\\.csv"));
        assertEquals(1, files.length);
        return files[0];
    }

    /**
     * A header row, then rows in title order. Each non-empty field is quoted and an inner quote
     * doubled, as in "p""w", while empty fields stay bare, so Bank's row is "Bank" and four
     * commas.
     */
    static final String EXPORTED = "title,username,password,url,notes\n\"Bank\",,,,\n\"Mail\",\"me\",\"p\"\"w\",\"mail.example\",\"a, b\"\n";

    @Test
    public void exportWritesEveryEntryDecrypted() throws Exception {
        add("Mail", "me", "p\"w", "mail.example", "a, b");
        add("Bank", "", "", "", "");
        expImp(1);
        assertEquals(EXPORTED, new String(Files.readAllBytes(exported().toPath()), "UTF-8"));
        // The result dialog names the file's full path through file_saved_f.
        assertEquals(String.format(str(R.string.file_saved_f), exported().getPath()), shadowOf(dialog()).getMessage());
    }

    @Test
    public void exportAndSendAttachesTheFile() throws Exception {
        add("Mail", "me", "p\"w", "mail.example", "a, b");
        add("Bank", "", "", "", "");
        Intent chooser = shadowOf(expImp(2)).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/csv", send.getType());
        assertEquals(Uri.fromFile(exported()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(EXPORTED, new String(Files.readAllBytes(exported().toPath()), "UTF-8"));
        File file = exported();
        // Once the list is destroyed, the sent export file must be gone.
        launched.pause().stop().destroy();
        assertFalse(file.exists());
    }

    @Test
    public void anExportThatCannotBeWrittenGivesTheFileError() throws Exception {
        // A plain file named "card" becomes the storage folder, so nothing can be created in it
        // and export must end with the file_error toast.
        File notAFolder = card("card");
        Files.write(notAFolder.toPath(), new byte[0]);
        ShadowEnvironment.setExternalStorageDirectory(notAFolder.toPath());
        expImp(1);
        assertEquals(str(R.string.file_error), toast());
    }

    static ImportActivity importList() {
        return next(expImp(0), ImportActivity.class);
    }

    static int position(ListAdapter adapter, String name) {
        // Matches the file name by each item's toString and gives -1 when it is not listed.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i).toString().equals(name)) return i;
        return -1;
    }

    /** Writes a file on the card, taps it in the import list and confirms; returns the toast. */
    static String importFile(String name, byte[] content) throws Exception {
        // Written before the list opens so that it appears in it.
        Files.write(card(name).toPath(), content);
        ImportActivity imp = importList();
        clickRow(imp, R.id.import_list, position(((ListView) imp.findViewById(R.id.import_list)).getAdapter(), name));
        // The confirm dialog shows the file's full path.
        assertEquals(String.format(str(R.string.sure_to_import), card(name).getPath()), shadowOf(dialog()).getMessage());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        return toast();
    }

    static String imported(int count) {
        return String.format(str(R.string.records_imported), count);
    }

    @Test
    public void csvFilesOfEitherDividerAreImported() throws Exception {
        // This file is ";"-divided with its own header names; its quoted fields hold the divider,
        // doubled quotes and a line break.
        String csv = "Account;Login;Password;Web Site;Comments\n"
                + "Mail;me;\"p;w\";mail.example;\"say \"\"hi\"\"\nsecond line\"\n"
                + ";nobody;x;;\n\n"
                + "Bank;\"b\"\"q\";pw;;\n";
        // Only Mail and Bank count: the row with an empty first field and the blank line add
        // nothing.
        assertEquals(imported(2), importFile("a.csv", csv.getBytes("UTF-8")));
        // Rows come back in title order with quotes undone and the line break kept.
        assertEquals(Arrays.asList("Bank|b\"q|pw||", "Mail|me|p;w|mail.example|say \"hi\"\nsecond line"), entries(PASSWORD));

        // This file is ","-divided with a quoted title holding a comma; it lands third, after Bank
        // and Mail.
        csv = "title,username,password,url,notes\n\"Shop, online\",me,pw,shop.example,\n";
        assertEquals(imported(1), importFile("b.csv", csv.getBytes("UTF-8")));
        assertEquals("Shop, online|me|pw|shop.example|", entries(PASSWORD).get(2));
    }

    @Test
    public void bothXmlLayoutsAreImported() throws Exception {
        String pwlist = "<pwlist><pwentry><title>Mail</title><username>me</username><password>pw</password>"
                + "<url>mail.example</url><notes>n</notes></pwentry><pwentry><title></title><password>x</password></pwentry></pwlist>";
        // An empty title becomes title_unknown, and missing elements become empty fields.
        assertEquals(imported(2), importFile("a.xml", pwlist.getBytes("UTF-8")));
        assertEquals(Arrays.asList(" " + str(R.string.title_unknown) + "||x||", "Mail|me|pw|mail.example|n"), entries(PASSWORD));

        // Key/Value pairs per String element, with one Entry inside a nested Group; both Entries
        // are imported.
        String keePass = "<KeePassFile><Root><Group><Entry><String><Key>Title</Key><Value>Bank</Value></String>"
                + "<String><Key>Password</Key><Value>pw</Value></String></Entry><Group><Entry>"
                + "<String><Key>Title</Key><Value>Shop</Value></String><String><Key>UserName</Key><Value>me</Value></String>"
                + "<String><Key>URL</Key><Value>shop.example</Value></String><String><Key>Notes</Key><Value>n</Value></String>"
                + "</Entry></Group></Group></Root></KeePassFile>";
        assertEquals(imported(2), importFile("b.xml", keePass.getBytes("UTF-8")));
        // The leading space puts the untitled entry first.
        assertEquals(Arrays.asList(" " + str(R.string.title_unknown) + "||x||", "Bank||pw||", "Mail|me|pw|mail.example|n",
                "Shop|me||shop.example|n"), entries(PASSWORD));
    }

    @Test
    public void anHtmlExportIsImported() throws Exception {
        // A table with caption as the title, subcaption as the url and field/wordbreakfield pairs
        // by label; <WBR> is dropped, so "m<WBR>e" gives "me".
        String html = "<TABLE><TR><TD class=caption>Mail</TD></TR>\r\n<TR><TD class=subcaption>mail.example</TD></TR>\r\n"
                + "<TR><TD class=field>Login</TD><TD class=wordbreakfield>m<WBR>e</TD></TR>\r\n"
                + "<TR><TD class=field>Password</TD><TD class=wordbreakfield>pw</TD></TR>\r\n"
                + "<TR><TD class=caption>Bank</TD></TR>\r\n<TR><TD class=field>Password</TD><TD class=wordbreakfield>b</TD></TR></TABLE>";
        // The file is written as UTF-16LE.
        assertEquals(imported(2), importFile("a.htm", html.getBytes("UTF-16LE")));
        assertEquals(Arrays.asList("Bank||b||", "Mail|me|pw|mail.example|"), entries(PASSWORD));
    }

    @Test
    public void aBrokenFileGivesTheImportingError() throws Exception {
        // An unclosed XML file and an empty CSV both give importing_error.
        assertEquals(str(R.string.importing_error), importFile("broken.xml", "<pwlist><pwentry>".getBytes("UTF-8")));
        assertEquals(str(R.string.importing_error), importFile("empty.csv", new byte[0]));
        // Neither failed import stores anything.
        assertTrue(entries(PASSWORD).isEmpty());
    }

    @Test
    public void aFileIsDeletedFromTheListAfterConfirming() throws Exception {
        Files.write(card("a.csv").toPath(), new byte[0]);
        // notes.txt is not listed, as the count of 1 shows.
        Files.write(card("notes.txt").toPath(), new byte[0]);
        ImportActivity imp = importList();
        ListView lv = (ListView) imp.findViewById(R.id.import_list);
        assertEquals(1, lv.getAdapter().getCount());
        imp.onContextItemSelected(contextItem(R.id.menu_delete_file, lv, 0));
        assertEquals(String.format(str(R.string.sure_to_delete_file), card("a.csv").getPath()), shadowOf(dialog()).getMessage());
        // Confirming removes the file from disk and from the list.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(card("a.csv").exists());
        assertEquals(0, lv.getAdapter().getCount());
    }
}
