/*
 * Runtime annotation naming the data source for an annotated method, type or package; class-level
 * use is inherited by subclasses.
 */
package io.github.elvolix.routing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 指定该Routing所在的方法、类、或者包应当路由到哪一个数据源
 * 优先级：方法级别>类级别>包级别
 */
@Target({ElementType.METHOD,ElementType.TYPE,ElementType.PACKAGE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Routing {
   // Resolved as a DataSource bean name by RoutingDataSource.
   String value();//对应数据源的id
}
