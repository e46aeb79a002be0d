/*
 * Integration test for the Artemis provider, run against an embedded Artemis broker that has
 * security enabled and knows one user. The broker starts once before all tests on a free local
 * port. The broker is non-persistent, grants one role on every address, and authenticates through
 * a JAAS in-VM login module. The create helper builds the endpoint and shared configuration with a
 * given password and asks the provider for a factory. One test round-trips a message and checks
 * the URL metadata; the other expects a wrong password to be refused.
 */
package com.mineza.endpoint.jms.connection.provider.jakarta;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorConfiguration;
import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.configuration.security.SecurityConfiguration;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionFactoryWithMetadata;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionMetadata;

import jakarta.jms.JMSContext;
import jakarta.jms.JMSSecurityRuntimeException;
import jakarta.jms.Queue;

import java.net.ServerSocket;
import java.util.Set;

import org.apache.activemq.artemis.core.config.impl.ConfigurationImpl;
import org.apache.activemq.artemis.core.security.Role;
import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.spi.core.security.ActiveMQJAASSecurityManager;
import org.apache.activemq.artemis.spi.core.security.jaas.InVMLoginModule;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActiveMQArtemisConnectionFactoryProviderTest {

    private static EmbeddedActiveMQ server;
    private static int port;

    @BeforeAll
    static void startBroker() throws Exception {
        // Binding port 0 lets the operating system choose a free port. The socket is closed at
        // once so that the broker acceptor can bind the same port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ConfigurationImpl configuration = new ConfigurationImpl();
        // No persistence keeps the broker in memory, so nothing is left on disk between runs.
        configuration.setPersistenceEnabled(false);
        configuration.setSecurityEnabled(true);
        configuration.addAcceptorConfiguration("tcp", "tcp://127.0.0.1:" + port);
        // The # wildcard applies the role to every address, including the orders queue created in
        // the test; users is the role given to the one user below.
        configuration.putSecurityRoles("#", Set.of(new Role("users", true, true, true, true, true, true, false, true, true, true, false, false)));
        // InVMLoginModule authenticates against the users and roles added to this security
        // configuration in the next two lines.
        ActiveMQJAASSecurityManager securityManager = new ActiveMQJAASSecurityManager(InVMLoginModule.class.getName(),
            new org.apache.activemq.artemis.core.config.impl.SecurityConfiguration());
        securityManager.getConfiguration().addUser("app", "s3cret");
        securityManager.getConfiguration().addRole("app", "users");
        server = new EmbeddedActiveMQ();
        server.setConfiguration(configuration);
        server.setSecurityManager(securityManager);
        server.start();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        server.stop();
    }

    private static JmsConnectionFactoryWithMetadata create(String password) {
        JmsEndpointConnectorConfiguration configuration = JmsEndpointConnectorConfiguration.builder()
            .brokerUrl("tcp://127.0.0.1:" + port + "?reconnectAttempts=0")
            .compressionLevel(3)
            .build();
        SecurityConfiguration security = SecurityConfiguration.builder()
            .auth(SecurityConfiguration.Authentication.builder().username("app").password(password).build())
            .build();
        // A new provider is created on each call; the two tests share only the broker.
        return new ActiveMQArtemisConnectionFactoryProvider()
            .createConnectionFactory(configuration, JmsEndpointConnectorSharedConfiguration.builder().security(security).build());
    }

    @Test
    void createsAFactoryThatSendsAndReceivesWithTheConfiguredCredentials() {
        JmsConnectionFactoryWithMetadata created = create("s3cret");

        // try-with-resources closes the context, and with it the connection, even when an
        // assertion fails.
        try (JMSContext context = created.connectionFactory().createContext()) {
            Queue queue = context.createQueue("orders");
            context.createProducer().send(queue, "hello artemis");
            // receiveBody waits up to 5000 ms and returns null on timeout, which would fail the
            // equality.
            assertThat(context.createConsumer(queue).receiveBody(String.class, 5000)).isEqualTo("hello artemis");
        }
        // The metadata comes from the broker URL only, so it matches whether or not the connection
        // succeeded.
        assertThat(created.metadata()).isEqualTo(new JmsConnectionMetadata("tcp", "127.0.0.1", port));
    }

    @Test
    void refusesAWrongPassword() {
        JmsConnectionFactoryWithMetadata created = create("wrong");

        // The broker checks credentials when the context is created, so createContext is expected
        // to throw; close runs only if it returns.
        assertThatThrownBy(() -> created.connectionFactory().createContext().close()).isInstanceOf(JMSSecurityRuntimeException.class);
    }
}
