/*
 * Holds the nine backends in final fields that only code in the agent package can read, each set
 * once by the constructor. No argument is checked, so a null passed in stays null in its field.
 */
package valvirel.core.agent;

import valvirel.core.armr.dns.DNSLookupBackend;
import valvirel.core.armr.filesystem.FileProtectionBackend;
import valvirel.core.armr.http.HttpRuleBackend;
import valvirel.core.armr.process.ProcessRuleBackend;
import valvirel.core.armr.sanitization.SanitizationBackend;
import valvirel.core.armr.socket.SocketRuleBackend;
import valvirel.core.armr.sqli.SqlBackend;
import valvirel.core.deserial.DeserialBackend;
import valvirel.core.patch.cg.RapidPatchApplicator;

/**
 * The rule backends built at startup, one per rule kind, shared by the trampolines and the rules.
 */
final class RuleBackends {
    final DeserialBackend deserialBackend;
    final DNSLookupBackend dnsBackend;
    final FileProtectionBackend fileProtectionBackend;
    final HttpRuleBackend httpRuleBackend;
    final ProcessRuleBackend processRuleBackend;
    final SanitizationBackend sanitizationBackend;
    final SocketRuleBackend socketBackend;
    final SqlBackend sqlBackend;
    /**
     * This type comes from the patch package, while the other eight come from the armr and
     * deserial packages.
     */
    final RapidPatchApplicator rapidPatchBackend;

    /**
     * Parameters follow field order. Each of the nine types is distinct, so passing two backends
     * in each other's place fails to compile.
     */
    RuleBackends(
            DeserialBackend deserialBackend,
            DNSLookupBackend dnsBackend,
            FileProtectionBackend fileProtectionBackend,
            HttpRuleBackend httpRuleBackend,
            ProcessRuleBackend processRuleBackend,
            SanitizationBackend sanitizationBackend,
            SocketRuleBackend socketBackend,
            SqlBackend sqlBackend,
            RapidPatchApplicator rapidPatchBackend) {
        this.deserialBackend = deserialBackend;
        this.dnsBackend = dnsBackend;
        this.fileProtectionBackend = fileProtectionBackend;
        this.httpRuleBackend = httpRuleBackend;
        this.processRuleBackend = processRuleBackend;
        this.sanitizationBackend = sanitizationBackend;
        this.socketBackend = socketBackend;
        this.sqlBackend = sqlBackend;
        this.rapidPatchBackend = rapidPatchBackend;
    }
}
