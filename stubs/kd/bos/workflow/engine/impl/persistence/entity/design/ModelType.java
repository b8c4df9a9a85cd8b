// Stand-in for the host platform's ModelType: the process model kinds the message center tells apart.
package kd.bos.workflow.engine.impl.persistence.entity.design;

public enum ModelType {
    NoCodeFlow
}
