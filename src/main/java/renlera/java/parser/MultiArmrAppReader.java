package renlera.java.parser;

import renlera.api.core.ArmrApp;
import renlera.java.InvalidArmrAppException;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;

/**
 * Reads the apps of several policy sources. After an {@link renlera.java.InvalidArmrSyntaxError}
 * or an {@link InvalidArmrAppException} the same reader may be called again: it goes on with the
 * source after the faulty one and finally returns the apps of every source that read cleanly.
 *
 * @param <R> the kind of reader the sources are read through
 */
public interface MultiArmrAppReader<R extends BufferedReader> {

    /**
     * May throw more than once on the same reader, once for each faulty source; call again until
     * it returns to get the apps of every other source.
     */
    Collection<ArmrApp> readApps() throws IOException, InvalidArmrAppException;
}
