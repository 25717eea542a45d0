/*
 * Checks PlayerArchive, which opens a pack through an AssetFileDescriptor and returns a record's
 * bytes by name. Packs are built with PackBuilder and the key read from stubs/player.key. Each
 * record is sealed with its own name in the associated data, then written to a temporary file and
 * opened read-only. The archive must refuse a bad magic or a pack without index.html when opened,
 * answer null for an absent name, and throw when a record was sealed under another name.
 */
package dev.empress.smash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import dev.empress.smash.host.PackBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerArchiveTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();
    private byte[] key;

    @Before
    public void loadNativeStandIn() throws Exception {
        // GameBridge loads the library that holds the key, as BattleHall does before opening the pack.
        Class.forName(GameBridge.class.getName());
        key = PackBuilder.key(Paths.get("stubs/player.key"));
    }

    private Map<String, byte[]> records(String... names) throws Exception {
        Map<String, byte[]> records = new TreeMap<>();
        for (String name : names)
            records.put(name, PackBuilder.seal(key, "Empress Android asset/" + name, name.getBytes(StandardCharsets.UTF_8)));
        return records;
    }

    private PlayerArchive open(byte[] pack) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), pack);
        // Offset 0 and the full length, so the descriptor covers exactly the pack file.
        return new PlayerArchive(new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, pack.length));
    }

    @Test
    public void verifiesMagicAndRecordNames() throws Exception {
        byte[] pack = PackBuilder.pack(key, records("index.html", "empress.min.js", "empress.min.css"));
        try (PlayerArchive archive = open(pack)) {
            assertArrayEquals("index.html".getBytes(StandardCharsets.UTF_8), archive.bytes("index.html"));
            assertNull(archive.bytes("missing.js"));
        }
        // Index 7 is the last byte of the eight-byte EMPRESS2 magic that PackBuilder writes; with
        // it changed, open fails.
        pack[7] = '1';
        assertThrows(IOException.class, () -> open(pack));

        Map<String, byte[]> moved = records("index.html", "empress.min.js", "empress.min.css");
        // index.html now holds the record sealed for empress.min.js; the pack still opens, but
        // reading it fails because the associated data names another asset.
        moved.put("index.html", moved.get("empress.min.js"));
        try (PlayerArchive archive = open(PackBuilder.pack(key, moved))) {
            assertThrows(IOException.class, () -> archive.bytes("index.html"));
        }
    }

    @Test
    public void refusesAPackWithoutIndexHtml() throws Exception {
        byte[] pack = PackBuilder.pack(key, records("empress.min.js", "empress.min.css"));
        assertThrows(IOException.class, () -> open(pack));
    }
}
