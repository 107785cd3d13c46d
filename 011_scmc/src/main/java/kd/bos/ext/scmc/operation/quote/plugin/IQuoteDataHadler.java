/*
 * Contract for quote-operation handlers: the before hook gets args that can cancel with a message,
 * and the after hook gets the view and the selected rows.
 */
package kd.bos.ext.scmc.operation.quote.plugin;

import kd.bos.ext.scmc.operation.quote.events.AfterDoQuoteEventArgs;
import kd.bos.ext.scmc.operation.quote.events.BeforeDoQuoteEventArgs;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public interface IQuoteDataHadler {

	void beforeDoQuoteOperation(BeforeDoQuoteEventArgs ev);

	void afterDoQuoteOperation(AfterDoQuoteEventArgs ev);

}
