// Stand-in for Minecraft's Packet: a message between server and client, here plain records.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
