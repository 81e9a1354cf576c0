package com.quabelor.common.config.security.gpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

class PGPDecrypterTest {
    private static final Path GPG = Path.of("src/test/resources/gpg");
    private static final String TEXT = "database password: s3cret";

    private static AnnotationConfigApplicationContext start(String keyFile, boolean enabled) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test",
                Map.of("gpg.private_key.file", keyFile, "gpg.enabled", enabled)));
        context.registerBean(PGPDecrypter.class);
        context.refresh();
        return context;
    }

    @Test
    void decryptsWithTheConfiguredKey() throws IOException {
        try (AnnotationConfigApplicationContext context = start(GPG.resolve("private_key.asc").toString(), true)) {
            PGPDecrypter decrypter = context.getBean(PGPDecrypter.class);
            assertEquals(TEXT, decrypter.decrypt(Files.readAllBytes(GPG.resolve("secret.gpg"))));
            byte[] uncompressed = Files.readAllBytes(GPG.resolve("secret-uncompressed.gpg"));
            assertEquals(TEXT, decrypter.decrypt(uncompressed));
            byte[] forOtherKey = Files.readAllBytes(GPG.resolve("secret-other-key.gpg"));
            assertThrows(IllegalArgumentException.class, () -> decrypter.decrypt(forOtherKey));
            byte[] tampered = uncompressed.clone();
            tampered[tampered.length - 22 - 3] ^= 1; // a byte of the text, before the 22-byte integrity packet
            assertThrows(RuntimeException.class, () -> decrypter.decrypt(tampered));
        }
    }

    @Test
    void missingKeyFileFailsTheStartUnlessDisabled() {
        String missing = GPG.resolve("missing.asc").toString();
        BeanCreationException e = assertThrows(BeanCreationException.class, () -> start(missing, true));
        assertEquals("Error loading private key file: " + missing, e.getCause().getMessage());
        try (AnnotationConfigApplicationContext context = start(missing, false)) {
            assertNotNull(context.getBean(PGPDecrypter.class));
        }
    }
}
