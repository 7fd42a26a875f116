// Stand-in for Forge's PermissionDynamicContextKey: names a piece of context passed with a permission query.
package net.minecraftforge.server.permission.nodes;

public class PermissionDynamicContextKey<T> {
    private final Class<T> typeToken;
    private final String name;

    public PermissionDynamicContextKey(Class<T> typeToken, String name) {
        this.typeToken = typeToken;
        this.name = name;
    }

    public Class<T> typeToken() {
        return typeToken;
    }

    public String name() {
        return name;
    }

    public PermissionDynamicContext<T> createContext(T value) {
        return new PermissionDynamicContext<>(this, value);
    }
}
