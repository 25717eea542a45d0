/*
 * Stand-in for the game's pack builder: seals the placeholder page under src/main/player into
 * Empress.pack with the native stand-in's own key (stubs/player.key), in the layout that
 * PlayerArchive reads. The build runs it as `java PackBuilder.java KEY SOURCE_DIR PACK`.
 */
package dev.empress.smash.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class PackBuilder {
    private PackBuilder() {}

    /** Reads the key from the C initialiser list that the native stand-in includes. */
    public static byte[] key(Path file) throws IOException {
        String[] values = Files.readString(file).trim().split("\\s*,\\s*");
        byte[] key = new byte[values.length];
        for (int index = 0; index < values.length; index++) key[index] = Integer.decode(values[index]).byteValue();
        return key;
    }

    /** A 12-byte nonce, then the AES-GCM ciphertext and its 16-byte tag. */
    public static byte[] seal(byte[] key, String aad, byte[] plain) throws GeneralSecurityException {
        byte[] nonce = new byte[12];
        new SecureRandom().nextBytes(nonce);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(12 + cipher.getOutputSize(plain.length)).put(nonce).put(cipher.doFinal(plain)).array();
    }

    /** Lays sealed records out behind the magic and the sealed index of their offsets and lengths. */
    public static byte[] pack(byte[] key, Map<String, byte[]> records) throws GeneralSecurityException {
        StringBuilder index = new StringBuilder("{");
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> record : records.entrySet()) {
            if (index.length() > 1) index.append(',');
            index.append('"').append(record.getKey().replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\":[").append(payload.size()).append(',').append(record.getValue().length).append(']');
            payload.writeBytes(record.getValue());
        }
        byte[] sealedIndex = seal(key, "Empress Android index", index.append('}').toString().getBytes(StandardCharsets.UTF_8));
        return ByteBuffer.allocate(12 + sealedIndex.length + payload.size())
                .put("EMPRESS2".getBytes(StandardCharsets.US_ASCII)).putInt(sealedIndex.length)
                .put(sealedIndex).put(payload.toByteArray()).array();
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        byte[] key = key(Paths.get(args[0]));
        Path source = Paths.get(args[1]);
        Map<String, byte[]> records = new TreeMap<>();
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = source.relativize(file).toString().replace('\\', '/');
                records.put(name, seal(key, "Empress Android asset/" + name, Files.readAllBytes(file)));
            }
        }
        Files.write(Paths.get(args[2]), pack(key, records));
    }
}
