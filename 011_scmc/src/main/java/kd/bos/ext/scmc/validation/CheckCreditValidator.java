package kd.bos.ext.scmc.validation;

/**
 * The credit check used when the credit service names an extension check handler; the service runs that
 * handler in the same check.
 */
public class CheckCreditValidator extends kd.bos.ext.scmc.creditcontrol.operation.validation.CheckCreditValidator {
}
