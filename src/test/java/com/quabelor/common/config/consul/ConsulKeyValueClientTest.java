package com.quabelor.common.config.consul;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabelor.common.config.HostProcess;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConsulKeyValueClientTest {
    private static final String TOKEN = "test-token";
    private static HostProcess open;
    private static HostProcess guarded;

    @BeforeAll
    static void startStandIns() throws IOException {
        open = startStandIn();
        guarded = startStandIn(TOKEN);
    }

    @AfterAll
    static void stopStandIns() {
        open.close();
        guarded.close();
    }

    private static HostProcess startStandIn(String... token) throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        List<String> command = new ArrayList<>(List.of(java, "stubs/ConsulKvStub.java", "0"));
        command.addAll(List.of(token));
        return new HostProcess("port", command.toArray(String[]::new));
    }

    @Test
    void urlClientWritesReadsListsAndDeletes() throws IOException {
        ConsulKeyValueClient client = new ConsulKeyValueClient("http://127.0.0.1:" + open.port() + "/replaced/path", null);
        client.set("app/db/url", "jdbc:postgresql://db/app");
        client.set("app/db/user", "admin");
        client.set("app/db/pool/size", "5");
        client.set("app/empty", "");

        assertEquals(Optional.of("admin"), client.getForKey("app/db/user"));
        assertEquals(Optional.empty(), client.getForKey("app/db/missing"));
        assertEquals(Map.of("app/db/url", "jdbc:postgresql://db/app"), client.get("app/db/url"));
        assertEquals(Map.of("app/db/url", "jdbc:postgresql://db/app", "app/db/user", "admin", "app/db/pool/size", "5"),
                client.getRecursive("app/"));
        assertEquals(List.of("app/db/pool/", "app/db/url", "app/db/user"), client.keys("app/db/"));

        client.set("app/db/user", null);
        assertEquals(Optional.empty(), client.getForKey("app/db/user"));
        assertEquals(List.of(), client.keys("nothing/"));
    }

    @Test
    void builderClientSendsItsToken() throws IOException {
        ConsulKeyValueClient client = builder().withToken(TOKEN).build();
        client.set("service/name", "config");
        assertEquals(Optional.of("config"), client.getForKey("service/name"));

        ConsulKeyValueClient wrongToken = builder().withToken("wrong-token").build();
        IOException setError = assertThrows(IOException.class, () -> wrongToken.set("service/name", "other"));
        IOException keysError = assertThrows(IOException.class, () -> wrongToken.keys("service/"));
        assertFalse(setError.getMessage().contains("wrong-token") || keysError.getMessage().contains("wrong-token"));
    }

    @Test
    void badSettingsAreRejected() {
        assertThrows(ConsulClientException.class, () -> new ConsulKeyValueClient("http://bad host:8500", null));
        assertThrows(IllegalArgumentException.class, () -> builder().withHostname(null).build());
    }

    private static ConsulKeyValueClient.ConsulKeyValueClientBuilder builder() {
        return ConsulKeyValueClient.ConsulKeyValueClientBuilder.newBuilder()
                .withHostname("127.0.0.1")
                .withPort(guarded.port())
                .withScheme("http")
                .withConsulClientHelper(new ConsulClientHelper());
    }
}
