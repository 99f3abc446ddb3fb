package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Job 3 of the script packages: files through JSR-75 and the file chooser, from a package's page
 * (stubs/data/packages/files).
 */
@RunWith(PhoneRunner.class)
public class FilesTest {

    @Test
    public void aPageReadsAndWritesFilesAndPicksThemInTheChooser() throws Exception {
        Phone.setUpSoftKeys();
        Phone.logIn("alice", "secret");
        MarketSupport.install(MarketSupport.archive("files"));
        FormPanel page = Scripts.open("Files");
        ScriptEnvironment env = Scripts.loader("files").getFirstPage();
        // onload wrote file:///c/notes.txt, read it back in parts, and made and deleted another.
        assertEquals("false true;true 10 false true;hello true file;file:///c/notes.txt;true;true false;",
                env.getVariable("res").value);
        File root = Phone.root();
        assertEquals("hello file", new String(Files.readAllBytes(new File(root, "notes.txt").toPath()), "UTF-8"));
        assertEquals(false, new File(root, "temp.txt").exists());

        // showOpenDialog: the chooser lists the folder (txt files only) and a pick opens the file.
        Files.write(new File(root, "skip.dat").toPath(), new byte[1]);
        Phone.activate(Phone.button(page, "Open"));
        Dialog chooser = Phone.waitFor(Dialog.class);
        MenuPanel list = Phone.find(chooser, MenuPanel.class, 0);
        Phone.rows(list, 2);
        assertEquals("..", list.getItemText(0, 0));
        assertEquals("notes.txt", list.getItemText(1, 0));
        Phone.pick(list, 1);
        Phone.waitGone(chooser);
        assertEquals("file:///c/notes.txt", env.getVariable("opened").value);

        // showSaveDialog: a new folder, a refresh, then an existing name asks before it is replaced.
        Phone.activate(Phone.button(page, "Save"));
        chooser = Phone.waitFor(Dialog.class);
        final MenuPanel files = Phone.find(chooser, MenuPanel.class, 0);
        Phone.rows(files, 2);
        assertEquals("notes.txt", Phone.find(chooser, TextInput.class, 0).getText());
        Phone.activate(Phone.button(chooser, Phone.canvas().getString("btn.new")));
        Dialog name = Phone.waitFor(Dialog.class);
        Phone.type(Phone.find(name, TextInput.class, 0), "docs");
        Phone.activate(Phone.button(name, Phone.text("Button", "ok")));
        Phone.waitGone(name);
        Phone.rows(files, 3);
        assertEquals("docs/", files.getItemText(2, 0));
        assertTrue(new File(root, "docs").isDirectory());
        // The new folder was appended; a refresh lists folders before files.
        Phone.activate(Phone.button(chooser, Phone.canvas().getString("btn.refr")));
        Phone.until(new Phone.Condition() {
            public boolean holds() {
                return "docs/".equals(files.getItemText(1, 0));
            }
        });
        assertEquals("docs/", files.getItemText(1, 0));
        Phone.rows(files, 3);
        Phone.activate(Phone.button(chooser, Phone.canvas().getString("btn.save")));
        Phone.waitGone(chooser);
        String ask = Phone.answer(Phone.text("Button", "no"));
        assertEquals(Phone.canvas().getString("tit.fc.exist").replace("@name@", "notes.txt"), ask);
        // No shows the chooser again; this time the overwrite box is ticked and the answer is yes.
        chooser = Phone.waitFor(Dialog.class);
        Phone.activate(Phone.find(chooser, CheckBox.class, 0));
        Phone.activate(Phone.button(chooser, Phone.canvas().getString("btn.save")));
        Phone.waitGone(chooser);
        Phone.answer(Phone.text("Button", "yes"));
        Phone.pause(300);
        assertEquals("file:///c/notes.txt true", env.getVariable("saved").value);

        // a write takes its bytes from the offset it is given
        FileHandle part = new FileHandle("file:///c/part.txt");
        assertTrue(part.write("--part--".getBytes("UTF-8"), 2, 4));
        part.closeStreams();
        assertEquals("part", new String(Files.readAllBytes(new File(root, "part.txt").toPath()), "UTF-8"));
    }
}
