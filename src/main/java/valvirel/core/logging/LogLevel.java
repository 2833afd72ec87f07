/*
 * Severity names written into each VMLog line ahead of the category.
 */
package valvirel.core.logging;

enum LogLevel {
    @Deprecated ERROR,
    INFO,
    DEBUG,
}
