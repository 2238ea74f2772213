/*
 * Intercepts routed calls and binds a data source name to the current thread through
 * RoutingDataSourceUtil for the length of the call. The name is resolved once per method and
 * target class from @Routing, checking the method first, then its classes, then their packages.
 * The result is cached. An outer routed call's name stays in force for any nested routed calls,
 * and only the call that set the name clears it.
 */
package io.github.elvolix.routing;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.MethodClassKey;

public class RoutingAdvice implements MethodInterceptor {

	private final static Map<MethodClassKey,String> METHOD_DATASOURCE_KEY_CACHE=new ConcurrentHashMap<MethodClassKey, String>();

	public Object invoke(MethodInvocation methodInvocation) throws Throwable {
		//已经设置过数据源了，直接执行
		if(RoutingDataSourceUtil.getCurrentDataSource()!=null){
			// A name is already bound by an enclosing routed call, so the outer choice wins and
			// this call must not clear it.
			return methodInvocation.proceed();
		}
		String targetDataSource = determineTargetDataSourceWithCache(methodInvocation);
		try {
			RoutingDataSourceUtil.setDatasource(targetDataSource);
			return methodInvocation.proceed();
		}finally {
			// Runs even when the call throws, so the name never stays bound for later work on the
			// same thread.
			RoutingDataSourceUtil.clear();
		}
	}

    /**
     * 将匹配过的方法标记缓存起来，防止重复匹配
     */
    private String determineTargetDataSourceWithCache(MethodInvocation invocation){
        //JDK代理时invocation.getMethod()是接口的方法，注解要从目标类自己的方法上读取
        Class<?> targetClass = invocation.getThis().getClass();
        // For example, with a JDK proxy over interface UserService, getMethod() gives
        // UserService.find and this returns UserServiceImpl.find, where the annotation is
        // declared.
        Method method = AopUtils.getMostSpecificMethod(invocation.getMethod(), targetClass);
        //继承来的方法要按目标类取注解，所以缓存按方法和目标类区分
        MethodClassKey key = new MethodClassKey(method, targetClass);
        if(METHOD_DATASOURCE_KEY_CACHE.containsKey(key)){
            return METHOD_DATASOURCE_KEY_CACHE.get(key);
        }
        else{
            String targetDataSource=null;
            //首先从方法级别进行获取
            if(method.getAnnotation(Routing.class)!=null){
                targetDataSource=method.getAnnotation(Routing.class).value();
            }
            //方法级别获取不到，那么从class级别位置进行获取（先方法所在类，再目标类）
            if(targetDataSource==null){
                // The declaring class is checked before the target class: an inherited method from
                // Base annotated "a", called on Sub annotated "b", resolves to "a".
                if(method.getDeclaringClass().getAnnotation(Routing.class)!=null){
                    targetDataSource=method.getDeclaringClass().getAnnotation(Routing.class).value();
                }
                else if(targetClass.getAnnotation(Routing.class)!=null){
                    targetDataSource=targetClass.getAnnotation(Routing.class).value();
                }
            }
            //class级别获取不到，那么从package级别获取（先方法所在类的包，再目标类的包）
            if(targetDataSource==null){
                if(method.getDeclaringClass().getPackage().isAnnotationPresent(Routing.class)){
                    targetDataSource=method.getDeclaringClass().getPackage().getAnnotation(Routing.class).value();
                }
                else if(targetClass.getPackage().isAnnotationPresent(Routing.class)){
                    targetDataSource=targetClass.getPackage().getAnnotation(Routing.class).value();
                }
            }
            //ConcurrentHashMap不允许null值
            if(targetDataSource!=null){
                METHOD_DATASOURCE_KEY_CACHE.put(key,targetDataSource);
            }
            // Null when nothing is annotated; invoke then binds null, and the routing data source
            // falls back to its default.
            return targetDataSource;
        }
    }
}
