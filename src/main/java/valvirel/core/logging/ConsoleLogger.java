package valvirel.core.logging;

import valvirel.core.Messages;
import valvirel.core.agent.config.OptionKey;
import valvirel.core.ai.logging.Logging;

/**
 * Console logger forwarding all messages to a logging peer.
 */
public class ConsoleLogger implements ConsoleLogging {

    // member data

    private static ConsoleLogger CONNECTED = null;
    private final Logging peer;

    /**
     * @return the active instance
     */
    public static ConsoleLogger getInstance() {
        // Before setRemotePeer is called, each call returns a new logger whose messages are all
        // discarded.
        if (CONNECTED != null) {
            return CONNECTED;
        }
        /**
         * Allow use of ConsoleLogger before it's initialized.
         * Just return a logger with a NOOP log and use it as the result.
         */
        return new ConsoleLogger(Logging.NOOP);
    }

    /**
     * Connects the peer used by the active instance.
     *
     * @param peer to be called to communicate with the System.out
     */
    public static void setRemotePeer(Logging peer) {
        // Replaces any earlier peer; later getInstance calls use the new one.
        CONNECTED = new ConsoleLogger(peer);
    }

    /**
     * Only allow construction from within this class; throws on a null peer.
     *
     * @param peer
     */
    private ConsoleLogger(Logging peer) {
        // Failing here keeps every logging method free of null checks on the peer.
        if (peer == null) {
            throw new NullPointerException("Logging peer should never be null");
        }
        this.peer = peer;
    }

    /**
     * System severe error. Issued directly through the peer.
     *
     * @param message to be displayed as severe
     */
    @Override
    public void severe(String message) {
        peer.severe(message);
    }

    /**
     * Issued through the peer.
     *
     * @param message to be displayed as warning
     */
    @Override
    public void warning(String message) {
        peer.warning(message);
    }

    /**
     * Issued through the peer, prefixed with the option's short key.
     *
     * @param option to be displayed as warning
     * @param message to be displayed as warning
     */
    @Override
    public void warning(OptionKey<?,?> option, String message) {
        warning("(" + option.getShortKey() + ") " + message);
    }

    /**
     * General info, for use instead of System.out.println.
     *
     * @param message to display as info
     */
    @Override
    public void info(String message) {
        peer.info(message);
    }

    /**
     * Debug output issued as info with a debug prefix for the option.
     *
     * @param option
     * @param message to be displayed as debug
     */
    @Override
    public void debug(OptionKey<?,?> option, String message) {
        info(Messages.debugPrefix(option.getShortKey()) + message);
    }
}
