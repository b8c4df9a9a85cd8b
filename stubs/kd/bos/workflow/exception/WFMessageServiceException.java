// Stand-in for the host platform's WFMessageServiceException: an error of the message service.
package kd.bos.workflow.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class WFMessageServiceException extends KDException {

    public WFMessageServiceException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
