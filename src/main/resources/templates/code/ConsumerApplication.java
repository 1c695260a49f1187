package {{consumer_package_name}};

import {{interface_package_name}}.DemoService;
{{#is_annotation}}
{{#is_dubbo_after_270}}
import org.apache.dubbo.config.spring.context.annotation.EnableDubbo;
{{/is_dubbo_after_270}}
{{^is_dubbo_after_270}}
import com.alibaba.dubbo.config.spring.context.annotation.EnableDubbo;
{{/is_dubbo_after_270}}
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
{{/is_annotation}}
{{#is_xml}}
import org.springframework.context.support.ClassPathXmlApplicationContext;
{{/is_xml}}

public class Application {

    public static void main(String[] args) {
{{#is_registry_multicast}}
        // multicast discovery works over IPv4
        System.setProperty("java.net.preferIPv4Stack", "true");
{{/is_registry_multicast}}
{{#is_annotation}}
        // Exactly one of is_annotation and is_xml must be set, or context is declared twice or not
        // at all.
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ConsumerConfiguration.class);
        context.start();
        // Looked up by the bean name DemoServiceComponent declares, which wraps the remote
        // reference.
        DemoService demoService = context.getBean("demoServiceComponent", DemoService.class);
{{/is_annotation}}
{{#is_xml}}
        // The XML file must define a bean named demoService.
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("spring/dubbo-consumer.xml");
        context.start();
        DemoService demoService = context.getBean("demoService", DemoService.class);
{{/is_xml}}
        System.out.println(demoService.sayHello("world"));
    }
{{#is_annotation}}

    @Configuration
    @EnableDubbo(scanBasePackages = "{{consumer_package_name}}")
    @PropertySource("classpath:/dubbo.properties")
    @ComponentScan("{{consumer_package_name}}")
    static class ConsumerConfiguration {
    }
{{/is_annotation}}
}
