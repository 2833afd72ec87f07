/*
 * Decides, for each thread, whether calls made during object deserialization break the active DoS
 * or RCE rules, and logs or blocks them. applyRules builds a MarshalRuleStorage that the holder
 * exposes to the getters. boundaryEntered and boundaryExited keep a per-thread nesting counter
 * that marks when deserialization is active. hashCodeInvoked and checkSystemAccess consult that
 * counter, the allowed-privilege matcher and the paused privileges before logging through the rule
 * storage. The static disabled flag short-circuits most methods and is also set by
 * DeserialConsumer when rewriting fails; a true result from a check means the call may proceed.
 */
package valvirel.core.deserial;

import renlera.api.marshal.ArmrMarshal;

import java.util.List;

import valvirel.core.agent.secure.SecureModules;
import valvirel.core.armr.ArmrRuleServices;
import valvirel.core.armr.ArmrStorageUtils;
import valvirel.core.armr.marshal.DeserialRuleStorage;
import valvirel.core.armr.marshal.MarshalRuleStorage;
import valvirel.core.armr.storage.holder.StorageHolder;
import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.policy.ArmrRulesBackend;
import valvirel.core.utils.TextMatcherBySubstringCaseSensitive;

public class DeserialBackend implements ArmrRulesBackend<ArmrMarshal>
{
    ///////////////
    // Internals //
    ///////////////

    private final StorageHolder<MarshalRuleStorage> storageHolder = StorageHolder.createSimpleHolder();

    /**
     * Callers below treat a null result as no rules being configured.
     */
    public MarshalRuleStorage getMarshalStorage()
    {
        return storageHolder.get();
    }
    @Override
    public boolean applyRules(List<ArmrMarshal> rules)
    {
        // Each call builds a new storage with a fresh rule limiter plus the shared event service
        // and configuration; configureAndApply is handed the holder that getMarshalStorage reads
        // from.
        MarshalRuleStorage storage = new MarshalRuleStorage(armrRuleServices.getRuleLimiterFactory().newRuleLimiter(), armrRuleServices.getRuleEventService(), deserialConfiguration);
        return ArmrStorageUtils.configureAndApply(storage, rules, storageHolder);
    }
    
    
    // Disables Deserial when the module is not enabled or instrumentation failed
    static boolean disabled =  !SecureModules.DESERIAL.isEnabled();
    
    /**
     * Read once when the class loads; when on, the boundary counter is checked for a negative
     * value on each exit and on each activity query.
     */
    private static final boolean SELF_TEST = BuiltInSelfTest.DE_ESCALATION.isEnabled();

    private final ArmrRuleServices armrRuleServices;

    /**
     * This is set of 'privileges' that are allowed to be invoked, regardless
     * of how many calls to a particular call site.
     */
    private final TextMatcherBySubstringCaseSensitive allowedPrivileges;

    private final DeserialConfiguration deserialConfiguration;

    public DeserialBackend(ArmrRuleServices armrRuleServices, String[] allowedPrivilegePrefixes, DeserialConfiguration deserialConfiguration)
    {
        super();
        this.armrRuleServices = armrRuleServices;
        // isWhiteListedPrivilege later matches privilege names against these prefixes.
        this.allowedPrivileges = TextMatcherBySubstringCaseSensitive.make(allowedPrivilegePrefixes);
        this.deserialConfiguration = deserialConfiguration;
    }


    // thread-local state information
    final ThreadLocalDeserialStates deserialStates = new ThreadLocalDeserialStates();

    /**
     * Null when the holder has no storage; otherwise the DoS part of the current storage.
     */
    public DeserialRuleStorage getDosRuleStorage()
    {
        MarshalRuleStorage marshalStorage = getMarshalStorage();
        if (marshalStorage == null)
        {
            return null;
        }
        return marshalStorage.getDosRuleStorage();
    }

    public DeserialRuleStorage getRceRuleStorage()
    {
        MarshalRuleStorage marshalStorage = getMarshalStorage();
        if (marshalStorage == null)
        {
            return null;
        }
        return marshalStorage.getRceRuleStorage();
    }

    /**
     * True when either the RCE storage or the DoS storage exists and holds at least one rule.
     */
    public boolean isRuleEnabled()
    {
        if (disabled)
        {
            return false;
        }
        return isRceRuleEnabled() || isDosRuleEnabled();
    }

    public boolean isRceRuleEnabled()
    {
        if (disabled)
        {
            return false;
        }
        DeserialRuleStorage rceRuleStorage = getRceRuleStorage();
        return rceRuleStorage != null && !rceRuleStorage.isEmpty();
    }

    public boolean isDosRuleEnabled()
    {
        if (disabled)
        {
            return false;
        }
        DeserialRuleStorage dosRuleStorage = getDosRuleStorage();
        return dosRuleStorage != null && !dosRuleStorage.isEmpty();
    }
    
    /**
     * Pausing only takes effect inside a deserialization boundary; with the counter at zero the
     * call does nothing, and isDeEscalationPaused ignores the paused state there too.
     */
    void pauseDeEscalation(String privilege)
    {
        if (disabled)
        {
            return;
        } 
        LocalDeserialState localState = deserialStates.summonState();
        if (localState.isBoundariesCounterPositive())
        {
            localState.pauseDeEscalation(privilege);
        }
    }

    void resumeDeEscalation(String privilege)
    {
        if (disabled)
        {
            return;
        } 
        LocalDeserialState localState = deserialStates.summonState();
        if (localState.isBoundariesCounterPositive())
        {
            localState.resumeDeEscalation(privilege);
        }
    }


