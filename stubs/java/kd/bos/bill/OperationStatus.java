// Stand-in for the host platform's status of a bill form.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW;

    /** The status of its number: 0 add new, 1 edit, 2 view. */
    public static OperationStatus forValue(int value) {
        return values()[value];
    }
}
