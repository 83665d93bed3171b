/*
 * Builds the key store by hand. create generates a 2048-bit RSA pair and wraps the public key in a
 * certificate that selfSigned assembles byte by byte with der and signs with the private key. It
 * then stores the key and certificate under ALIAS in a fresh PKCS#12 store. onCreate either calls
 * create at once from the extras or builds a three-field form whose button runs onClick. Both
 * routes end in finishWith, which sets the result and closes the screen.
 */
package net.ixletro.android.tasker;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Creates the key store that signs exported apps: a PKCS#12 file in the app's files folder
 * holding an RSA key under the alias "Cert" with a self-signed certificate for a name. In: "name"
 * (the file, default KeyStores.USER_NAME). With "storepass" and "keypass" given (the automatic
 * key store, KeyStores.createAutoKeyStoreIntent) it is made at once; otherwise the screen asks for
 * the owner's name and a password (at least 6 characters, typed twice; a mismatch or a short one
 * is refused with a message). RESULT_OK once the file is written, 1 when it could not be.
 */
public class CreateKeyStore extends MyActivity implements View.OnClickListener {

    static final String ALIAS = "Cert";

    private String fileName;
    private EditText owner, password, repeat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so that leaving the screen by back, before any button, reports a cancel.
        setResult(RESULT_CANCELED);
        fileName = getIntent().hasExtra("name") ? getIntent().getStringExtra("name") : KeyStores.USER_NAME;
        String storePass = getIntent().getStringExtra("storepass"), keyPass = getIntent().getStringExtra("keypass");
        // The automatic path names the certificate after the app, since there is no one to ask.
        if (storePass != null && keyPass != null) {
            finishWith(create(new File(getFilesDir(), fileName), getString(R.string.app_name), storePass, keyPass));
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        owner = addField(root, R.string.keystore_owner, "owner");
        password = addField(root, R.string.keystore_password, "password");
        repeat = addField(root, R.string.keystore_repeat, "repeat");
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(this);
        root.addView(ok);
        setContentView(root);
    }

    @Override
    public void onClick(View v) {
        // Only the owner is trimmed; the password is taken as typed, so a trailing space counts
        // and must also be typed in the repeat field.
        String name = owner.getText().toString().trim(), pass = password.getText().toString();
        // A five-character password such as abc12 is refused, as are an empty owner and a repeat
        // that differs.
        if (name.length() == 0 || pass.length() < 6 || !pass.equals(repeat.getText().toString())) {
            AppUtil.showError(this, R.string.keystore_bad);
            return;
        }
        // The typed password protects both the store and the key.
        finishWith(create(new File(getFilesDir(), fileName), name, pass, pass));
    }

    private void finishWith(boolean ok) {
        if (!ok)
            AppUtil.showError(this, 866);
        // Failure ends with result 1 rather than a cancel, after the error has been shown.
        setResult(ok ? RESULT_OK : 1);
        finish();
    }

    /** Writes the key store file; false when it can't be made. */
    static boolean create(File file, String ownerName, String storePass, String keyPass) {
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            KeyPair pair = gen.generateKeyPair();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            // Loading with null creates an empty store in memory, ready for the entry.
            ks.load(null, null);
            ks.setKeyEntry(ALIAS, pair.getPrivate(), keyPass.toCharArray(), new Certificate[] { selfSigned(pair, ownerName) });
            FileOutputStream out = new FileOutputStream(file);
            try {
                ks.store(out, storePass.toCharArray());
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            Logger.warn("CreateKeyStore", "create " + file + ": " + e);
            // Any failure deletes the file at that path, whether or not it was opened, so no
            // half-written store is left behind.
            file.delete();
            return false;
        }
    }

    /** A version 1 X.509 certificate for CN=name, signed with its own key (SHA256withRSA), valid 25 years. */
    private static Certificate selfSigned(KeyPair pair, String name) throws Exception {
        // The signature algorithm identifier is a SEQUENCE (0x30) holding an object identifier
        // (0x06) and an empty NULL parameter (5, 0). It appears inside the signed part and again
        // after it.
        byte[] algorithm = der(0x30, der(0x06, new byte[] { 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 1, 1, 11 }), new byte[] { 5, 0 });
        // A name with one attribute set (0x31) holding the common-name type and the name as a
        // UTF8String (0x0C); the same bytes serve as both issuer and subject.
        byte[] subject = der(0x30, der(0x31, der(0x30, der(0x06, new byte[] { 0x55, 4, 3 }), der(0x0C, name.getBytes(StandardCharsets.UTF_8)))));
        // Two-digit-year UTCTime form in UTC, as tag 0x17 requires.
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // 25L keeps the product in long: 25 * 365 * 86400000 is 788,400,000,000 ms, far beyond
        // int. Leap days are not counted.
        byte[] validity = der(0x30, der(0x17, utc.format(new Date(now)).getBytes(StandardCharsets.US_ASCII)),
                der(0x17, utc.format(new Date(now + 25L * 365 * 86400000L)).getBytes(StandardCharsets.US_ASCII)));
        // Without the optional version field the certificate is version 1. Its fields are the
        // serial (the current time in ms as an INTEGER), the algorithm, the issuer, the validity,
        // the subject and the public key's encoded SubjectPublicKeyInfo.
        byte[] tbs = der(0x30, der(0x02, BigInteger.valueOf(now).toByteArray()), algorithm, subject, validity, subject,
                pair.getPublic().getEncoded());
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(tbs);
        // A BIT STRING starts with its count of unused bits, here 0, so the signature is shifted
        // one byte to make room.
        byte[] sig = signer.sign(), bits = new byte[sig.length + 1];
        System.arraycopy(sig, 0, bits, 1, sig.length);
        // Parsing the assembled bytes through the platform's X.509 factory gives the Certificate
        // object the key store needs.
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der(0x30, tbs, algorithm, der(0x03, bits))));
    }

    /** One DER element: tag, length, then the parts as its content. */
    private static byte[] der(int tag, byte[]... parts) {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] p : parts)
            content.write(p, 0, p.length);
        int n = content.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // Lengths under 128 fit in one byte, so 5 is written as 0x05.
        if (n < 128)
            out.write(n);
        else {
            // The long form writes 0x80 plus the number of length bytes, then the length
            // big-endian. toByteArray may add a leading sign byte of 0, which is skipped, so 200
            // becomes 0x81 0xC8 and 300 becomes 0x82 0x01 0x2C.
            byte[] len = BigInteger.valueOf(n).toByteArray();
            int skip = len[0] == 0 ? 1 : 0;
            out.write(0x80 | (len.length - skip));
            out.write(len, skip, len.length - skip);
        }
        out.write(content.toByteArray(), 0, n);
        return out.toByteArray();
    }
}
