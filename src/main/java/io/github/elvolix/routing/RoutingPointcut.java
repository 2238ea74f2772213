/*
 * Spring AOP pointcut that selects methods to route. It matches when @Routing is present on the
 * most specific method, the target class, the target class's package, the method's declaring class
 * or that class's package. It acts as its own class filter and method matcher, and it is static,
 * so matching depends only on method and class.
 */
package io.github.elvolix.routing;

import java.lang.reflect.Method;

import org.springframework.aop.ClassFilter;
import org.springframework.aop.MethodMatcher;
import org.springframework.aop.Pointcut;
import org.springframework.aop.support.AopUtils;

public class RoutingPointcut implements Pointcut,MethodMatcher,ClassFilter{
    public ClassFilter getClassFilter() {
        return this;
    }

    public MethodMatcher getMethodMatcher() {
        return this;
    }

    /**
     * Every class passes, so the decision rests entirely on the method matcher.
     */
    public boolean matches(Class<?> aClass) {
        return true;
    }

    public boolean matches(Method method, Class<?> targetClass) {
        return matches(method,targetClass,null);
    }

    public boolean isRuntime() {
        // A static matcher, so Spring decides once per method and never calls the three-argument
        // form with real arguments.
        return false;
    }

    public boolean matches(Method method, Class<?> targetClass, Object... args) {
        //JDK代理时传入的是接口的方法，换成目标类自己的方法
        method = AopUtils.getMostSpecificMethod(method, targetClass);
        //如果当前方法有@Routing注解
        if(method.isAnnotationPresent(Routing.class)){
            return true;
        }
        //如果目标类有@Routing注解
        else if(targetClass.isAnnotationPresent(Routing.class)){
            return true;
        }
        //如果目标类所在包有@Routing注解
        else if(targetClass.getPackage()!=null&&targetClass.getPackage().isAnnotationPresent(Routing.class)){
            return true;
        }
        else{
            // Reached for methods inherited from a class other than the target, such as an
            // annotated base class or one in an annotated package.
            Class<?> declaringClass = method.getDeclaringClass();
            //如果方法所在类有@Routing注解
            if(declaringClass.isAnnotationPresent(Routing.class)){
                return true;
            }
            else {
                //如果方法所在类的包上有@Routing注解
                Package aPackage = declaringClass.getPackage();
                if(aPackage!=null){
                    if(aPackage.isAnnotationPresent(Routing.class)){
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
