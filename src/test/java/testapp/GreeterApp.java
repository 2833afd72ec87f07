package testapp;

/**
 * Prints what greet() returns, which a class patch can change.
 */
public class GreeterApp {

    public static String greet() {
        return "old";
    }

    public static void main(String[] args) {
        // Prints "greeting: old" unless greet() has been patched.
        System.out.println("greeting: " + greet());
    }
}
