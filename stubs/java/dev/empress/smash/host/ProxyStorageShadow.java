/*
 * Stand-in for the device's StorageManager.openProxyFileDescriptor, which Robolectric lacks ("Failed
 * to mount proxy bridge"): reads the bytes through the callback, releases it, and returns a readable
 * descriptor over a copy of those bytes.
 */
package dev.empress.smash.host;

import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;
import android.system.ErrnoException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowStorageManager;

@Implements(StorageManager.class)
public class ProxyStorageShadow extends ShadowStorageManager {
    @Implementation
    protected ParcelFileDescriptor openProxyFileDescriptor(int mode, ProxyFileDescriptorCallback callback,
            Handler handler) throws IOException {
        try {
            // The device calls back on the given handler as the descriptor is read and releases on
            // close; here the handler is ignored and all bytes are read at once.
            byte[] bytes = new byte[(int) callback.onGetSize()];
            byte[] chunk = new byte[bytes.length];
            for (int done = 0, count; done < bytes.length; done += count) {
                count = callback.onRead(done, bytes.length - done, chunk);
                if (count <= 0) throw new IOException("Proxy read ended early");
                System.arraycopy(chunk, 0, bytes, done, count);
            }
            File copy = File.createTempFile("empress-proxy", ".bin");
            try {
                Files.write(copy.toPath(), bytes);
                return ParcelFileDescriptor.open(copy, mode);
            } finally {
                // The open descriptor keeps the bytes readable after the name is gone.
                copy.delete();
            }
        } catch (ErrnoException error) {
            throw new IOException(error);
        } finally {
            callback.onRelease();
        }
    }
}
