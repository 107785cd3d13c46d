package kd.bos.ext.scmc.validation;

/**
 * Checks with the VMI service that the transfer bills generated from these bills may be deleted.
 */
public class DeleteTransferBillValidator extends TransferBillValidator {

    @Override
    protected String serviceMethod() {
        return "validateDeleteTransferBill";
    }
}
