/*
 * Starts one Spring context from the Example configuration plus two extra beans, then checks
 * through real H2 queries which database answers each call. The tests cover these rules: a method
 * annotation beats a class annotation, which beats a package annotation; unannotated calls reach
 * the default; nested calls keep the outer choice and leave the thread cleared; calls through an
 * interface and inherited methods are routed by the bean's own class; and a target bean name that
 * does not exist stops startup.
 */
package io.github.elvolix.routing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.HashMap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.lookup.DataSourceLookupFailureException;

import io.github.elvolix.routing.example.Example;
import io.github.elvolix.routing.example.PackageSub;

/**
 * 在真实的Spring容器和H2内存库上验证路由，配置沿用示例Example（只声明了一个RoutingDataSource）
 */
public class RoutingTest {

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        context = new AnnotationConfigApplicationContext();
        context.register(Example.class);
        // Both are registered before refresh so they are built as ordinary beans, and the
        // interface test later looks them up by these names.
        context.registerBean("impl", Impl.class);
        context.registerBean("methodImpl", MethodImpl.class);
        context.refresh();
    }

    @AfterAll
    static void close() {
        context.close();
    }

    /**
     * Each H2 database's table n holds a single row with that database's own name, so the returned
     * string names the database that answered.
     */
    private static String who(JdbcTemplate jdbcTemplate) {
        return jdbcTemplate.queryForObject("select v from n", String.class);
    }

    @Test
    void routesByMethodOverClassOverPackage() {
        Example.Service service = context.getBean(Example.Service.class);
        assertEquals("a", service.method());
        assertEquals("b", service.type());
        assertEquals("c", context.getBean(Example.Plain.class).pkg());
    }

    @Test
    void callWithoutRoutingGoesToDefault() {
        assertEquals("main", who(context.getBean(JdbcTemplate.class)));
    }

    @Test
    void nestedCallsKeepOuterDataSourceAndOutermostClears() {
        assertEquals("a a", context.getBean(Example.Service.class).nested());
        // Once the outermost routed call returns, the thread's id must be null again; otherwise a
        // later unannotated call on this thread would still go to a.
        assertNull(RoutingDataSourceUtil.getCurrentDataSource());
    }

    public interface Api {
        String who();
    }

    @Routing("b")
    public static class Impl implements Api {
        @Autowired
        JdbcTemplate jdbcTemplate;

        public String who() {
            return RoutingTest.who(jdbcTemplate);
        }
    }

    public static class MethodImpl implements Api {
        @Autowired
        JdbcTemplate jdbcTemplate;

        @Routing("a")
        public String who() {
            return RoutingTest.who(jdbcTemplate);
        }
    }

    @Test
    void beanCalledThroughItsInterfaceIsRouted() {
        // The beans are fetched as the interface type, so the annotation on Impl's class and the
        // one on MethodImpl's method must be found through the implementing class.
        assertEquals("b", context.getBean("impl", Api.class).who());
        assertEquals("a", context.getBean("methodImpl", Api.class).who());
    }

    public static class Base {
        @Autowired
        JdbcTemplate jdbcTemplate;

        public String who() {
            return RoutingTest.who(jdbcTemplate);
        }
    }

    @Routing("b")
    public static class SubB extends Base {
    }

    @Routing("a")
    public static class SubA extends Base {
    }

    @Routing("a")
    public static class PlainSub extends Example.Plain {
    }

    @Test
    void inheritedMethodIsRoutedByTheBeansOwnClass() {
        AutowireCapableBeanFactory factory = context.getAutowireCapableBeanFactory();
        // createBean builds instances that are not registered as beans. who is declared in Base,
        // which has no annotation, so the answer shows that the id comes from the runtime class,
        // SubB or SubA.
        assertEquals("b", factory.createBean(SubB.class).who());
        assertEquals("a", factory.createBean(SubA.class).who());
        //类级别优先于方法所在类的包
        assertEquals("a", factory.createBean(PlainSub.class).pkg());
        // PackageSub has no class annotation, and its method comes from Base in an unannotated
        // package, yet the call answers c because of the package that PackageSub itself is in.
        assertEquals("c", factory.createBean(PackageSub.class).who());
    }

    @Configuration
    static class Missing {
        @Bean
        public static RoutingDataSource routingDataSource() {
            RoutingDataSource routingDataSource = new RoutingDataSource();
            // An empty target map and a default that names bean 'x', which no configuration
            // declares.
            routingDataSource.setTargetDataSources(new HashMap<Object, Object>());
            routingDataSource.setDefaultTargetDataSource("x");
            return routingDataSource;
        }
    }

    @Test
    void unknownDataSourceBeanNameFailsStartup() {
        try {
            // close runs only if startup succeeded, and reaching fail means the unknown name was
            // not detected.
            new AnnotationConfigApplicationContext(Missing.class).close();
            fail("context started");
        } catch (BeansException e) {
            // getMostSpecificCause walks the chain of wrapped exceptions down to the root cause,
            // which must be the lookup failure with this exact message.
            assertTrue(e.getMostSpecificCause() instanceof DataSourceLookupFailureException);
            assertEquals("can't find DataSource by bean name 'x'!", e.getMostSpecificCause().getMessage());
        }
    }
}
