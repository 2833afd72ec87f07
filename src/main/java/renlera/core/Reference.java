package renlera.core;

/**
 * A reference value held in a frame, independent of the language of the patched code.
 */
public interface Reference {
}
