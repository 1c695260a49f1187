package {{interface_package_name}};

/**
 * Shared by the provider and consumer templates, both importing it from interface_package_name.
 */
public interface DemoService {

    String sayHello(String name);
}
