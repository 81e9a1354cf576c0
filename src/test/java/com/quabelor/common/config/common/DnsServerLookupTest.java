package com.quabelor.common.config.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.quabelor.common.config.HostProcess;
import com.quabelor.common.config.example.ConfigExample;
import com.quabelor.common.config.exception.NotFoundException;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ResourceBundle;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.server.ServerErrorException;
import org.xbill.DNS.ResolverConfig;

class DnsServerLookupTest {
    private static HostProcess dnsmasq;
    private static AnnotationConfigApplicationContext context;
    private static DnsServerLookup lookup;

    @BeforeAll
    static void startDnsmasq() throws IOException {
        int port;
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        dnsmasq = new HostProcess("started", "dnsmasq", "--keep-in-foreground", "--log-facility=-",
                "--port=" + port, "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts",
                "--conf-file=/dev/null",
                "--srv-host=db.service.test,node1.node.test,5432",
                "--srv-host=two.service.test,node1.node.test,5432",
                "--srv-host=two.service.test,node2.node.test,5433");
        System.setProperty("dns.server", "127.0.0.1:" + port);
        ResolverConfig.refresh();

        context = new AnnotationConfigApplicationContext();
        context.scan("com.quabelor.common.config.common");
        context.registerBean("messageSource", MessageSource.class, new ConfigExample()::messageSource);
        context.refresh();
        lookup = context.getBean(DnsServerLookup.class);
    }

    @AfterAll
    static void stopDnsmasq() {
        context.close();
        dnsmasq.close();
    }

    @Test
    void oneRecordGivesNameAndPort() {
        assertEquals("db.service.test:5432", lookup.getHostAndPort("db.service.test"));
        assertTrue(lookup.isValid("db.service.test"));
    }

    @Test
    void noRecordGivesNotFound() {
        NotFoundException e = assertThrows(NotFoundException.class, () -> lookup.getHostAndPort("none.service.test"));
        assertEquals("No srv records were found for host: none.service.test", e.getMessage());
        assertFalse(lookup.isValid("none.service.test"));
    }

    @Test
    void twoRecordsGiveServerErrorWithTheConfiguredMessage() {
        ServerErrorException e = assertThrows(ServerErrorException.class, () -> lookup.getHostAndPort("two.service.test"));
        assertEquals(ResourceBundle.getBundle("messages").getString("validation.dns.discovery.db.error"), e.getReason());
        assertFalse(lookup.isValid("two.service.test"));
    }
}
