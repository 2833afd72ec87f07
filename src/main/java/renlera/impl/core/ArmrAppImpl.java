package renlera.impl.core;

import renlera.api.ArmrString;
import renlera.api.core.ArmrApp;
import renlera.api.core.ArmrRule;
import renlera.api.core.ArmrRuleIterator;
import renlera.api.core.ArmrVersion;
import renlera.api.ArmrBoolean;
import renlera.java.ArmrPrimitives;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An app and its rules. Apps are equal when their name, version and required version are; the
 * rules refer back to their app, so they take no part in it. The app also keeps the values that
 * patch code of its rules saves.
 */
public final class ArmrAppImpl extends AbstractArmrObject implements ArmrApp {
    private final ArmrString appName;
    private final ArmrString appVersion;
    private final ArmrVersion requiredVersion;
    /**
     * Copy-on-write: an iterator sees the rules as they were when it was made, and an addRule
     * while iterating never throws ConcurrentModificationException.
     */
    private final List<ArmrRule> rules = new CopyOnWriteArrayList<>();
    /**
     * ConcurrentHashMap holds no null keys or values, so a null name throws NullPointerException.
     */
    private final Map<String, Object> savedValues = new ConcurrentHashMap<>();

    /**
     * @param appName the name of the app
     * @param appVersion the version of the app, as written
     * @param requiredVersion the rule language version the app requires
     */
    public ArmrAppImpl(ArmrString appName, ArmrString appVersion, ArmrVersion requiredVersion) {
        // Only these three reach the base. Rules and saved values stay out, so the hash does not
        // change as they change.
        super(appName, appVersion, requiredVersion);
        this.appName = appName;
        this.appVersion = appVersion;
        this.requiredVersion = requiredVersion;
    }

    /**
     * Appends a rule of this app; getRuleIterator returns the rules in the order they were added.
     */
    public void addRule(ArmrRule rule) {
        rules.add(rule);
    }

    @Override
    public ArmrVersion getRequiredVersion() {
        return requiredVersion;
    }

    @Override
    public ArmrString getAppName() {
        return appName;
    }

    @Override
    public ArmrString getAppVersion() {
        return appVersion;
    }

    @Override
    public ArmrRuleIterator getRuleIterator() {
        // The snapshot is taken here; rules added later are not seen by this iterator.
        final Iterator<ArmrRule> iterator = rules.iterator();
        return new ArmrRuleIterator() {
            @Override
            public ArmrBoolean hasNext() {
                return ArmrPrimitives.toArmrBoolean(iterator.hasNext());
            }

            @Override
            public ArmrRule next() {
                // Past the end this throws NoSuchElementException; check hasNext first.
                return iterator.next();
            }
        };
    }

    /**
     * Saving null removes the value.
     */
    public void saveValue(String name, Object value) {
        // A null value cannot be stored in ConcurrentHashMap, so null is treated as removal.
        if (value == null) savedValues.remove(name);
        else savedValues.put(name, value);
    }

    /**
     * @return the value last saved under name, or null
     */
    public Object restoreValue(String name) {
        return savedValues.get(name);
    }
}
