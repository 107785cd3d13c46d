package kd.bos.ext.scmc.sn.helper;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * Serial numbers of inventory bills: handed to the serial-number service of the inventory app.
 */
public class SerialNumberHelper {

    /**
     * The serial-number fields of the bill type; none when the service names none.
     */
    @SuppressWarnings("unchecked")
    public static Set<String> getSerialCols(String billType) {
        Set<String> cols = (Set<String>) DispatchServiceHelper.invokeBizService("scmc", "im", "SerialNumberService",
                "getSerialCols", billType);
        return cols == null ? Collections.emptySet() : cols;
    }

    /**
     * Saves the serial numbers of saved bills (updated ones when they came from the database).
     */
    public static void saveSNHandle(DynamicObject[] bills, boolean isFromDataBase) {
        DispatchServiceHelper.invokeBizService("scmc", "im", "SerialNumberService", "saveSNHandle", bills, isFromDataBase);
    }

    /**
     * Tells the serial-number service of another operation on the bills.
     */
    public static void operateCallSNService(DynamicObject[] bills, String operationKey) {
        DispatchServiceHelper.invokeBizService("scmc", "im", "SerialNumberService", "operateSNHandle", bills, operationKey);
    }
}
