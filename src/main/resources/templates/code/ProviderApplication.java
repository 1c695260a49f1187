package {{provider_package_name}};

import java.util.concurrent.CountDownLatch;

{{#is_annotation}}
{{#is_dubbo_after_270}}
import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
{{/is_dubbo_after_270}}
{{^is_dubbo_after_270}}
import com.alibaba.dubbo.config.spring.context.annotation.EnableDubbo;
{{/is_dubbo_after_270}}
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
{{/is_annotation}}
{{#is_xml}}
import org.springframework.context.support.ClassPathXmlApplicationContext;
{{/is_xml}}

public class Application {

    public static void main(String[] args) throws Exception {
{{#is_registry_multicast}}
        // multicast discovery works over IPv4
        System.setProperty("java.net.preferIPv4Stack", "true");
{{/is_registry_multicast}}
{{#is_annotation}}
        // Exactly one of is_annotation and is_xml must be set, so that context is declared once.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ProviderConfiguration.class);
{{/is_annotation}}
{{#is_xml}}
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("spring/dubbo-provider.xml");
{{/is_xml}}
        context.start();
        System.out.println("dubbo service started");
        // Blocks on a latch that is never counted down, keeping the provider serving until the JVM
        // stops.
        new CountDownLatch(1).await();
    }
{{#is_annotation}}

    /**
     * There is no component scan; services are found through EnableDubbo's scan of the provider
     * package.
     */
    @Configuration
    @EnableDubbo(scanBasePackages = "{{provider_package_name}}")
    @PropertySource("classpath:/dubbo.properties")
    static class ProviderConfiguration {
    }
{{/is_annotation}}
}
