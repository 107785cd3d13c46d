package kd.bos.ext.scmc.operation.quote.plugin.impl;

import kd.bos.ext.scmc.operation.quote.events.AfterDoQuoteEventArgs;
import kd.bos.ext.scmc.operation.quote.events.BeforeDoQuoteEventArgs;
import kd.bos.ext.scmc.operation.quote.plugin.IQuoteDataHadler;

/**
 * The quote plug-in used when a configured entry names no class: it leaves the quote as it is.
 */
public class QuoteDataHadler implements IQuoteDataHadler {

    @Override
    public void beforeDoQuoteOperation(BeforeDoQuoteEventArgs ev) {
    }

    @Override
    public void afterDoQuoteOperation(AfterDoQuoteEventArgs ev) {
    }
}
