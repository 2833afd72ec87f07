package valvirel.core.agent.secure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.EnumSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import valvirel.core.agent.config.FixedOptionValue;
import valvirel.core.agent.config.OptionSource;

class SecureModulesTest {

    @AfterEach
    void enableEveryModule() {
        for (SecureModules module : SecureModules.values()) {
            module.enabled = true;
        }
        SecureModules.configure(disable(), false);
    }

    @Test
    void namedModulesAreSwitchedOffAndOnlyExactNamesCount() {
        SecureModules.configure(disable("FILE", "nio", "BOGUS", "SQL"), true);

        assertEquals(EnumSet.of(SecureModules.FILE, SecureModules.SQL, SecureModules.TAINT), disabled());

        SecureModules.configure(disable("DNS", "ALL"), false);

        assertEquals(EnumSet.allOf(SecureModules.class), disabled());
    }

    private static FixedOptionValue<String[]> disable(String... modules) {
        return FixedOptionValue.make("DisableModules", OptionSource.OCEANIC, modules);
    }

    private static EnumSet<SecureModules> disabled() {
        EnumSet<SecureModules> disabled = EnumSet.noneOf(SecureModules.class);
        for (SecureModules module : SecureModules.values()) {
            if (!module.isEnabled()) {
                disabled.add(module);
            }
        }
        return disabled;
    }
}
