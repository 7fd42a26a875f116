// Stand-in for Forge's PermissionType: the value type a permission node answers with.
package net.minecraftforge.server.permission.nodes;

public final class PermissionType<T> {
}
