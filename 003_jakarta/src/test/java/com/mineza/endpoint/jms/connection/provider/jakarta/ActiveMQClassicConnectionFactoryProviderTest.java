/*
 * Integration test for the ActiveMQ Classic provider against an in-process broker. Instead of a
 * JAAS setup, a broker filter rejects connections that do not carry the one accepted user name and
 * password. The broker starts once on a port picked by the system, and the real port is read back
 * after start. The create helper configures a failover URL plus two custom factory properties. The
 * tests check a message round trip, the metadata, the applied properties and the refusal of a
 * wrong password.
 */
package com.mineza.endpoint.jms.connection.provider.jakarta;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorConfiguration;
import com.mineza.endpoint.jms.configuration.JmsEndpointConnectorSharedConfiguration;
import com.mineza.endpoint.jms.configuration.security.SecurityConfiguration;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionFactoryWithMetadata;
import com.mineza.endpoint.jms.connection.provider.JmsConnectionMetadata;

import jakarta.jms.Connection;
import jakarta.jms.JMSException;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TextMessage;

import java.net.URI;
import java.util.Map;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerFilter;
import org.apache.activemq.broker.BrokerPlugin;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.broker.ConnectionContext;
import org.apache.activemq.command.ConnectionInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ActiveMQClassicConnectionFactoryProviderTest {

    private static BrokerService broker;
    private static int port;

    @BeforeAll
    static void startBroker() throws Exception {
        broker = new BrokerService();
        // No persistence and no JMX keep the broker in memory and free of extra listeners.
        broker.setPersistent(false);
        broker.setUseJmx(false);
        // Port 0 makes the system pick a free port; the connector reports the real one only after
        // the broker starts.
        broker.addConnector("tcp://127.0.0.1:0");
        // The broker admits only user app with password s3cret.
        broker.setPlugins(new BrokerPlugin[] {next -> new BrokerFilter(next) {
            @Override
            public void addConnection(ConnectionContext context, ConnectionInfo info) throws Exception {
                // The constants sit on the left of equals, so a null user name or password is
                // refused rather than throwing a NullPointerException.
                if (!"app".equals(info.getUserName()) || !"s3cret".equals(info.getPassword())) {
                    throw new SecurityException("User name [" + info.getUserName() + "] or password is invalid.");
                }
                // Only accepted connections reach the rest of the broker chain.
                super.addConnection(context, info);
            }
        }});
        broker.start();
        port = URI.create(broker.getTransportConnectors().get(0).getPublishableConnectString()).getPort();
    }

    @AfterAll
    static void stopBroker() throws Exception {
        broker.stop();
    }

    private static JmsConnectionFactoryWithMetadata create(String password) {
        JmsEndpointConnectorConfiguration configuration = JmsEndpointConnectorConfiguration.builder()
            .brokerUrl("failover:(tcp://127.0.0.1:" + port + ")?maxReconnectAttempts=0")
            .customProperties(Map.of("useAsyncSend", "true", "clientIDPrefix", "gw"))
            .build();
        SecurityConfiguration security = SecurityConfiguration.builder()
            .auth(SecurityConfiguration.Authentication.builder().username("app").password(password).build())
            .build();
        return new ActiveMQClassicConnectionFactoryProvider()
            .createConnectionFactory(configuration, JmsEndpointConnectorSharedConfiguration.builder().security(security).build());
    }

    @Test
    void createsAFactoryThatSendsAndReceivesWithTheConfiguredCredentials() throws Exception {
        JmsConnectionFactoryWithMetadata created = create("s3cret");

        try (Connection connection = created.connectionFactory().createConnection()) {
            // JMS delivers nothing to consumers until the connection is started, so receive would
            // time out without this call.
            connection.start();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Queue queue = session.createQueue("orders");
            session.createProducer(queue).send(session.createTextMessage("hello classic"));
            // receive returns null after 5000 ms without a message, which would make getText
            // throw.
            assertThat(((TextMessage) session.createConsumer(queue).receive(5000)).getText()).isEqualTo("hello classic");
        }
        assertThat(created.metadata()).isEqualTo(new JmsConnectionMetadata("tcp", "127.0.0.1", port));
        // The cast succeeds only if the provider returns the Classic ActiveMQConnectionFactory
        // itself, not a wrapper.
        ActiveMQConnectionFactory factory = (ActiveMQConnectionFactory) created.connectionFactory();
        assertThat(factory.isUseAsyncSend()).isTrue();
        assertThat(factory.getClientIDPrefix()).isEqualTo("gw");
    }

    @Test
    void refusesAWrongPassword() {
        JmsConnectionFactoryWithMetadata created = create("wrong");

        // The filter's SecurityException reaches the client as a JMSException, from either
        // createConnection or start; both calls are inside the lambda.
        assertThatThrownBy(() -> created.connectionFactory().createConnection().start()).isInstanceOf(JMSException.class);
    }
}
