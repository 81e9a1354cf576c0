package com.quabelor.common.config.example;

import com.quabelor.common.config.common.DnsServerLookup;
import com.quabelor.common.config.consul.ConsulKeyValueClient;
import com.quabelor.common.config.exception.NotFoundException;
import com.quabelor.common.config.security.gpg.PGPDecrypter;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * The library as a Spring application uses it. Arguments: Consul URL, key, value, SRV name,
 * encrypted file, optional token. Settings such as gpg.private_key.file and dns.server come from
 * system properties.
 */
@Configuration
@ComponentScan("com.quabelor.common.config.common")
public class ConfigExample {

    @Bean
    public MessageSource messageSource() {
        ResourceBundleMessageSource messageSource = new ResourceBundleMessageSource();
        messageSource.setBasename("messages");
        return messageSource;
    }

    @Bean
    public PGPDecrypter pgpDecrypter() {
        return new PGPDecrypter();
    }

    public static void main(String[] args) throws Exception {
        ConsulKeyValueClient consul = new ConsulKeyValueClient(args[0], args.length > 5 ? args[5] : null);
        String key = args[1];
        String parent = key.substring(0, key.lastIndexOf('/') + 1);
        consul.set(key, args[2]);
        System.out.println("read back: " + consul.getForKey(key).orElse("(none)"));
        System.out.println("keys of " + parent + ": " + consul.keys(parent));
        System.out.println("tree of " + parent + ": " + consul.getRecursive(parent));

        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ConfigExample.class)) {
            try {
                System.out.println("server: " + context.getBean(DnsServerLookup.class).getHostAndPort(args[3]));
            } catch (NotFoundException e) {
                System.out.println("server: " + e.getMessage());
            }
            byte[] encrypted = Files.readAllBytes(Path.of(args[4]));
            System.out.println("decrypted: " + context.getBean(PGPDecrypter.class).decrypt(encrypted));
        }
    }
}
