// Stand-in for the host platform's OperationStatus: the status a plain form opens in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
