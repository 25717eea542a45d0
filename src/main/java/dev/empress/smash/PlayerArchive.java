/*
 * Reads named assets from a pack file whose index and records are AES-GCM encrypted under a key
 * supplied by native code. The constructor checks the header, decrypts the index into a map from
 * name to absolute position and length, and requires three web entries. bytes reads a record with
 * positional reads, then decrypts, verifies and caches it. The associated data includes each
 * record's name, so a record read under another name fails verification. The archive owns the
 * descriptor and closes it when construction fails or close is called.
 */
package dev.empress.smash;

import android.content.res.AssetFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.util.LruCache;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlayerArchive implements Closeable {
    private static native byte[] playerKey();

    /**
     * Absolute offset within the asset and encrypted length, which includes nonce and tag.
     */
    private static final class Record {
        final long offset;
        final int length;
        Record(long offset, int length) { this.offset = offset; this.length = length; }
    }

    private final AssetFileDescriptor file;
    private final SecretKeySpec key = new SecretKeySpec(playerKey(), "AES");
    private final Map<String, Record> entries = new HashMap<>();
    /**
     * Capacity is counted in bytes through sizeOf, 4 MiB in total.
     */
    private final LruCache<String, byte[]> cache = new LruCache<String, byte[]>(4 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, byte[] value) { return value.length; }
    };

    PlayerArchive(AssetFileDescriptor file) throws IOException {
        this.file = file;
        try {
            // Header: 8-byte magic followed by the big-endian length of the encrypted index.
            byte[] header = read(0, 12);
            if (!Arrays.equals(Arrays.copyOf(header, 8), "EMPRESS2".getBytes(StandardCharsets.US_ASCII)))
                throw new IOException("Unsupported player pack");
            int indexLength = ByteBuffer.wrap(header, 8, 4).getInt();
            // 28 is the 12-byte nonce plus the 16-byte tag, so anything shorter cannot hold a
            // record.
            if (indexLength < 28 || indexLength > 2 * 1024 * 1024) throw new IOException("Invalid player index");
            // Record offsets start after the header and index; an index of 100 bytes puts the
            // payload at 112.
            long payload = 12L + indexLength;
            JSONObject index = new JSONObject(new String(decrypt(read(12, indexLength), "Empress Android index"), StandardCharsets.UTF_8));
            Iterator<String> names = index.keys();
            while (names.hasNext()) {
                String name = names.next();
                // Each entry is [offset relative to the payload start, encrypted length].
                JSONArray record = index.getJSONArray(name);
                long offset = record.getLong(0);
                int length = record.getInt(1);
                // Writing the bound as a subtraction avoids overflow in offset plus length. With a
                // 1000-byte asset and payload 112, a 100-byte record may start at most at offset
                // 788.
                if (offset < 0 || length < 28 || offset > file.getLength() - payload - length)
                    throw new IOException("Invalid player record");
                entries.put(name, new Record(payload + offset, length));
            }
            if (!entries.containsKey("index.html") || !entries.containsKey("empress.min.js") ||
                    !entries.containsKey("empress.min.css")) throw new IOException("Incomplete player pack");
        } catch (JSONException | IOException error) {
            // The caller gets no archive on failure, so the descriptor is closed here.
            file.close();
            throw new IOException("Invalid player pack", error);
        }
    }

    private byte[] read(long offset, int length) throws IOException {
        if (offset < 0 || length < 0 || offset > file.getLength() - length) throw new IOException("Incomplete player pack");
        byte[] result = new byte[length];
        int done = 0;
        while (done < length) {
            try {
                // pread leaves the shared file position alone, and the asset's start offset is
                // added because the asset may sit inside a larger file. The loop covers short
                // reads, and a count of zero ends it with an error.
                int count = Os.pread(file.getFileDescriptor(), result, done, length - done,
                        file.getStartOffset() + offset + done);
                if (count <= 0) throw new IOException("Incomplete player record");
                done += count;
            } catch (ErrnoException error) {
                throw new IOException(error);
            }
        }
        return result;
    }

    // Records are a 12-byte GCM nonce followed by ciphertext and tag.
    private byte[] decrypt(byte[] payload, String aad) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag, with the nonce taken from the first 12 bytes.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, payload, 0, 12));
            cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
            // A changed record or mismatched associated data fails here and is reported as an
            // IOException.
            return cipher.doFinal(payload, 12, payload.length - 12);
        } catch (GeneralSecurityException error) {
            throw new IOException("Player record could not be verified", error);
        }
    }

    byte[] bytes(String name) throws IOException {
        // A cache hit returns the cached array itself, so callers share that instance.
        byte[] cached = cache.get(name);
        if (cached != null) return cached;
        Record record = entries.get(name);
        // An unknown name yields null rather than an exception.
        if (record == null) return null;
        byte[] decoded = decrypt(read(record.offset, record.length), "Empress Android asset/" + name);
        // Records over 1 MiB are never cached and are decrypted again on every call.
        if (decoded.length <= 1024 * 1024) cache.put(name, decoded);
        return decoded;
    }

    @Override
    public void close() throws IOException {
        // The cache is emptied before the descriptor is closed.
        cache.evictAll();
        file.close();
    }
}
