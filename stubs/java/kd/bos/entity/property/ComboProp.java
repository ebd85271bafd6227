// Stand-in for the host platform's drop-down property of an entity type: a plug-in sets it up and registers it
// (MainEntityType.registerSimpleProperty); the form's model then holds it as a text field (the item's value).
package kd.bos.entity.property;

import kd.bos.standin.PropMeta;

public class ComboProp extends PropMeta {
}
