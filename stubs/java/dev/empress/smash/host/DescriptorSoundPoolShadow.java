/*
 * Stand-in for the device's SoundPool.load(FileDescriptor, long, long, int), a native that answers 0
 * under Robolectric: reads the sample's bytes, takes an id through ShadowSoundPool's own ids and
 * play records under the name sample(bytes), and reports the load on the caller's looper, as a
 * success only when every byte was read.
 */
package dev.empress.smash.host;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class DescriptorSoundPoolShadow extends ShadowSoundPool {
    @Implementation
    protected int load(FileDescriptor descriptor, long offset, long length, int priority) {
        ByteBuffer data = ByteBuffer.allocate((int) length);
        try {
            // The stream is left open: the descriptor belongs to the caller.
            FileChannel channel = new FileInputStream(descriptor).getChannel();
            while (data.hasRemaining() && channel.read(data, offset + data.position()) > 0) { }
        } catch (IOException error) {
            // What was read so far stays short, so the load reports failure.
        }
        // Unlike the device's SoundPool, nothing is decoded: any bytes, audio or not, count as a
        // successful load once read in full.
        String path = sample(data.array());
        int id = load(path, priority);
        boolean complete = !data.hasRemaining();
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(() -> notifyPathLoaded(path, complete));
        return id;
    }

    /** The name under which a sample's playbacks are recorded. */
    public static String sample(byte[] bytes) {
        return "fd-sample:" + Arrays.hashCode(bytes);
    }
}
