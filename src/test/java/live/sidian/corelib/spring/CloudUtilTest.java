/*
 * Starts a Spring Boot context whose simple discovery client lists two instances of billing from
 * properties and none of audit, then checks that CloudUtil reports which services exist and
 * returns the instances in the order of their property indexes.
 */
package live.sidian.corelib.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.client.ServiceInstance;

@SpringBootTest(classes = CloudUtilTest.App.class, properties = {
        "spring.cloud.discovery.client.simple.instances.billing[0].uri=http://127.0.0.1:18080",
        "spring.cloud.discovery.client.simple.instances.billing[1].uri=http://127.0.0.1:18081"})
class CloudUtilTest {
    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class App {
    }

    @Test
    void discovery() {
        assertTrue(CloudUtil.existService("billing"));
        assertFalse(CloudUtil.existService("audit"));
        assertEquals(List.of(URI.create("http://127.0.0.1:18080"), URI.create("http://127.0.0.1:18081")),
                CloudUtil.getAllInstance("billing").stream().map(ServiceInstance::getUri).toList());
        // An unknown service gives an empty list, not null.
        assertTrue(CloudUtil.getAllInstance("audit").isEmpty());
    }
}
