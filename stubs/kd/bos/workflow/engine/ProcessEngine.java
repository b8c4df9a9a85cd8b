// Stand-in for the host platform's ProcessEngine: holds the engine's task service.
package kd.bos.workflow.engine;

public class ProcessEngine {

    private final TaskService taskService;

    public ProcessEngine(TaskService taskService) {
        this.taskService = taskService;
    }

    public TaskService getTaskService() {
        return taskService;
    }
}
