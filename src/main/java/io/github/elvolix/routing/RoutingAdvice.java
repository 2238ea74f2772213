package io.github.elvolix.routing;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.AopUtils;

public class RoutingAdvice implements MethodInterceptor {

	private final static Map<Method,String> METHOD_DATASOURCE_KEY_CACHE=new ConcurrentHashMap<Method, String>();

	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		//已经设置过数据源了，直接执行
		if(RoutingDataSourceUtil.getCurrentDataSource()!=null){
			return methodInvocation.proceed();
		}
		String targetDataSource = determineTargetDataSourceWithCache(methodInvocation);
		try {
			RoutingDataSourceUtil.setDatasource(targetDataSource);
			return methodInvocation.proceed();
		}finally {
			RoutingDataSourceUtil.clear();
		}
	}

    /**
     * 将匹配过的方法标记缓存起来，防止重复匹配
     */
    private String determineTargetDataSourceWithCache(MethodInvocation invocation){
        //JDK代理时invocation.getMethod()是接口的方法，注解要从目标类自己的方法上读取
        Method method = AopUtils.getMostSpecificMethod(invocation.getMethod(), invocation.getThis().getClass());
        if(METHOD_DATASOURCE_KEY_CACHE.containsKey(method)){
            return METHOD_DATASOURCE_KEY_CACHE.get(method);
        }
        else{
            String targetDataSource=null;
            //首先从方法级别进行获取
            if(method.getAnnotation(Routing.class)!=null){
                Routing routingAnno = method.getAnnotation(Routing.class);
                targetDataSource=routingAnno.value();
            }
            //方法级别获取不到，那么从class级别位置进行获取
            if(targetDataSource==null){
                if(method.getDeclaringClass().getAnnotation(Routing.class)!=null){
                    targetDataSource=method.getDeclaringClass().getAnnotation(Routing.class).value();
                }
            }
            //class级别获取不到，那么从package级别获取
            if(targetDataSource==null){
                if(method.getDeclaringClass().getPackage().isAnnotationPresent(Routing.class)){
                    targetDataSource=method.getDeclaringClass().getPackage().getAnnotation(Routing.class).value();
                }
            }
            //ConcurrentHashMap不允许null值
            if(targetDataSource!=null){
                METHOD_DATASOURCE_KEY_CACHE.put(method,targetDataSource);
            }
            return targetDataSource;
        }
    }
}
