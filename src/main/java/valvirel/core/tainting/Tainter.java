/*
 * Abstract entry point for marking values as tainted, plus a shared no-op variant. make returns
 * that no-op only when the service is the NoopTaintingService singleton, compared by identity;
 * otherwise it builds a TainterImpl bound to the service, source and factory. The no-op returns
 * every argument unchanged and reports no string as tainted.
 */
package valvirel.core.tainting;

public abstract class Tainter {

    /**
     * Holds no state, so one instance serves every caller that gets the no-op.
     */
    private static final Tainter NOOP = new Tainter() {

        @Override
        public Object taint(Object object) {
            return object;
        }

        @Override
        public String taint(String value) {
            return value;
        }

        @Override
        public String taintForce(String value) {
            return value;
        }

        @Override
        public boolean isStringTainted(String s) {
            return false;
        }

        @Override
        public StringBuffer taint(StringBuffer param) {
            return param;
        }

        @Override
        public String[] taint(String[] values) {
            return values;
        }
    };

    public static Tainter make(TaintingService taintingService, TaintSource source, TaintDataFactory taintDataFactory) {
        return NoopTaintingService.INSTANCE == taintingService ? NOOP : new TainterImpl(taintingService, source, taintDataFactory);
    }

    public abstract Object taint(Object object);

    public abstract String taint(String value);

    /**
     * Taints the value even if it is already tainted.
     *
     * @param value to be tainted
     * @return the tainted String
     */
    public abstract String taintForce(String value);

    public abstract boolean isStringTainted(String s);

    public abstract StringBuffer taint(StringBuffer param);

    public abstract String[] taint(String[] values);
}
