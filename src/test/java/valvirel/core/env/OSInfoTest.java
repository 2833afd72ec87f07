package valvirel.core.env;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OSInfoTest {

    @Test
    void hookOsNamesMatchByExactConstantName() {
        assertTrue(OSInfo.LINUX.isCompatible("LINUX"));
        assertFalse(OSInfo.LINUX.isCompatible("WINDOWS"));
        assertFalse(OSInfo.AIX.isCompatible("SOLARIS"));
        assertThrows(IllegalArgumentException.class, () -> OSInfo.LINUX.isCompatible("linux"));
    }
}
