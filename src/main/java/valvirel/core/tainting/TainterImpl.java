/*
 * Taints values for a single source by creating taint data from the factory and asking the
 * tainting service to build tainted values. Each method returns its input unchanged for null or
 * empty input or a disabled source, and most of them skip values that are already tainted. Strings
 * are replaced by new tainted instances, String arrays are updated in place, and a StringBuffer
 * gets taint data set on the buffer itself.
 */
package valvirel.core.tainting;

import java.util.Arrays;

import valvirel.core.trampolines.TaintTrampoline;
import valvirel.core.utils.ArraysUtils;

public class TainterImpl extends Tainter {

    private final TaintingService taintingService;

    private final TaintSource taintSource;

    private final TaintDataFactory taintDataFactory;

    public TainterImpl(TaintingService taintingService, TaintSource source, TaintDataFactory taintDataFactory) {
        this.taintingService = taintingService;
        this.taintSource = source;
        this.taintDataFactory = taintDataFactory;
    }

    private TaintData createTaintData() {
        return taintDataFactory.create(taintSource);
    }

    @Override
    public Object taint(Object object) {
        // The source is checked on every call rather than once at construction.
        if (object == null || !taintingService.isTaintSourceEnabled(taintSource))
            return object;

        Class clazz = object.getClass();
        // Exact class comparison: other types, including other array types, pass through
        // unchanged. Unlike taint(String), a String that is already tainted is tainted again here.
        if (clazz == String.class)
            return taintingService.newTaintedString((String) object, createTaintData());
        else if (clazz == String[].class)
            return taintStringArray((String[]) object);
        else
            return object;
    }

    private String[] taintStringArray(String[] strings) {
        if (!ArraysUtils.containsElements(strings))
            return strings;

        TaintData taintData = null;
        for (int i = 0; i < strings.length; i++) {
            final String string = strings[i];
            if (string != null && TaintTrampoline.isNotTainted(string)) {
                // The first untainted element gets fresh data from the factory and each later one
                // gets a copy of the previous data, so no two elements share an instance. Elements
                // are replaced in the array that was passed in.
                taintData = taintData == null ? createTaintData() : taintData.copy();
                strings[i] = taintingService.newTaintedString(string, taintData);
            }
        }

        return strings;
    }


    @Override
    public String taint(String value) {
        if (value == null || !taintingService.isTaintSourceEnabled(taintSource) || !TaintTrampoline.isNotTainted(value))
            return value;

        return taintingService.newTaintedString(value, createTaintData());
    }


    /**
     * Taints the value without checking whether it is already tainted.
     * <p>
     * {@inheritDoc}
     */
    @Override
    public String taintForce(String value) {
        // Same as taint(String) without the already-tainted check, so existing taint data is
        // replaced by new data.
        if (value == null || !taintingService.isTaintSourceEnabled(taintSource))
            return value;

        return taintingService.newTaintedString(value, createTaintData());
    }

    @Override
    public boolean isStringTainted(String s) {
        return TaintTrampoline.isTainted(s);
    }

    @Override
    public StringBuffer taint(StringBuffer param) {
        // Empty buffers and buffers that already carry taint are returned untouched.
        if (param == null || param.length() <= 0 || !taintingService.isTaintSourceEnabled(this.taintSource) || !taintingService.isNotTainted(param))
            return param;

        TaintData[] newData = new TaintData[param.length()];
        // Every position refers to the same TaintData instance, e.g. a 3-char buffer gets an array
        // holding three references to one object.
        Arrays.fill(newData, createTaintData());
        taintingService.setTaintData(param, newData);
        return param;
    }

    @Override
    public String[] taint(String[] values) {
        // Same per-element rule as taintStringArray, but here this method checks the enabled
        // source itself.
        if (!ArraysUtils.containsElements(values) || !taintingService.isTaintSourceEnabled(taintSource))
            return values;

        TaintData taintData = null;
        for (int i = 0; i < values.length; i++) {
            final String string = values[i];
            if (string != null && TaintTrampoline.isNotTainted(string)) {
                taintData = taintData == null ? createTaintData() : taintData.copy();
                values[i] = taintingService.newTaintedString(values[i], taintData);
            }
        }

        return values;
    }
}
