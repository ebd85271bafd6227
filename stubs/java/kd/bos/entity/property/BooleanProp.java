// Stand-in for the host platform's boolean property of an entity type: a plug-in sets it up and registers it
// (MainEntityType.registerSimpleProperty); the form's model then holds it as a boolean field.
package kd.bos.entity.property;

import kd.bos.standin.PropMeta;

public class BooleanProp extends PropMeta {
}
