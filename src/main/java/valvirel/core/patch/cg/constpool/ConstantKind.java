/*
 * Tags a constant with a name and, through T, its value type; instances compare by identity.
 */
package valvirel.core.patch.cg.constpool;

public final class ConstantKind<T> {
    private final String name;

    ConstantKind(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
