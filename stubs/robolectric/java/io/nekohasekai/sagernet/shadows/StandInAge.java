/*
 * Stand-in for the native core's age tool (libcore.Libcore.ageGenerateKey, ageGenerateKeyWithType,
 * ageDerivePublicKey, ageCrypt, ageCryptFile), which ShadowLibcore hands to this class: the age file
 * format v1 (age-encryption.org/v1), built on the JDK's X25519 and ChaCha20-Poly1305 and
 * BouncyCastle's scrypt, HKDF-SHA256 and ML-KEM-768. Keys are Bech32 strings: age1… recipients and
 * AGE-SECRET-KEY-1… identities (x25519), age1pq1… and AGE-SECRET-KEY-PQ-1… (mlkem768-x25519, the
 * X-Wing hybrid KEM under HPKE). The params' passphrase field carries either a passphrase (scrypt)
 * or keys, one a line. Text output is always armored; files are armored when the params ask.
 */
package io.nekohasekai.sagernet.shadows;

import org.bouncycastle.crypto.SecretWithEncapsulation;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHAKEDigest;
import org.bouncycastle.crypto.generators.HKDFBytesGenerator;
import org.bouncycastle.crypto.generators.SCrypt;
import org.bouncycastle.crypto.params.HKDFParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters;
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.NamedParameterSpec;
import java.security.spec.XECPrivateKeySpec;
import java.security.spec.XECPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class StandInAge {

    static final String TYPE_X25519 = "x25519";
    static final String TYPE_PQ = "mlkem768-x25519";

    private static final String INTRO = "age-encryption.org/v1";
    private static final String ARMOR_BEGIN = "-----BEGIN AGE ENCRYPTED FILE-----";
    private static final String ARMOR_END = "-----END AGE ENCRYPTED FILE-----";
    private static final int CHUNK = 64 * 1024;
    private static final int SCRYPT_WORK_FACTOR = 18;
    private static final int SCRYPT_MAX_WORK_FACTOR = 22;
    private static final byte[] BASE_POINT = new byte[32];
    private static final byte[] XWING_LABEL = {0x5c, 0x2e, 0x2f, 0x2f, 0x5e, 0x5c};
    private static final String PQ_STANZA = "mlkem768x25519";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Base64.Encoder B64 = Base64.getEncoder().withoutPadding();
    private static final Base64.Decoder B64D = Base64.getDecoder();

    static {
        BASE_POINT[0] = 9;
    }

    private StandInAge() {
    }

    // ---- the natives ----

    static String generateKey(String keyType) {
        try {
            String type = keyType == null || keyType.isBlank() ? TYPE_X25519 : keyType.trim();
            if (!type.equals(TYPE_X25519) && !type.equals(TYPE_PQ)) throw new AgeException("unknown key type: " + keyType);
            Key key = Key.generate(type);
            return keyPair(key);
        } catch (Exception e) {
            return error(e);
        }
    }

    static String derivePublicKey(String secret) {
        try {
            return keyPair(Key.parseIdentity(secret == null ? "" : secret.trim()));
        } catch (Exception e) {
            return error(e);
        }
    }

    /** params: mode (encrypt or decrypt), data, passphrase; result: data, error. */
    static String crypt(String paramsJson) {
        try {
            JSONObject params = new JSONObject(paramsJson);
            String data = params.optString("data", "");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (encrypting(params)) {
                try (OutputStream armored = new ArmorOutputStream(out)) {
                    encrypt(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)), armored, recipients(params));
                }
            } else {
                decrypt(new ByteArrayInputStream(data.trim().getBytes(StandardCharsets.UTF_8)), out, identities(params));
            }
            return new JSONObject().put("data", out.toString(StandardCharsets.UTF_8)).toString();
        } catch (Exception e) {
            return error(e);
        }
    }

    /** params: mode, inputPath, outputPath, passphrase, armor; result: bytes (written), error. */
    static String cryptFile(String paramsJson) {
        File output = null;
        try {
            JSONObject params = new JSONObject(paramsJson);
            File input = new File(params.getString("inputPath"));
            output = new File(params.getString("outputPath"));
            try (InputStream in = new BufferedInputStream(new FileInputStream(input));
                 OutputStream file = new FileOutputStream(output)) {
                if (encrypting(params)) {
                    OutputStream out = params.optBoolean("armor", false) ? new ArmorOutputStream(file) : file;
                    encrypt(in, out, recipients(params));
                    out.close();
                } else {
                    decrypt(in, file, identities(params));
                }
            }
            return new JSONObject().put("bytes", output.length()).toString();
        } catch (Exception e) {
            if (output != null) output.delete();
            return error(e);
        }
    }

    private static boolean encrypting(JSONObject params) throws AgeException {
        String mode = params.optString("mode", "");
        if (mode.equals("encrypt")) return true;
        if (mode.equals("decrypt")) return false;
        throw new AgeException("unknown mode: " + mode);
    }

    private static String keyPair(Key key) throws JSONException {
        return new JSONObject()
                .put("public", key.recipient())
                .put("secret", key.identity())
                .put("keyType", key.type)
                .toString();
    }

    private static String error(Exception e) {
        String message = e.getMessage() != null ? e.getMessage() : e.toString();
        try {
            return new JSONObject().put("error", message).toString();
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** Non-empty, non-comment lines of the passphrase field when each is a key, else null. */
    private static List<String> keyLines(String field, String prefix) {
        List<String> keys = new ArrayList<>();
        for (String line : field.split("[\r\n]+")) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (!line.regionMatches(true, 0, prefix, 0, prefix.length())) return null;
            keys.add(line);
        }
        return keys.isEmpty() ? null : keys;
    }

    private static List<Recipient> recipients(JSONObject params) throws Exception {
        String field = params.optString("passphrase", "");
        if (field.isEmpty()) throw new AgeException("no recipient or passphrase");
        List<Recipient> out = new ArrayList<>();
        List<String> publics = keyLines(field, "age1");
        List<String> secrets = keyLines(field, "AGE-SECRET-KEY-");
        if (publics != null) {
            for (String line : publics) out.add(Key.parseRecipient(line));
        } else if (secrets != null) {
            for (String line : secrets) out.add(Key.parseIdentity(line));
        } else {
            out.add(new Passphrase(field));
        }
        boolean pq = out.get(0) instanceof Key && ((Key) out.get(0)).type.equals(TYPE_PQ);
        for (Recipient r : out) {
            if (r instanceof Key && ((Key) r).type.equals(TYPE_PQ) != pq) {
                throw new AgeException("post-quantum recipients can't be mixed with x25519 ones");
            }
        }
        return out;
    }

    private static List<Identity> identities(JSONObject params) throws Exception {
        String field = params.optString("passphrase", "");
        if (field.isEmpty()) throw new AgeException("no identity or passphrase");
        List<Identity> out = new ArrayList<>();
        List<String> secrets = keyLines(field, "AGE-SECRET-KEY-");
        if (secrets != null) {
            for (String line : secrets) out.add(Key.parseIdentity(line));
        } else {
            out.add(new Passphrase(field));
        }
        return out;
    }

    // ---- the format ----

    static final class AgeException extends Exception {
        AgeException(String message) {
            super(message);
        }
    }

    private static final class Stanza {
        final String type;
        final String[] args;
        final byte[] body;

        Stanza(String type, String[] args, byte[] body) {
            this.type = type;
            this.args = args;
            this.body = body;
        }
    }

    private interface Recipient {
        Stanza wrap(byte[] fileKey) throws Exception;
    }

    private interface Identity {
        /** The file key, or null when no stanza is for this identity. */
        byte[] unwrap(List<Stanza> stanzas) throws Exception;
    }

    static void encrypt(InputStream in, OutputStream out, List<Recipient> recipients) throws Exception {
        byte[] fileKey = random(16);
        StringBuilder header = new StringBuilder(INTRO).append('\n');
        for (Recipient recipient : recipients) {
            Stanza stanza = recipient.wrap(fileKey);
            header.append("-> ").append(stanza.type);
            for (String arg : stanza.args) header.append(' ').append(arg);
            header.append('\n');
            String body = B64.encodeToString(stanza.body);
            for (int i = 0; ; i += 64) {
                header.append(body, i, Math.min(body.length(), i + 64)).append('\n');
                if (body.length() - i < 64) break;
            }
        }
        header.append("---");
        byte[] mac = headerMac(fileKey, header.toString());
        header.append(' ').append(B64.encodeToString(mac)).append('\n');
        out.write(header.toString().getBytes(StandardCharsets.US_ASCII));

        byte[] nonce = random(16);
        out.write(nonce);
        byte[] payloadKey = hkdf(fileKey, nonce, "payload");
        byte[] chunk = in.readNBytes(CHUNK);
        long counter = 0;
        while (true) {
            byte[] next = chunk.length == CHUNK ? in.readNBytes(CHUNK) : new byte[0];
            boolean last = next.length == 0;
            out.write(chacha(Cipher.ENCRYPT_MODE, payloadKey, chunkNonce(counter++, last), chunk));
            if (last) break;
            chunk = next;
        }
        out.flush();
    }

    static void decrypt(InputStream raw, OutputStream out, List<Identity> identities) throws Exception {
        InputStream in = new BufferedInputStream(raw);
        in.mark(ARMOR_BEGIN.length());
        byte[] start = in.readNBytes(ARMOR_BEGIN.length());
        in.reset();
        if (new String(start, StandardCharsets.US_ASCII).equals(ARMOR_BEGIN)) in = dearmor(in);

        ByteArrayOutputStream headerText = new ByteArrayOutputStream();
        if (!INTRO.equals(readLine(in, headerText))) throw new AgeException("not an age file (unknown header)");
        List<Stanza> stanzas = new ArrayList<>();
        String line = readLine(in, headerText);
        byte[] mac;
        while (true) {
            if (line == null) throw new AgeException("truncated header");
            if (line.startsWith("---")) {
                if (!line.startsWith("--- ")) throw new AgeException("malformed header MAC line");
                mac = decodeB64(line.substring(4));
                break;
            }
            if (!line.startsWith("-> ")) throw new AgeException("malformed stanza: " + line);
            String[] parts = line.substring(3).split(" ", -1);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String bodyLine = readLine(in, headerText);
                if (bodyLine == null || bodyLine.length() > 64) throw new AgeException("malformed stanza body");
                body.write(decodeB64(bodyLine));
                if (bodyLine.length() < 64) break;
            }
            stanzas.add(new Stanza(parts[0], Arrays.copyOfRange(parts, 1, parts.length), body.toByteArray()));
            line = readLine(in, headerText);
        }
        for (Stanza stanza : stanzas) {
            if (stanza.type.equals("scrypt") && stanzas.size() != 1) throw new AgeException("an scrypt stanza must be alone in the header");
        }

        byte[] fileKey = null;
        for (Identity identity : identities) {
            fileKey = identity.unwrap(stanzas);
            if (fileKey != null) break;
        }
        if (fileKey == null) {
            boolean scrypt = stanzas.size() == 1 && stanzas.get(0).type.equals("scrypt");
            throw new AgeException(scrypt ? "incorrect passphrase" : "no identity matched any of the recipients");
        }
        String macInput = headerText.toString(StandardCharsets.US_ASCII);
        macInput = macInput.substring(0, macInput.lastIndexOf("---") + 3);
        if (!MessageDigest.isEqual(mac, headerMac(fileKey, macInput))) throw new AgeException("bad header MAC");

        byte[] nonce = in.readNBytes(16);
        if (nonce.length != 16) throw new AgeException("truncated payload");
        byte[] payloadKey = hkdf(fileKey, nonce, "payload");
        byte[] chunk = in.readNBytes(CHUNK + 16);
        long counter = 0;
        while (true) {
            byte[] next = chunk.length == CHUNK + 16 ? in.readNBytes(CHUNK + 16) : new byte[0];
            boolean last = next.length == 0;
            if (chunk.length < 16) throw new AgeException("truncated payload");
            byte[] plain;
            try {
                plain = chacha(Cipher.DECRYPT_MODE, payloadKey, chunkNonce(counter, last), chunk);
            } catch (AEADBadTagException e) {
                throw new AgeException("payload chunk " + counter + " failed to decrypt");
            }
            if (last && plain.length == 0 && counter > 0) throw new AgeException("last chunk is empty");
            out.write(plain);
            counter++;
            if (last) break;
            chunk = next;
        }
        out.flush();
    }

    private static String readLine(InputStream in, ByteArrayOutputStream copy) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != -1; ) {
            copy.write(b);
            if (b == '\n') return line.toString();
            if (line.length() > 8192) throw new IOException("header line too long");
            line.append((char) b);
        }
        return null;
    }

    private static byte[] decodeB64(String text) throws AgeException {
        if (text.endsWith("=")) throw new AgeException("padded base64 in header");
        try {
            return B64D.decode(text);
        } catch (IllegalArgumentException e) {
            throw new AgeException("invalid base64 in header");
        }
    }

    private static byte[] headerMac(byte[] fileKey, String header) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hkdf(fileKey, new byte[0], "header"), "HmacSHA256"));
        return mac.doFinal(header.getBytes(StandardCharsets.US_ASCII));
    }

    private static byte[] chunkNonce(long counter, boolean last) {
        byte[] nonce = new byte[12];
        for (int i = 10; i >= 0 && counter != 0; i--, counter >>>= 8) nonce[i] = (byte) counter;
        nonce[11] = (byte) (last ? 1 : 0);
        return nonce;
    }

    // ---- armor ----

    /** PEM-style armor: standard base64 with padding, 64 columns. */
    private static final class ArmorOutputStream extends OutputStream {
        private final OutputStream out;
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
        private boolean closed;

        ArmorOutputStream(OutputStream out) throws IOException {
            this.out = out;
            out.write((ARMOR_BEGIN + "\n").getBytes(StandardCharsets.US_ASCII));
        }

        @Override
        public void write(int b) throws IOException {
            pending.write(b);
            drain(false);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            pending.write(b, off, len);
            drain(false);
        }

        private void drain(boolean all) throws IOException {
            byte[] bytes = pending.toByteArray();
            int full = bytes.length / 48 * 48;
            int upTo = all ? bytes.length : full;
            for (int i = 0; i < upTo; i += 48) {
                byte[] line = Arrays.copyOfRange(bytes, i, Math.min(upTo, i + 48));
                out.write((Base64.getEncoder().encodeToString(line) + "\n").getBytes(StandardCharsets.US_ASCII));
            }
            pending.reset();
            pending.write(bytes, upTo, bytes.length - upTo);
        }

        @Override
        public void close() throws IOException {
            if (closed) return;
            closed = true;
            drain(true);
            out.write((ARMOR_END + "\n").getBytes(StandardCharsets.US_ASCII));
            out.close();
        }
    }

    private static InputStream dearmor(InputStream in) throws IOException, AgeException {
        String[] lines = new String(in.readAllBytes(), StandardCharsets.US_ASCII).trim().split("\r?\n");
        if (lines.length < 2 || !lines[0].equals(ARMOR_BEGIN) || !lines[lines.length - 1].equals(ARMOR_END)) {
            throw new AgeException("malformed armor");
        }
        StringBuilder body = new StringBuilder();
        for (int i = 1; i < lines.length - 1; i++) {
            if (lines[i].length() > 64) throw new AgeException("malformed armor: line too long");
            body.append(lines[i].trim());
        }
        try {
            return new ByteArrayInputStream(Base64.getDecoder().decode(body.toString()));
        } catch (IllegalArgumentException e) {
            throw new AgeException("malformed armor: " + e.getMessage());
        }
    }

    // ---- recipients and identities ----

    private static final class Passphrase implements Recipient, Identity {
        private final byte[] passphrase;

        Passphrase(String passphrase) {
            this.passphrase = passphrase.getBytes(StandardCharsets.UTF_8);
        }

        private byte[] key(byte[] salt, int workFactor) {
            byte[] label = "age-encryption.org/v1/scrypt".getBytes(StandardCharsets.US_ASCII);
            byte[] fullSalt = concat(label, salt);
            return SCrypt.generate(passphrase, fullSalt, 1 << workFactor, 8, 1, 32);
        }

        @Override
        public Stanza wrap(byte[] fileKey) throws Exception {
            byte[] salt = random(16);
            byte[] body = chacha(Cipher.ENCRYPT_MODE, key(salt, SCRYPT_WORK_FACTOR), new byte[12], fileKey);
            return new Stanza("scrypt", new String[]{B64.encodeToString(salt), String.valueOf(SCRYPT_WORK_FACTOR)}, body);
        }

        @Override
        public byte[] unwrap(List<Stanza> stanzas) throws Exception {
            for (Stanza stanza : stanzas) {
                if (!stanza.type.equals("scrypt")) continue;
                if (stanza.args.length != 2 || !stanza.args[1].matches("[1-9][0-9]?")) throw new AgeException("malformed scrypt stanza");
                byte[] salt = decodeB64(stanza.args[0]);
                int workFactor = Integer.parseInt(stanza.args[1]);
                if (salt.length != 16 || stanza.body.length != 32) throw new AgeException("malformed scrypt stanza");
                if (workFactor > SCRYPT_MAX_WORK_FACTOR) throw new AgeException("scrypt work factor too large: " + workFactor);
                try {
                    return chacha(Cipher.DECRYPT_MODE, key(salt, workFactor), new byte[12], stanza.body);
                } catch (AEADBadTagException e) {
                    return null;
                }
            }
            return null;
        }
    }

    /** An x25519 or mlkem768-x25519 key: the public half always, the secret half when known. */
    static final class Key implements Recipient, Identity {
        final String type;
        private final byte[] secret;    // x25519 scalar, or the 32-byte X-Wing seed
        private final byte[] publicKey; // 32 bytes, or ML-KEM-768's 1184 and x25519's 32
        private MLKEMPrivateKeyParameters mlkem;
        private byte[] x25519Secret;

        private Key(String type, byte[] secret, byte[] publicKey) {
            this.type = type;
            this.secret = secret;
            this.publicKey = publicKey;
        }

        static Key generate(String type) throws GeneralSecurityException {
            return fromSecret(type, random(32));
        }

        private static Key fromSecret(String type, byte[] secret) throws GeneralSecurityException {
            if (type.equals(TYPE_X25519)) return new Key(type, secret, x25519(secret, BASE_POINT));
            byte[] expanded = new byte[96];
            SHAKEDigest shake = new SHAKEDigest(256);
            shake.update(secret, 0, secret.length);
            shake.doFinal(expanded, 0, expanded.length);
            MLKEMPrivateKeyParameters mlkem = new MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_768, Arrays.copyOfRange(expanded, 0, 64));
            byte[] x25519Secret = Arrays.copyOfRange(expanded, 64, 96);
            Key key = new Key(type, secret, concat(mlkem.getPublicKey(), x25519(x25519Secret, BASE_POINT)));
            key.mlkem = mlkem;
            key.x25519Secret = x25519Secret;
            return key;
        }

        static Key parseRecipient(String text) throws Exception {
            String lower = text.toLowerCase();
            String hrp = lower.startsWith("age1pq1") ? "age1pq" : "age";
            byte[] key = Bech32.decode(text, hrp);
            if (hrp.equals("age")) {
                if (key.length != 32) throw new AgeException("invalid x25519 recipient");
                return new Key(TYPE_X25519, null, key);
            }
            if (key.length != 1184 + 32) throw new AgeException("invalid mlkem768-x25519 recipient");
            return new Key(TYPE_PQ, null, key);
        }

        static Key parseIdentity(String text) throws Exception {
            String upper = text.toUpperCase();
            boolean pq = upper.startsWith("AGE-SECRET-KEY-PQ-1");
            if (!pq && !upper.startsWith("AGE-SECRET-KEY-1")) throw new AgeException("unknown identity type");
            byte[] secret = Bech32.decode(text, pq ? "age-secret-key-pq-" : "age-secret-key-");
            if (secret.length != 32) throw new AgeException("invalid identity");
            return fromSecret(pq ? TYPE_PQ : TYPE_X25519, secret);
        }

        String recipient() {
            return Bech32.encode(type.equals(TYPE_PQ) ? "age1pq" : "age", publicKey);
        }

        String identity() {
            return Bech32.encode(type.equals(TYPE_PQ) ? "age-secret-key-pq-" : "age-secret-key-", secret).toUpperCase();
        }

        @Override
        public Stanza wrap(byte[] fileKey) throws Exception {
            if (type.equals(TYPE_PQ)) return wrapPq(fileKey);
            byte[] ephemeral = random(32);
            byte[] share = x25519(ephemeral, BASE_POINT);
            byte[] wrapKey = hkdf(x25519(ephemeral, publicKey), concat(share, publicKey), "age-encryption.org/v1/X25519");
            return new Stanza("X25519", new String[]{B64.encodeToString(share)}, chacha(Cipher.ENCRYPT_MODE, wrapKey, new byte[12], fileKey));
        }

        @Override
        public byte[] unwrap(List<Stanza> stanzas) throws Exception {
            for (Stanza stanza : stanzas) {
                if (type.equals(TYPE_X25519) && stanza.type.equals("X25519")) {
                    if (stanza.args.length != 1 || stanza.body.length != 32) throw new AgeException("malformed X25519 stanza");
                    byte[] share = decodeB64(stanza.args[0]);
                    if (share.length != 32) throw new AgeException("malformed X25519 stanza");
                    byte[] wrapKey = hkdf(x25519(secret, share), concat(share, publicKey), "age-encryption.org/v1/X25519");
                    try {
                        return chacha(Cipher.DECRYPT_MODE, wrapKey, new byte[12], stanza.body);
                    } catch (AEADBadTagException notOurs) {
                        continue;
                    }
                }
                if (type.equals(TYPE_PQ) && stanza.type.equals(PQ_STANZA)) {
                    if (stanza.args.length != 1 || stanza.body.length != 32) throw new AgeException("malformed " + PQ_STANZA + " stanza");
                    byte[] enc = decodeB64(stanza.args[0]);
                    if (enc.length != 1088 + 32) throw new AgeException("malformed " + PQ_STANZA + " stanza");
                    byte[] mlkemShared = new MLKEMExtractor(mlkem).extractSecret(Arrays.copyOfRange(enc, 0, 1088));
                    byte[] share = Arrays.copyOfRange(enc, 1088, enc.length);
                    byte[] shared = xwingCombine(mlkemShared, x25519(x25519Secret, share), share, Arrays.copyOfRange(publicKey, 1184, publicKey.length));
                    try {
                        return hpke(Cipher.DECRYPT_MODE, shared, stanza.body);
                    } catch (AEADBadTagException notOurs) {
                        continue;
                    }
                }
            }
            return null;
        }

        /** X-Wing (ML-KEM-768 + X25519) encapsulation, then HPKE base mode seals the file key. */
        private Stanza wrapPq(byte[] fileKey) throws Exception {
            MLKEMPublicKeyParameters mlkemPublic = new MLKEMPublicKeyParameters(MLKEMParameters.ml_kem_768, Arrays.copyOfRange(publicKey, 0, 1184));
            SecretWithEncapsulation encapsulated = new MLKEMGenerator(RANDOM).generateEncapsulated(mlkemPublic);
            byte[] x25519Public = Arrays.copyOfRange(publicKey, 1184, publicKey.length);
            byte[] ephemeral = random(32);
            byte[] share = x25519(ephemeral, BASE_POINT);
            byte[] shared = xwingCombine(encapsulated.getSecret(), x25519(ephemeral, x25519Public), share, x25519Public);
            byte[] enc = concat(encapsulated.getEncapsulation(), share);
            return new Stanza(PQ_STANZA, new String[]{B64.encodeToString(enc)}, hpke(Cipher.ENCRYPT_MODE, shared, fileKey));
        }
    }

    private static byte[] xwingCombine(byte[] mlkemShared, byte[] x25519Shared, byte[] share, byte[] x25519Public) throws GeneralSecurityException {
        MessageDigest sha3 = MessageDigest.getInstance("SHA3-256");
        sha3.update(mlkemShared);
        sha3.update(x25519Shared);
        sha3.update(share);
        sha3.update(x25519Public);
        sha3.update(XWING_LABEL);
        return sha3.digest();
    }

    /** HPKE base mode, single shot: KEM X-Wing (0x647a), HKDF-SHA256, ChaCha20-Poly1305. */
    private static byte[] hpke(int mode, byte[] sharedSecret, byte[] data) throws GeneralSecurityException {
        byte[] suite = {'H', 'P', 'K', 'E', 0x64, 0x7a, 0x00, 0x01, 0x00, 0x03};
        byte[] info = ("age-encryption.org/" + PQ_STANZA).getBytes(StandardCharsets.US_ASCII);
        byte[] context = concat(new byte[]{0}, labeledExtract(suite, new byte[0], "psk_id_hash", new byte[0]),
                labeledExtract(suite, new byte[0], "info_hash", info));
        byte[] secret = labeledExtract(suite, sharedSecret, "secret", new byte[0]);
        byte[] key = labeledExpand(suite, secret, "key", context, 32);
        byte[] nonce = labeledExpand(suite, secret, "base_nonce", context, 12);
        return chacha(mode, key, nonce, data);
    }

    private static byte[] labeledExtract(byte[] suite, byte[] salt, String label, byte[] ikm) {
        byte[] labeled = concat("HPKE-v1".getBytes(StandardCharsets.US_ASCII), suite, label.getBytes(StandardCharsets.US_ASCII), ikm);
        return new HKDFBytesGenerator(new SHA256Digest()).extractPRK(salt, labeled);
    }

    private static byte[] labeledExpand(byte[] suite, byte[] prk, String label, byte[] info, int length) {
        byte[] labeled = concat(new byte[]{(byte) (length >> 8), (byte) length}, "HPKE-v1".getBytes(StandardCharsets.US_ASCII), suite,
                label.getBytes(StandardCharsets.US_ASCII), info);
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(HKDFParameters.skipExtractParameters(prk, labeled));
        byte[] out = new byte[length];
        hkdf.generateBytes(out, 0, length);
        return out;
    }

    // ---- primitives ----

    private static byte[] x25519(byte[] scalar, byte[] u) throws GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance("XDH");
        byte[] bigEndian = new byte[32];
        for (int i = 0; i < 32; i++) bigEndian[i] = u[31 - i];
        bigEndian[0] &= 0x7f;
        KeyAgreement agreement = KeyAgreement.getInstance("XDH");
        agreement.init(factory.generatePrivate(new XECPrivateKeySpec(NamedParameterSpec.X25519, scalar)));
        agreement.doPhase(factory.generatePublic(new XECPublicKeySpec(NamedParameterSpec.X25519, new BigInteger(1, bigEndian))), true);
        byte[] shared = agreement.generateSecret();
        boolean zero = true;
        for (byte b : shared) zero &= b == 0;
        if (zero) throw new GeneralSecurityException("x25519: low order point");
        return shared;
    }

    private static byte[] hkdf(byte[] ikm, byte[] salt, String info) {
        HKDFBytesGenerator hkdf = new HKDFBytesGenerator(new SHA256Digest());
        hkdf.init(new HKDFParameters(ikm, salt, info.getBytes(StandardCharsets.US_ASCII)));
        byte[] out = new byte[32];
        hkdf.generateBytes(out, 0, out.length);
        return out;
    }

    private static byte[] chacha(int mode, byte[] key, byte[] nonce, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("ChaCha20-Poly1305");
        cipher.init(mode, new SecretKeySpec(key, "ChaCha20"), new IvParameterSpec(nonce));
        return cipher.doFinal(data);
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part, 0, part.length);
        return out.toByteArray();
    }

    /** Bech32 (BIP 173) without its 90-character limit, which post-quantum keys exceed. */
    static final class Bech32 {
        private static final String CHARSET = "qpzry9x8gf2tvdw0s3jn54khce6mua7l";

        private static int polymod(byte[] values) {
            int[] gen = {0x3b6a57b2, 0x26508e6d, 0x1ea119fa, 0x3d4233dd, 0x2a1462b3};
            int chk = 1;
            for (byte v : values) {
                int top = chk >>> 25;
                chk = (chk & 0x1ffffff) << 5 ^ v;
                for (int i = 0; i < 5; i++) if ((top >>> i & 1) != 0) chk ^= gen[i];
            }
            return chk;
        }

        private static byte[] expandHrp(String hrp) {
            byte[] out = new byte[hrp.length() * 2 + 1];
            for (int i = 0; i < hrp.length(); i++) {
                out[i] = (byte) (hrp.charAt(i) >> 5);
                out[i + hrp.length() + 1] = (byte) (hrp.charAt(i) & 31);
            }
            return out;
        }

        private static byte[] convertBits(byte[] data, int from, int to, boolean pad) throws AgeException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int acc = 0, bits = 0, max = (1 << to) - 1;
            for (byte b : data) {
                acc = acc << from | (b & 0xff);
                bits += from;
                while (bits >= to) {
                    bits -= to;
                    out.write(acc >> bits & max);
                }
            }
            if (pad && bits > 0) out.write(acc << to - bits & max);
            else if (!pad && (bits >= from || (acc << to - bits & max) != 0)) throw new AgeException("invalid bech32 padding");
            return out.toByteArray();
        }

        static String encode(String hrp, byte[] data) {
            try {
                byte[] values = convertBits(data, 8, 5, true);
                byte[] check = concat(expandHrp(hrp), values, new byte[6]);
                int mod = polymod(check) ^ 1;
                StringBuilder out = new StringBuilder(hrp).append('1');
                for (byte v : values) out.append(CHARSET.charAt(v));
                for (int i = 0; i < 6; i++) out.append(CHARSET.charAt(mod >>> 5 * (5 - i) & 31));
                return out.toString();
            } catch (AgeException impossible) {
                throw new IllegalStateException(impossible);
            }
        }

        static byte[] decode(String text, String expectedHrp) throws AgeException {
            if (!text.equals(text.toLowerCase()) && !text.equals(text.toUpperCase())) throw new AgeException("mixed-case bech32 string");
            String lower = text.toLowerCase();
            int separator = lower.lastIndexOf('1');
            if (separator < 1 || separator + 7 > lower.length()) throw new AgeException("invalid bech32 string");
            String hrp = lower.substring(0, separator);
            if (!hrp.equals(expectedHrp)) throw new AgeException("unexpected key prefix: " + hrp);
            byte[] values = new byte[lower.length() - separator - 1];
            for (int i = 0; i < values.length; i++) {
                int v = CHARSET.indexOf(lower.charAt(separator + 1 + i));
                if (v < 0) throw new AgeException("invalid bech32 character");
                values[i] = (byte) v;
            }
            if (polymod(concat(expandHrp(hrp), values)) != 1) throw new AgeException("invalid bech32 checksum");
            return convertBits(Arrays.copyOf(values, values.length - 6), 5, 8, false);
        }
    }
}
