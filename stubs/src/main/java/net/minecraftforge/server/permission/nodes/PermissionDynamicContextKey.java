// Stand-in for Forge's PermissionDynamicContextKey: names a piece of context passed with a permission query.
package net.minecraftforge.server.permission.nodes;

public class PermissionDynamicContextKey<T> {
}
