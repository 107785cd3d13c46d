package kd.bos.ext.bd.entity.property;

import kd.bos.entity.property.BasedataProp;

/**
 * Runtime property of the field type that creates it; it adds nothing to BasedataProp, and
 * callers recognise the field by this class.
 */
public class CustomerProp extends BasedataProp {
}
