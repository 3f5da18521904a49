/*
 * Static helpers built on hutool's SpringUtil, whose context and getBean calls they reuse, so the
 * application context must already be registered there. They cover bean lookup, shutdown, MVC
 * handler mappings, the current servlet request and response, and event publishing. The two
 * classpath searches, by annotation and by direct supertype, each configure their own scanner and
 * share scan to turn the matches into loaded classes.
 */
package live.sidian.corelib.spring;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import live.sidian.corelib.basic.CollUtil;
import live.sidian.corelib.basic.StrUtil;
import live.sidian.corelib.basic.Triple;
import live.sidian.corelib.basic.TryUtil;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.ClassMetadata;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class SpringUtil extends cn.hutool.extra.spring.SpringUtil {

    public static Map<RequestMappingInfo, HandlerMethod> getRequestMappings(){
        // Returns every mapping registered with Spring MVC's RequestMappingHandlerMapping bean,
        // each keyed to the controller method that serves it.
        return getBean(RequestMappingHandlerMapping.class).getHandlerMethods();
    }

    public static void closeApplication(int exit){
        // SpringApplication.exit closes the context and returns the code from the generator, here
        // the given value; it does not stop the JVM itself.
        SpringApplication.exit(SpringUtil.getApplicationContext(), () -> exit);
    }

    public static void closeApplication(){
        closeApplication(0);
    }

    public static boolean containBean(Class<?> clazz){
        try{
            // Any exception from the lookup is reported as absent rather than thrown.
            String[] names = SpringUtil.getBeanNamesForType(clazz);
            return names.length != 0;
        }catch (Exception e){
            return false;
        }
    }

    public static boolean containBean(String name){
        try{
            getBean(name);
            return true;
        }catch (Exception e){
            return false;
        }
    }

    public static boolean containBean(String name, Class<?> clazz){
        Object bean;
        try{
            bean = getBean(name);
        }catch (Exception e){
            return false;
        }
        // The check uses the bean's runtime class, so for a proxied bean it is the proxy class
        // that must be assignable to clazz.
        return clazz.isAssignableFrom(bean.getClass());
    }

    /**
     * Collects an (annotation, bean, method) triple for each annotated method of every bean;
     * getBean runs for each definition name, creating beans not yet created.
     */
    public static <T extends Annotation> List<Triple<T, Object, Method>> getAnnotatedMethods(Class<T> annotationClazz) {
        List<Triple<T, Object, Method>> annotatedMethods = new ArrayList<>();

        ApplicationContext applicationContext = getApplicationContext();

        // 遍历应用上下文中的所有 Bean
        for (String beanName : applicationContext.getBeanDefinitionNames()) {
            Object bean = applicationContext.getBean(beanName);
            Class<?> beanClazz = bean.getClass();
            Class<?> realClazz = beanClazz;

            // Annotations are read from the target class because a proxy's generated class does
            // not carry the annotations of the methods it overrides.
            if (AopUtils.isAopProxy(bean)) {
                realClazz = AopUtils.getTargetClass(bean);
            }

            // Only methods declared directly on the class are seen; annotated methods inherited
            // from a superclass are not.
            for (Method realMethod : realClazz.getDeclaredMethods()) {
                if (realMethod.isAnnotationPresent(annotationClazz)) {
                    T annotation = realMethod.getAnnotation(annotationClazz);

                    // A proxy does not redeclare private or final methods; those are found in its superclass.
                    Method beanMethod = ReflectionUtils.findMethod(beanClazz, realMethod.getName(), realMethod.getParameterTypes());
                    // The method is resolved on the bean's own class so that invoking it on the
                    // bean goes through the proxy, if there is one.
                    annotatedMethods.add(Triple.of(annotation, bean, beanMethod));
                }
            }
        }
        return annotatedMethods;
    }

    public static Set<Class<?>> getAnnotatedClass(String packageName, Class<? extends Annotation> annotationClass){
        return getAnnotatedClass(CollUtil.newArrayList(packageName), CollUtil.newArrayList(annotationClass));
    }

    public static Set<Class<?>> getAnnotatedClass(List<String> packageNames, List<Class<? extends Annotation>> annotationClasses){
        // Empty package or annotation lists give an empty set without scanning.
        if(CollUtil.isEmpty(packageNames) || CollUtil.isEmpty(annotationClasses)){
            return new HashSet<>();
        }
        // false turns off the default @Component filters, so only the added filters select
        // classes; a class matches if any one of the annotations is present.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        // The scanner still drops interfaces and abstract classes without lookup methods, so those
        // are not returned.
        annotationClasses.forEach(annotationClass -> scanner.addIncludeFilter(new AnnotationTypeFilter(annotationClass)));
        return scan(packageNames, scanner);
    }

    private static Set<Class<?>> scan(List<String> packageNames, ClassPathScanningCandidateComponentProvider scanner) {
        // Scans each package in turn and merges the candidates; overlapping packages yield each
        // class once because the result is a set of classes.
        Set<BeanDefinition> beans = packageNames
                .stream()
                .map(scanner::findCandidateComponents)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        return CollUtil.mapToSet(beans, bean->{
            String className = bean.getBeanClassName();
            // Each class is loaded by name with Class.forName, which also initializes it; a
            // ClassNotFoundException goes through TryUtil.castToRuntime.
            return TryUtil.castToRuntime(()-> Class.forName(className));
        });
    }

    public static Set<Class<?>> getDirectChildClass(List<String> packageNames, List<Class<?>> classes){
        return getDirectChildClass(packageNames, new ArrayList<>(), classes);
    }

    public static Set<Class<?>> getDirectChildClass(List<String> packageNames, List<String> excludePackages, List<Class<?>> classes){
        if(CollUtil.isEmpty(packageNames) || CollUtil.isEmpty(classes)){
            return new HashSet<>();
        }
        Set<String> classNames = CollUtil.mapToSet(classes, Class::getName);
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter((metadataReader, metadataReaderFactory) -> {
            ClassMetadata classMetadata = metadataReader.getClassMetadata();
            // Exclusion is a substring test on the class name: pattern demo.test excludes
            // demo.test.A and also demo.testing.B.
            boolean exclude = CollUtil.contains(excludePackages, p->StrUtil.contains(classMetadata.getClassName(), p));
            if(exclude){
                return false;
            }
            // Only direct children match: the declared superclass or one of the directly
            // implemented interfaces must be in the list, so a subclass of a subclass is not
            // returned.
            if(classNames.contains(classMetadata.getSuperClassName())){
                return true;
            }
            if(CollUtil.isNotEmpty(CollUtil.intersection(classNames, Arrays.asList(classMetadata.getInterfaceNames())))){
                return true;
            }
            return false;
        });
        return scan(packageNames, scanner);
    }

    /**
     * 获得request，非web项目请不要调用
     */
    public static HttpServletRequest getRequest(){
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        // Outside a request-bound thread there are no request attributes and null is returned
        // instead of throwing.
        return Optional.ofNullable(attributes).map(ServletRequestAttributes::getRequest).orElse(null);
    }

    /**
     * 获得response，非web项目请不要调用
     */
    public static HttpServletResponse getResponse(){
        ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        return Optional.ofNullable(attributes).map(ServletRequestAttributes::getResponse).orElse(null);
    }

    public static void publishEvent(ApplicationEvent event){
        getApplicationContext().publishEvent(event);
    }

}
