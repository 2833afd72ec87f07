/*
 * Supplies servlet-aware TaintData by delegating each create call to
 * ServletServiceEvent.extractTaintData, which reads the current event.
 */
package valvirel.core.servlet;

import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDataFactory;
import valvirel.core.tainting.TaintSource;

/**
 * Servlet Specific TaintDataFactory.
 *
 */
public final class ServletTaintDataFactory extends TaintDataFactory {

  @Override
  public TaintData create(final TaintSource taintSource) {
    return ServletServiceEvent.extractTaintData(taintSource);
  }
}
