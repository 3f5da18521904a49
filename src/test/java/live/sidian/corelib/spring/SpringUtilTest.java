/*
 * Boots a web application on a random port, with an async-enabled Worker bean and a controller,
 * and checks SpringUtil's bean lookups, method, class and subclass scans, access to the current
 * request and response, event publishing and closing of an application. All tests share one
 * context; closeApplication starts and closes a second one and then points SpringUtil back at this
 * one, so the other tests, in whatever order they run, still find it.
 */
package live.sidian.corelib.spring;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.EventListener;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@SpringBootTest(classes = SpringUtilTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SpringUtilTest {
    /**
     * Runtime retention lets the reflective scans below see Mark.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @interface Mark {
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableAsync
    @Import(Web.class)
    static class App {
        @Bean
        Worker worker() {
            return new Worker();
        }
    }

    /**
     * App doesn't import it, so it is no bean here; it serves only as the root of the second
     * application in closeApplication.
     */
    @Configuration
    @Import(cn.hutool.extra.spring.SpringUtil.class)
    static class Lone {
    }

    @RestController
    static class Web {
        final List<ApplicationEvent> events = new CopyOnWriteArrayList<>();

        @GetMapping("/spring-util/echo")
        public String echo() {
            // Writes a header on the current response and returns the current request's URI;
            // requestAndEvents checks both on the client side.
            SpringUtil.getResponse().setHeader("X-Seen", "yes");
            return SpringUtil.getRequest().getRequestURI();
        }

        @EventListener
        public void on(Ping ping) {
            events.add(ping);
        }
    }

    /** proxied, because of @Async */
    @Mark
    static class Worker {
        @Async
        public void later() {
        }

        @Mark
        public String marked() {
            return "done";
        }

        /** not overridden by the proxy */
        @Mark
        final String sealed() {
            return "sealed";
        }
    }

    static class Ping extends ApplicationEvent {
        Ping(Object source) {
            super(source);
        }
    }

    /**
     * Only Child extends Base directly, so getDirectChildClass must leave out GrandChild.
     */
    abstract static class Base {
    }

    static class Child extends Base {
    }

    static class GrandChild extends Child {
    }

    @Autowired
    TestRestTemplate rest;
    @Autowired
    ConfigurableApplicationContext context;

    @Test
    void beansAndClasses() throws Exception {
        assertTrue(SpringUtil.getRequestMappings().keySet().stream().anyMatch(i -> i.getPatternValues().contains("/spring-util/echo")));
        assertTrue(SpringUtil.containBean(Worker.class));
        assertFalse(SpringUtil.containBean(Lone.class));
        assertTrue(SpringUtil.containBean("worker"));
        assertFalse(SpringUtil.containBean("nobody"));
        assertTrue(SpringUtil.containBean("worker", Worker.class));
        assertFalse(SpringUtil.containBean("worker", Web.class));
        // Only the two methods carry Mark; the Mark on Worker itself is a class mark. Each is
        // invoked on the bean found, the async proxy; sealed, being final, runs on the proxy
        // itself, which works since it reads no state.
        var marked = SpringUtil.getAnnotatedMethods(Mark.class);
        assertEquals(2, marked.size());
        for (var m : marked) {
            assertTrue(AopUtils.isAopProxy(m.getMiddle()));
            assertEquals(m.getRight().getName().equals("marked") ? "done" : "sealed", m.getRight().invoke(m.getMiddle()));
        }
        // The package scan covers these nested test classes, and Worker is the only one marked on
        // the class.
        assertEquals(Set.of(Worker.class), SpringUtil.getAnnotatedClass("live.sidian.corelib.spring", Mark.class));
        assertEquals(Set.of(Child.class), SpringUtil.getDirectChildClass(List.of("live.sidian.corelib.spring"), List.of(Base.class)));
    }

    @Test
    void requestAndEvents() {
        ResponseEntity<String> echo = rest.getForEntity("/spring-util/echo", String.class);
        assertEquals("/spring-util/echo", echo.getBody());
        assertEquals("yes", echo.getHeaders().getFirst("X-Seen"));
        // Back on the test thread, outside any request, there is no current request.
        assertNull(SpringUtil.getRequest());
        Ping ping = new Ping(this);
        // Spring's default event multicaster calls listeners synchronously, so the event is
        // already in the list when the next line reads it.
        SpringUtil.publishEvent(ping);
        assertEquals(List.of(ping), context.getBean(Web.class).events);
    }

    @Test
    void closeApplication() {
        ConfigurableApplicationContext other = new SpringApplicationBuilder(Lone.class).web(WebApplicationType.NONE).run();
        // The test expects this to close the application started last and leave the test context
        // running.
        SpringUtil.closeApplication();
        assertFalse(other.isActive());
        assertTrue(context.isActive());
        // hand SpringUtil back to this test's application
        new SpringUtil().postProcessBeanFactory(context.getBeanFactory());
        new SpringUtil().setApplicationContext(context);
    }
}
