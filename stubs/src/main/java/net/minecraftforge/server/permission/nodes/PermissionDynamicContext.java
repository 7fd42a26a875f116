// Stand-in for Forge's PermissionDynamicContext: a context key with its value for one permission query.
package net.minecraftforge.server.permission.nodes;

public class PermissionDynamicContext<T> {
}
