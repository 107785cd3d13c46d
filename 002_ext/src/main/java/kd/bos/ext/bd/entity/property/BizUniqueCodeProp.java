package kd.bos.ext.bd.entity.property;

import kd.bos.entity.property.TextProp;

/**
 * Runtime property of the BizUniqueCode field: a text property that BizUniqueCodeFacade finds by
 * its class to guard the value against duplicates.
 */
public class BizUniqueCodeProp extends TextProp {
}
