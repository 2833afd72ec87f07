/*
 * Turns an array of taint records into a container that later writes taint extensions onto a rule
 * event. buildEventExtensions gathers, for each extension name, the distinct values from every
 * record whose source is in the requested set, and records each source name under "taintSource".
 * The returned container holds on to that map; each call to addExtensions CEF-encodes the values
 * and joins them with commas, one extension per name.
 */
package valvirel.core.armr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import valvirel.core.events.armr.ArmrRuleEvent;
import valvirel.core.events.armr.ArmrRuleEventExtensionContainer;
import valvirel.core.events.cef.CefLogUtils;
import valvirel.core.tainting.TaintData;
import valvirel.core.tainting.TaintDescription;
import valvirel.core.tainting.TaintSource;
import valvirel.core.utils.StringUtils;

/**
 * Class with static methods for creating extensions with tainted info
 */
public final class ArmrTaintedRuleEventExtensions {

    /**
     * The private constructor stops instances from being made; every member is static.
     */
    private ArmrTaintedRuleEventExtensions() {
    }

    public static ArmrRuleEventExtensionContainer buildEventExtensions(TaintData[] taintData,
                                                                       Set<TaintSource> taintSources) {
        // A null or empty array returns the shared EMPTY container, and no map is built.
        if (taintData == null || taintData.length == 0) {
            return ArmrRuleEventExtensionContainer.EMPTY;
        }
        // A LinkedHashSet drops repeated values but keeps them in first-seen order, so two records
        // from the same source still give that source name only once.
        final HashMap<String, LinkedHashSet<String>> cefExtensions = new HashMap<String, LinkedHashSet<String>>();

        for (TaintData nextData : taintData) {
            // Null records are skipped. taintSources must be non-null whenever the array has
            // entries.
            if (nextData != null && taintSources.contains(nextData.source)) {
                addExtensionToMap(cefExtensions, "taintSource", nextData.source.name());
                TaintDescription taintDescription = nextData.taintDescription;
                // Every extension of the description is copied. Null values are dropped inside
                // addExtensionToMap.
                for (String extensionName : taintDescription.getExtensions().keySet()) {
                    addExtensionToMap(cefExtensions, extensionName,
                            taintDescription.getExtensions().get(extensionName));
                }
            }
        }

        return new ArmrRuleEventExtensionContainer() {
            @Override
            public void addExtensions(ArmrRuleEvent event) {
                for (Map.Entry<String, LinkedHashSet<String>> entry : cefExtensions.entrySet()) {
                    // The values are copied into a list so each one can be replaced by its encoded
                    // form without changing the captured set.
                    ArrayList<String> extensionValues = new ArrayList<String>(entry.getValue());
                    for (int i = 0; i < extensionValues.size(); i++) {
                        extensionValues.set(i, CefLogUtils.encodeSpecialCharacters(extensionValues.get(i)));
                    }
                    // For example, the values "q" and "id" become "q,id". Names are visited in
                    // HashMap order, which is unspecified.
                    String extensionValue = StringUtils.join(extensionValues, ",");
                    event.addTaintExtension(entry.getKey(), extensionValue);
                }
            }
        };
    }

    private static void addExtensionToMap(HashMap<String, LinkedHashSet<String>> extensions,
                                          String extension,
                                          String value) {
        // A null value is ignored before any key is created, so a name whose values are all null
        // never reaches the event.
        if (value == null) {
            return;
        }
        LinkedHashSet<String> values = extensions.get(extension);
        if (values == null) {
            values = new LinkedHashSet<String>(1);
            extensions.put(extension, values);
        }

        values.add(value);
    }

}
