package {{consumer_package_name}};

import {{interface_package_name}}.DemoService;
{{#is_dubbo_after_270}}
import org.apache.dubbo.config.annotation.Reference;
{{/is_dubbo_after_270}}
{{^is_dubbo_after_270}}
import com.alibaba.dubbo.config.annotation.Reference;
{{/is_dubbo_after_270}}
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class DubboConsumerBootstrap {

    /**
     * Filled by Dubbo with a reference to the remote provider.
     */
    @Reference
    private DemoService demoService;

    public static void main(String[] args) {
{{#is_registry_multicast}}
        // multicast discovery works over IPv4
        System.setProperty("java.net.preferIPv4Stack", "true");
{{/is_registry_multicast}}
        SpringApplication.run(DubboConsumerBootstrap.class, args);
    }

    @Bean
    public ApplicationRunner callDemoService() {
        // Runs once after the context is up, by which time demoService has been injected.
        return args -> System.out.println(demoService.sayHello("world"));
    }
}
