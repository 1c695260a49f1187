package {{provider_package_name}};

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DubboProviderBootstrap {

    public static void main(String[] args) {
{{#is_registry_multicast}}
        // multicast discovery works over IPv4
        System.setProperty("java.net.preferIPv4Stack", "true");
{{/is_registry_multicast}}
        // The property is set before run, so the IPv4 preference is in place before any socket
        // opens.
        SpringApplication.run(DubboProviderBootstrap.class, args);
    }
}
