/*
 * Turns OpenPGP-encrypted bytes into plain text using a secret key ring that is loaded once when
 * the bean starts. Spring injects the key file path and the enable flag, or the setters set them
 * by hand, and then afterPropertiesSet reads the key file into keyRing. A decrypt call finds the
 * encrypted packet list, unlocks the first matching secret key, checks the integrity of the clear
 * text, unwraps one optional compression layer and reads the literal data as a string. Because
 * decryptData looks keys up in keyRing, decrypt depends on a key ring having been loaded at
 * startup.
 */
package com.quabelor.common.config.security.gpg;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.Security;
import java.util.Iterator;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;

@Slf4j
public class PGPDecrypter implements InitializingBean {

    @Value("${gpg.private_key.file:/etc/gpg_private_key}")
    private String privateKeyFile;

    @Value("${gpg.enabled:true}")
    private boolean gpgEnabled;

    /**
     * Stays null when GPG is disabled or before afterPropertiesSet runs.
     */
    private PGPSecretKeyRingCollection keyRing;

    public void setGpgEnabled(boolean gpgEnabled) {
        this.gpgEnabled = gpgEnabled;
    }

    public void setPrivateKeyFile(String privateKeyFile) {
        this.privateKeyFile = privateKeyFile;
    }

    @Override
    public void afterPropertiesSet() {
        if (!gpgEnabled) {
            log.info("Skipping loading of private key. GPG is disabled in application.properties");
            return;
        }
        // Registers the provider under the name "BC", which both decryptor builders select later.
        // Adding it again when it is already installed has no effect.
        Security.addProvider(new BouncyCastleProvider());

        // ArmoredInputStream strips the ASCII armor, and the three streams are closed in reverse
        // order.
        try (FileInputStream fis = new FileInputStream(privateKeyFile);
             BufferedInputStream bis = new BufferedInputStream(fis);
             InputStream keyIn = new ArmoredInputStream(bis)) {
            this.keyRing = new PGPSecretKeyRingCollection(PGPUtil.getDecoderStream(keyIn),
                                                          new JcaKeyFingerprintCalculator());
        } catch (IOException | PGPException e) {
            // Rethrowing unchecked makes bean initialisation fail, so startup stops rather than
            // leaving keyRing empty.
            throw new RuntimeException("Error loading private key file: " + privateKeyFile, e);
        }
        log.info("Successfully loaded private key file: " + privateKeyFile);
    }

    public String decrypt(byte[] encryptedValue) {
        try {
            PGPEncryptedDataList encryptedDataList = extractEncryptedDataList(encryptedValue);
            InputStream clearTextStream = decryptData(encryptedDataList);
            JcaPGPObjectFactory clearTextFactory = new JcaPGPObjectFactory(clearTextStream);
            Object message = clearTextFactory.nextObject();
            // Compressed data wraps the literal packet, so one level is unwrapped before the
            // literal data is looked for.
            if (message instanceof PGPCompressedData cData) {
                JcaPGPObjectFactory pgpFact = new JcaPGPObjectFactory(cData.getDataStream());
                message = pgpFact.nextObject();
            }
            if (!(message instanceof PGPLiteralData ld)) {
                throw new RuntimeException("Could not decrypt message. It is not a simple PGP encrypted file.");
            }
            return readStream(ld.getInputStream());
        } catch (PGPException | IOException e) {
            throw new RuntimeException("Error decrypting value", e);
        }
    }

    private String readStream(InputStream in) throws IOException {
        // The reader decodes with the platform default charset, so non-ASCII clear text depends on
        // that setting.
        try (InputStreamReader reader = new InputStreamReader(in);) {
            char[] buffer = new char[100];
            StringBuilder msg = new StringBuilder();
            // Reads up to 100 chars per pass and appends only the count actually read, until read
            // returns -1.
            for (int read = reader.read(buffer); read > -1; read = reader.read(buffer)) {
                msg.append(buffer, 0, read);
            }
            return msg.toString();
        }
    }

    // Uses the first encrypted packet whose key id has a matching secret key in the key ring.
    private InputStream decryptData(PGPEncryptedDataList encryptedDataList) throws PGPException, IOException {
        PGPPrivateKey privateKey = null;
        PGPPublicKeyEncryptedData firstDecipherablePacket = null;
        Iterator<?> encryptedDataIter = encryptedDataList.getEncryptedDataObjects();
        // Stops at the first packet whose key id is in the ring. If no packet matches, privateKey
        // stays null and the check below throws.
        while (privateKey == null && encryptedDataIter.hasNext()) {
            firstDecipherablePacket = (PGPPublicKeyEncryptedData) encryptedDataIter.next();
            PGPSecretKey encryptedKey = keyRing.getSecretKey(firstDecipherablePacket.getKeyID());
            if (encryptedKey == null) {
                continue;
            }
            // Unlocks the secret key with an empty passphrase, so the key in the file must have
            // been stored without one.
            privateKey = encryptedKey.extractPrivateKey(
                new JcePBESecretKeyDecryptorBuilder().setProvider("BC").build(new char[0]));
        }

        if (privateKey == null) {
            throw new IllegalArgumentException(
                "Secret key could not be used to decrypt message. The most likely  reason is that it doesn't match the public key used for encryption.");
        }

        // The clear text is read in full so that its integrity packet is checked before any of it
        // is used. verify also refuses data that has no integrity packet.
        byte[] clearText = firstDecipherablePacket.getDataStream(
            new JcePublicKeyDataDecryptorFactoryBuilder().setProvider("BC").build(privateKey)).readAllBytes();
        // verify is called only after the whole stream has been read, because the integrity packet
        // sits at the end of the data.
        if (!firstDecipherablePacket.verify()) {
            throw new PGPException("Message failed the integrity check.");
        }
        return new ByteArrayInputStream(clearText);
    }

    // The encrypted data list is either the first packet or the one following it.
    private PGPEncryptedDataList extractEncryptedDataList(byte[] encryptedValue) throws IOException {
        JcaPGPObjectFactory pgpF = new JcaPGPObjectFactory(new ByteArrayInputStream(encryptedValue));
        PGPEncryptedDataList encryptedDataList;
        Object firstPacket = pgpF.nextObject();
        // Any other first packet is skipped, and the next object is cast to the list type.
        if (firstPacket instanceof PGPEncryptedDataList) {
            encryptedDataList = (PGPEncryptedDataList) firstPacket;
        } else {
            encryptedDataList = (PGPEncryptedDataList) pgpF.nextObject();
        }
        return encryptedDataList;
    }
}
