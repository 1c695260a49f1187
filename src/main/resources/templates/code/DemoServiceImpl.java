package {{provider_package_name}};

import {{interface_package_name}}.DemoService;
{{#is_spring_boot}}
{{#is_dubbo_after_270}}
import org.apache.dubbo.config.annotation.Service;
{{/is_dubbo_after_270}}
{{^is_dubbo_after_270}}
import com.alibaba.dubbo.config.annotation.Service;
{{/is_dubbo_after_270}}

@Service
{{/is_spring_boot}}
{{^is_spring_boot}}
{{#is_annotation}}
{{#is_dubbo_after_270}}
import org.apache.dubbo.config.annotation.Service;
{{/is_dubbo_after_270}}
{{^is_dubbo_after_270}}
import com.alibaba.dubbo.config.annotation.Service;
{{/is_dubbo_after_270}}

@Service
{{/is_annotation}}
{{/is_spring_boot}}
public class DemoServiceImpl implements DemoService {

    @Override
    public String sayHello(String name) {
        return "Hello " + name;
    }
}
