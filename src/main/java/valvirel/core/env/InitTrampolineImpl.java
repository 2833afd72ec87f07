/*
 * Fills in the InitTrampoline hooks from this module: the Unsafe instance from UnsafeUtils, the
 * object-header hash-code mask, and whether taint tracking keeps its state in object headers. The
 * constructor only forwards the hierarchy-verification flag.
 */
package valvirel.core.env;

import valvirel.core.tainting.FastObjectHeaderAccess;
import valvirel.core.tainting.TaintStore;
import valvirel.core.trampolines.InitTrampoline;
import valvirel.core.utils.UnsafeUtils;

public final class InitTrampolineImpl extends InitTrampoline {
   public InitTrampolineImpl(boolean shouldVerifyClassLoadingHierarchy) {
      super(shouldVerifyClassLoadingHierarchy);
   }

   @Override
   protected Object getUnsafe() {
      return UnsafeUtils.UNSAFE;
   }

   @Override
   protected long getFastHashCodeMask() {
      return FastObjectHeaderAccess.hashCodeMask;
   }

   @Override
   protected boolean isUsingObjectHeaderTracing() {
      return TaintStore.isUsingObjectHeaderTracing();
   }
}
