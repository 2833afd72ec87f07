/*
 * Turns a rule into a LogHandler whose logEvent builds and processes one rule execution event per
 * checked value. The shouldLog test is made once, when forRule is called. Rules that fail it get
 * the shared NOOP handler, which drops every call.
 */
package valvirel.core.http.validation.logging;

import renlera.api.core.ArmrActionableRule;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventCreator;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;

public abstract class LogHandler {
	static final LogHandler NOOP = new LogHandler() {
		
		@Override
		public void logEvent(String predicateDescription, String valueChecked) {
			
		}
	};
	
	protected LogHandler() {
		
	}
	
	public abstract void logEvent(String predicateDescription, String valueChecked);
	
	public static LogHandler forRule(ArmrActionableRule rule, ArmrRuleEventExtensionContainer extensions, ArmrRuleLimiter ruleLimiter,
			ArmrRuleEventService ruleEventService) {
		if(!ArmrRuleReader.shouldLog(rule)) {
			return NOOP;
		}
		return new LogHandler() {
			
			@Override
			public void logEvent(String predicateDescription, String valueChecked) {
				ArmrRuleEvent event = ArmrRuleEventCreator.createRuleExecutionEvent(rule, "HTTP input validation");
				event.addSystemExtension("validationRule", predicateDescription);
				event.addSystemExtension("value", valueChecked);
				// Caller extensions are applied after the validationRule and value entries, so the
				// event already holds both.
				extensions.addExtensions(event);
				// The limiter is asked again for each event, not once when the handler is created.
				ruleEventService.processEvent(event, ruleLimiter.isAboveLimit(rule));
			}
		};
		
	}
	
}
