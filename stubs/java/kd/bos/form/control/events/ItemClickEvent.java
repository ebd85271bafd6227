// Stand-in for the host platform's toolbar item click event.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Item and operation keys are held as given; the three-argument constructor starts an empty,
 * mutable parameter map.
 */
public class ItemClickEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String itemKey;
    private final String operationKey;

    private final java.util.Map<String, Object> paramsMap;

    public ItemClickEvent(Object source, String itemKey, String operationKey) {
        this(source, itemKey, operationKey, new java.util.HashMap<>());
    }

    public ItemClickEvent(Object source, String itemKey, String operationKey, java.util.Map<String, Object> paramsMap) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
        this.paramsMap = paramsMap;
    }

    /** The parameters the client sent with the click. */
    public java.util.Map<String, Object> getParamsMap() {
        return paramsMap;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
