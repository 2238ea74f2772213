package io.github.elvolix.routing.example;

import io.github.elvolix.routing.RoutingTest;

/**
 * 自身无注解、所在包有@Routing("c")，方法继承自无注解包里的类
 */
public class PackageSub extends RoutingTest.Base {
}
