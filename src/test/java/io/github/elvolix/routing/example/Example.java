/*
 * Declares four H2 in-memory databases, a RoutingDataSource over them, one shared JdbcTemplate,
 * and two beans whose calls choose a database by method, class or package annotation. Every query
 * reads the single name row, so each printed or returned value shows which database answered. main
 * runs the same calls outside the tests.
 */
package io.github.elvolix.routing.example;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import io.github.elvolix.routing.Routing;
import io.github.elvolix.routing.RoutingDataSource;

/**
 * 示例：四个H2内存库main、a、b、c，每个库的表n中有一行写着自己的名字，
 * 打印每次调用是由哪一个库应答的
 */
@Configuration
public class Example {

    static final String WHO = "select v from n";

    static DataSource h2(String name) {
        // DB_CLOSE_DELAY=-1 keeps each in-memory database alive between connections. The INIT
        // clause runs on every new connection, but it creates and fills table n only when the
        // table does not exist yet.
        return new DriverManagerDataSource("jdbc:h2:mem:" + name
                + ";DB_CLOSE_DELAY=-1;INIT=CREATE TABLE IF NOT EXISTS n(v) AS SELECT '" + name + "'");
    }

    //RoutingDataSource是BeanDefinitionRegistryPostProcessor，它及它所查找的数据源用static方法声明
    @Bean
    public static DataSource main() {
        return h2("main");
    }

    @Bean
    public static DataSource a() {
        return h2("a");
    }

    @Bean
    public static DataSource b() {
        return h2("b");
    }

    @Bean
    public static DataSource c() {
        return h2("c");
    }

    @Bean
    public static RoutingDataSource routingDataSource() {
        Map<Object, Object> targets = new HashMap<Object, Object>();
        // Keys are the ids used in @Routing and values are the bean names of the DataSources
        // declared above. A name with no matching bean fails startup, as the Missing test shows.
        targets.put("a", "a");
        targets.put("b", "b");
        targets.put("c", "c");
        RoutingDataSource routingDataSource = new RoutingDataSource();
        routingDataSource.setTargetDataSources(targets);
        // Calls made while no id is set on the thread use bean main.
        routingDataSource.setDefaultTargetDataSource("main");
        return routingDataSource;
    }

    @Bean
    public JdbcTemplate jdbcTemplate(RoutingDataSource routingDataSource) {
        // Every bean shares this one template, so only the thread's current id decides which
        // database a query reaches.
        return new JdbcTemplate(routingDataSource);
    }

    @Bean
    public Service service() {
        return new Service();
    }

    @Bean
    public Plain plain() {
        return new Plain();
    }

    @Routing("b")
    public static class Service {
        @Autowired
        JdbcTemplate jdbcTemplate;
        @Autowired
        Plain plain;

        @Routing("a")
        public String method() {
            return jdbcTemplate.queryForObject(WHO, String.class);
        }

        public String type() {
            return jdbcTemplate.queryForObject(WHO, String.class);
        }

        //内层调用沿用外层已设置的数据源a
        @Routing("a")
        public String nested() {
            // On its own, plain.pkg() would route to c through the package annotation. Inside this
            // call it keeps the outer a, so the result is "a a".
            return plain.pkg() + " " + jdbcTemplate.queryForObject(WHO, String.class);
        }
    }

    public static class Plain {
        @Autowired
        JdbcTemplate jdbcTemplate;

        public String pkg() {
            return jdbcTemplate.queryForObject(WHO, String.class);
        }
    }

    public static void main(String[] args) {
        // Running the context standalone prints the same routing cases that RoutingTest asserts.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class);
        try {
            Service service = context.getBean(Service.class);
            System.out.println("method  @Routing(\"a\") -> " + service.method());
            System.out.println("class   @Routing(\"b\") -> " + service.type());
            System.out.println("package @Routing(\"c\") -> " + context.getBean(Plain.class).pkg());
            System.out.println("nested  a, inner c    -> " + service.nested());
            System.out.println("no @Routing           -> " + context.getBean(JdbcTemplate.class).queryForObject(WHO, String.class));
        } finally {
            // Closing in finally releases the context even if one of the queries throws.
            context.close();
        }
    }
}
