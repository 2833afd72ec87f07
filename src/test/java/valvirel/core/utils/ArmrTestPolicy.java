package valvirel.core.utils;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import renlera.api.core.ArmrRule;
import renlera.java.parser.ArmrSource;
import renlera.java.parser.ArmrSourceArmrAppReader;
import valvirel.core.armr.ArmrRuleReader;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventService;
import valvirel.core.events.cef.CefEventType;
import valvirel.core.events.limits.ArmrRuleLimiterFactory;

/**
 * Rules read from ARMR text as the agent reads a policy file, and the rule services their backends
 * report to.
 */
public final class ArmrTestPolicy {

    private ArmrTestPolicy() {
    }

    /**
     * The rules of the given kind among the given rule text, read as the rules of one app.
     */
    public static <T> List<T> rules(Class<T> kind, String rules) throws Exception {
        // The given rules go into one app under the version header. They must be indented and end
        // with a newline, because "endapp" follows directly. Empty text gives an app without
        // rules.
        final String policy = "app(\"t\"):\n  requires(version: 1.0)\n\n" + rules + "endapp\n";
        final ArmrSource source = new ArmrSource() {
            @Override
            public String getAbsoluteFilePath() {
                return "/test.armr";
            }

            @Override
            public BufferedReader openReader() {
                return new BufferedReader(new StringReader(policy));
            }
        };
        final List<T> result = new ArrayList<>();
        // Rules of other kinds are dropped, so a kind absent from the text gives an empty list
        // rather than an error.
        for (ArmrRule rule : ArmrRuleReader.readAllRules(new ArmrSourceArmrAppReader(Collections.singletonList(source)).readApps())) {
            if (kind.isInstance(rule)) {
                result.add(kind.cast(rule));
            }
        }
        return result;
    }

    /**
     * Rule services without limits that add the events of executed rules to the given list.
     */
    public static ArmrRuleServices reportingTo(List<ArmrRuleEvent> events) {
        return new ArmrRuleServices(ArmrRuleLimiterFactory.NO_LIMIT, new ArmrRuleEventService() {
            @Override
            public void processEvent(ArmrRuleEvent event, boolean isHighFrequencyEvent) {
                // Only rule-execution events are kept, so tests count executed rules and ignore
                // other events.
                if (event.getEventType() == CefEventType.EXECUTE_RULE) {
                    events.add(event);
                }
            }
        });
    }
}
