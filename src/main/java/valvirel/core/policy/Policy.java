/*
 * Single-method contract that takes ArmrApp instances and reports the outcome as a boolean.
 */
package valvirel.core.policy;

import renlera.api.core.ArmrApp;

interface Policy {

  boolean applyArmrApps(Iterable<ArmrApp> apps);

}