    /**
     * Returns false only when DoS rules are on and their action is protect; with no DoS rules the
     * read passes without being logged. The event is logged before the action is checked, so
     * detect mode still records it.
     */
    boolean logDosForMaxBytesRead(long bytesRead)
    {
        if (!isDosRuleEnabled())
        {
            return true;
        }

        DeserialRuleStorage dosRuleStorage = getDosRuleStorage();

        dosRuleStorage.logDosMaxBytesReadEvent(bytesRead);
        if (dosRuleStorage.isActionProtect())
        {
            dosRuleStorage.protect();
            return false;
        }
        return true;
    }

    void hashCodeInvoked(String methodName)
    {
        if (disabled)
        {
            return;
        }
        // Counting stops once an attack has been flagged for this thread, so after the first
        // detect-mode event later hashCode calls are neither counted nor logged while
        // hasAttackBeenFound stays true.
        if (!isDosRuleEnabled() || !this.isObjectDeserializationActive() || this.hasAttackBeenFound())
        {
            
            return;
        }
        // The counter is per thread; with the limit of 100000 in DeserialConfiguration, the
        // 100001st counted call is the first to fail the check.
        checkDosAccess(deserialStates.incrementHashCodeInvocationsCounter(), methodName);
    }
    
    boolean hasAttackBeenFound()
    {
        if (disabled)
        {
            return false;
        }
        return deserialStates.hasAttackBeenFound();
    }
    
    void attackFound()
    {
        deserialStates.attackFound();
    }
    
    private boolean isDeEscalationPaused(String privilege)
    {
        if (disabled)
        {
            return false;
        }
        LocalDeserialState localState = deserialStates.summonState();
        return (localState.isBoundariesCounterPositive() && localState.isDeEscalationPaused(privilege));
    }

    // return true means that the checked privilege is OK, 
    // false means that we detected DeEscalated attack
    boolean checkDosAccess(int counter, String methodName)
    {
        // A violation needs all three conditions: the name is not allowed by prefix, it is not
        // paused for this thread, and the counter is over the limit.
        if (!isWhiteListedPrivilege(methodName) && !isDeEscalationPaused(methodName) && !deserialConfiguration.isMethodInvocationAllowed(counter))
        {
            DeserialRuleStorage dosRuleStorage = getDosRuleStorage();

            // With no DoS storage the call passes without being logged.
            if (dosRuleStorage == null)
            {
                return true;
            }

            dosRuleStorage.logInvocationsLimitEvent(methodName);
            // Detect mode flags the attack and lets the call proceed; any other action calls
            // protect and reports false.
            if (dosRuleStorage.isActionDetect())
            {
                attackFound();
                return true;
            }
            dosRuleStorage.protect();
            return false;
        }
        return true;
    }

    void boundaryEntered()
    {
        if (disabled)
        {
            return;
        } 
        deserialStates.incrementBoundariesCounter();
    }

    void boundaryExited()
    {
        if (disabled)
        {
            return;
        } 
        LocalDeserialState localDeserialState = deserialStates.summonState();

        // Each nested boundary adds one to the counter, so isOutsideBoundaries holds only when the
        // outermost one exits; state built up under nested boundaries lasts until then.
        localDeserialState.decrementBoundariesCounter();
        if (SELF_TEST)
        {
            // Catches an exit without a matching enter, which leaves the counter negative.
            checkBoundariesCounter();
        }
        if (localDeserialState.isOutsideBoundaries())
        {
            deserialStates.reset();
        }
    }
    
    public boolean isObjectDeserializationActive()
    {
        if (disabled)
        {
            return false;
        }
        if (SELF_TEST)
        {
            checkBoundariesCounter();
        }
        return deserialStates.isBoundariesCounterPositive();
    }

    private void checkBoundariesCounter()
    {
        if (deserialStates.isBoundariesCounterNegative())
        {
            String msg = "DESERIAL boundariesCounter has negative value";
            BuiltInSelfTest.DE_ESCALATION.failIfEnabled(msg);
        }
    }

    /**
     * Inside an active deserialization with RCE rules on, any call that is neither paused nor
     * allowed by prefix counts as an attack. It is flagged first, then logged, and blocked only
     * when the action is protect.
     */
    public boolean checkSystemAccess(String methodName)
    {
        if (disabled)
        {
            return true;
        }
        if (!isRceRuleEnabled() || isDeEscalationPaused(methodName) || isWhiteListedPrivilege(methodName) || !this.isObjectDeserializationActive())
        {
            return true;
        }

        // The attack is flagged before the null check below, so even a null storage leaves
        // hasAttackBeenFound true for this thread.
        this.attackFound();

        DeserialRuleStorage systemRuleStorage = getRceRuleStorage();

        if (systemRuleStorage == null)
        {
            return true;
        }

        systemRuleStorage.logMethodInvocationEvent(methodName);
        if (systemRuleStorage.isActionProtect())
        {
            systemRuleStorage.protect();
            return false;
        }

        return true;
    }

    /**
     * Does not consult disabled; true only when a storage exists and reports an XXE configuration.
     */
    public boolean isExternalXmlEnabled()
    {
        MarshalRuleStorage ruleStorage = storageHolder.get();
        return ruleStorage != null && ruleStorage.hasXXEConfiguration();
    }

    private boolean isWhiteListedPrivilege(String privilege)
    {
        return allowedPrivileges.matches(privilege);
    }
}
