/*
 * A routing DataSource whose lookup key is the thread-bound name from RoutingDataSourceUtil. It
 * turns names into DataSource beans from the application context. As a registry post-processor it
 * also registers an auto-proxy creator plus the advice, pointcut and advisor beans, so declaring
 * this one bean enables @Routing interception across the context. The application context must be
 * injected before afterPropertiesSet, where this object installs itself as the lookup.
 */
package io.github.elvolix.routing;

import javax.sql.DataSource;

import org.springframework.aop.config.AopConfigUtils;
import org.springframework.aop.support.DefaultBeanFactoryPointcutAdvisor;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.jdbc.datasource.lookup.DataSourceLookup;
import org.springframework.jdbc.datasource.lookup.DataSourceLookupFailureException;

public class RoutingDataSource extends AbstractRoutingDataSource implements DataSourceLookup ,BeanDefinitionRegistryPostProcessor,ApplicationContextAware{

    private static final String ROUTING_ADVICE_BEAN_NAME = "ROUTING_ADVICE";//beanId名称
    public static final String ROUTING_POINTCUT_BEAN_NAME = "ROUTING_POINTCUT";//beanId名称
    private static final String ROUTING_ADVISOR_BEAN_NAME = "ROUTING_ADVISOR";//beanId名称

    private ApplicationContext applicationContext;

    /**
     * 获取当前的dataSourceBeanName
     * @return 获取方式，使用RoutingDataSourceUtil
     */
    @Override
    protected Object determineCurrentLookupKey() {
        // A null key makes AbstractRoutingDataSource use its configured default target data
        // source.
        return RoutingDataSourceUtil.getCurrentDataSource();
    }

    /**
     * 根据beanName映射为对应的数据源
     * @param datasourceName 数据源名称
     */
    public DataSource getDataSource(String datasourceName) throws DataSourceLookupFailureException {
        try {
            return applicationContext.getBean(datasourceName,DataSource.class);
        }catch (Exception e){
            // Any failure, such as no bean with that name or a bean of another type, is reported
            // as a lookup failure naming only the bean.
            throw new DataSourceLookupFailureException("can't find DataSource by bean name '"+datasourceName+"'!");
        }
    }

    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry beanDefinitionRegistry) throws BeansException {
        // Without an auto-proxy creator the advisor registered below would never be applied to
        // other beans.
        AopConfigUtils.registerAutoProxyCreatorIfNecessary(beanDefinitionRegistry);

        BeanDefinitionBuilder advice=BeanDefinitionBuilder.rootBeanDefinition(RoutingAdvice.class);
        advice.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
        beanDefinitionRegistry.registerBeanDefinition(ROUTING_ADVICE_BEAN_NAME,advice.getBeanDefinition());

        BeanDefinitionBuilder pointcut=BeanDefinitionBuilder.rootBeanDefinition(RoutingPointcut.class);
        beanDefinitionRegistry.registerBeanDefinition(ROUTING_POINTCUT_BEAN_NAME,pointcut.getBeanDefinition());

        BeanDefinitionBuilder advisor=BeanDefinitionBuilder.rootBeanDefinition(DefaultBeanFactoryPointcutAdvisor.class);
        advisor.setRole(BeanDefinition.ROLE_INFRASTRUCTURE);
        // The advisor refers to the advice and pointcut by bean name, so those two definitions
        // must use the names registered above.
        advisor.addPropertyReference("advice",ROUTING_ADVICE_BEAN_NAME);
        advisor.addPropertyReference("pointcut",ROUTING_POINTCUT_BEAN_NAME);
        // Highest precedence makes routing the outermost advice, so the name is bound before
        // lower-order advice, such as a transaction interceptor, obtains a connection.
        advisor.addPropertyValue("order",Ordered.HIGHEST_PRECEDENCE);
        beanDefinitionRegistry.registerBeanDefinition(ROUTING_ADVISOR_BEAN_NAME,advisor.getBeanDefinition());
    }

    /**
     * Nothing to do at this stage; all registration happens in postProcessBeanDefinitionRegistry.
     */
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
    }

    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Kept for getDataSource, which resolves data source names lazily against this context.
        this.applicationContext = applicationContext;
    }

    @Override
    public void afterPropertiesSet() {
        // Must come before super.afterPropertiesSet(), which resolves String entries of the target
        // data source map through this lookup as bean names.
        super.setDataSourceLookup(this);
        super.afterPropertiesSet();
    }
}
