// Stand-in for the host platform's ServiceFactory: finds a service by name (one instance each).
package kd.bos.workflow.service.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.workflow.message.service.impl.MessageCenterServiceImpl;

public class ServiceFactory {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object getService(String name) {
        return SERVICES.computeIfAbsent(name, ServiceFactory::create);
    }

    private static Object create(String name) {
        switch (name) {
            case "WorkflowService":
                return new WorkflowServiceImpl();
            case "MessageCenterService":
                return new MessageCenterServiceImpl();
            default:
                throw new IllegalArgumentException("no service named " + name);
        }
    }
}
