/*
 * Holds, per thread, the id of the data source the current call is routed to. The value is null
 * until it is set and again after clear, and each thread sees only its own value.
 */
package io.github.elvolix.routing;

/**
 * 保存当前线程所路由到的数据源id（即@Routing的value，DataSource的beanName）
 */
public class RoutingDataSourceUtil {

    private static final ThreadLocal<String> CURRENT_DATASOURCE = new ThreadLocal<String>();

    /**
     * 获取当前线程的数据源id，未设置时为null
     */
    public static String getCurrentDataSource() {
        return CURRENT_DATASOURCE.get();
    }

    /**
     * 设置当前线程的数据源id
     */
    public static void setDatasource(String datasource) {
        CURRENT_DATASOURCE.set(datasource);
    }

    /**
     * 清除当前线程的数据源id
     */
    public static void clear() {
        CURRENT_DATASOURCE.remove();
    }
}
