/**
 * 包级别的@Routing：本包中没有方法、类级别注解的调用都路由到数据源c
 */
@Routing("c")
package io.github.elvolix.routing.example;

import io.github.elvolix.routing.Routing;
