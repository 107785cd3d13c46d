// Stand-in for the host platform: a property of a query entity that comes from a joined entity.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class JoinProperty extends DynamicComplexProperty {
}
