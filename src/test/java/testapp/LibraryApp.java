/*
 * Tries to load each argument as a native library and prints one line per argument plus a final
 * done line. The text after the first colon is the target; an argument without a colon keeps its
 * whole text, since indexOf gives -1, and goes to loadLibrary.
 */
package testapp;

/**
 * Loads each native library given, as "system:<path>", "runtime:<path>" or "name:<name>", and
 * prints the outcome of each.
 */
public class LibraryApp {

    public static void main(String[] args) {
        for (String arg : args) {
            String target = arg.substring(arg.indexOf(':') + 1);
            try {
                if (arg.startsWith("system:")) {
                    System.load(target);
                } else if (arg.startsWith("runtime:")) {
                    Runtime.getRuntime().load(target);
                } else {
                    System.loadLibrary(target);
                }
                System.out.println("library: " + arg + ": loaded");
            } catch (UnsatisfiedLinkError refused) {
                System.out.println("library: " + arg + ": " + refused.getMessage());
            }
        }
        System.out.println("library: done");
    }
}
