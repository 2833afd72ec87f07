/*
 * Hands out one LogHandler per checked field name for a single rule and validation type. If
 * ArmrRuleReader.shouldLog rejects the rule, the shared NOOP factory is returned and every handler
 * it gives is LogHandler.NOOP. Otherwise each call wraps the field name in an event extension and
 * defers to LogHandler.forRule.
 */
package valvirel.core.http.validation.logging;

import renlera.api.core.ArmrActionableRule;
import renlera.api.http.ArmrHttpValidationType;

import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.limits.ArmrRuleLimiter;

public abstract class FieldLogHandlerFactory {
	
	private static final FieldLogHandlerFactory NOOP = new FieldLogHandlerFactory() {
		
		@Override
		public LogHandler createHanlerForFieldName(String fieldName) {
			return LogHandler.NOOP;
		}
	};
	
	public abstract LogHandler createHanlerForFieldName(String fieldName);
	
	public static FieldLogHandlerFactory forRule(ArmrActionableRule rule, ArmrHttpValidationType validationtype, ArmrRuleLimiter ruleLimiter,
			ArmrRuleEventService ruleEventService) {
		if(!ArmrRuleReader.shouldLog(rule)) {
			return NOOP;
		}
		
		return new FieldLogHandlerFactory() {
			
			@Override
			public LogHandler createHanlerForFieldName(String fieldName) {
				ArmrRuleEventExtensionContainer extension = new ArmrRuleEventExtensionContainer() {
					
					@Override
					public void addExtensions(ArmrRuleEvent event) {
						// The key is validationtype.toString() and the value the field name, so
						// events from one rule can still be told apart by field.
						event.addSystemExtension(validationtype.toString(), fieldName);
					}
				};
				return LogHandler.forRule(rule, extension, ruleLimiter, ruleEventService);
			}
		};
		
	}
}
