/*
 * Looks up Spring Cloud service instances by service id through the LoadBalancerClient and
 * DiscoveryClient beans fetched from SpringUtil.
 */
package live.sidian.corelib.spring;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;

public class CloudUtil {

    public static boolean existService(String service){
        LoadBalancerClient loadBalancerClient = SpringUtil.getBean(LoadBalancerClient.class);
        // choose returns null when no instance of the service is available, so any chosen instance
        // means the service exists.
        ServiceInstance serviceInstance = loadBalancerClient.choose(service);
        return serviceInstance != null;
    }

    public static List<ServiceInstance> getAllInstance(String service){
        DiscoveryClient discoveryClient = SpringUtil.getBean(DiscoveryClient.class);
        return discoveryClient.getInstances(service);
    }

}
