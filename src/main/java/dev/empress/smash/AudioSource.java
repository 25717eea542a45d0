/*
 * Serves an in-memory byte array as media data in two ways: directly as a MediaDataSource for
 * MediaPlayer, and as a read-only proxy file descriptor for APIs that need a descriptor. Both ways
 * read through readAt.
 */
package dev.empress.smash;

import android.media.MediaDataSource;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ProxyFileDescriptorCallback;
import android.os.storage.StorageManager;

import java.io.IOException;

final class AudioSource extends MediaDataSource {
    private final byte[] bytes;

    AudioSource(byte[] bytes) {
        this.bytes = bytes;
    }

    @Override
    public int readAt(long position, byte[] target, int offset, int size) {
        if (size == 0) return 0;
        // Returns -1 at or past the end to signal end of stream; otherwise copies what remains, so
        // for 10 bytes, position 8 and size 4 it copies 2.
        if (position < 0 || position >= bytes.length) return -1;
        int count = Math.min(size, (int) (bytes.length - position));
        System.arraycopy(bytes, (int) position, target, offset, count);
        return count;
    }

    @Override
    public long getSize() {
        return bytes.length;
    }

    @Override
    public void close() {
    }

    ParcelFileDescriptor descriptor(StorageManager storage, Handler handler) throws IOException {
        ProxyFileDescriptorCallback callback = new ProxyFileDescriptorCallback() {
            @Override
            public long onGetSize() {
                return bytes.length;
            }

            @Override
            public int onRead(long offset, int size, byte[] target) {
                // The proxy callback has no end-of-stream code, so readAt's -1 is reported as 0
                // bytes read.
                return Math.max(0, readAt(offset, target, 0, size));
            }

            @Override
            public void onRelease() {
            }
        };
        // The callback methods run on the looper of the given handler.
        return storage.openProxyFileDescriptor(ParcelFileDescriptor.MODE_READ_ONLY, callback, handler);
    }
}
