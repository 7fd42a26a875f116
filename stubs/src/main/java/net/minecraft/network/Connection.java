// Stand-in for Minecraft's Connection, with the client at its far end: it keeps what the client
// was sent (chat, tab list, entities in view, open screen) and prints it as "[name] text".
package net.minecraft.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundEffectPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;

public class Connection {
    private final String name;
    private final Consumer<String> out;
    public final List<Component> messages = new ArrayList<>();
    public final Map<UUID, String> tabList = new LinkedHashMap<>();
    public final Map<Integer, String> entities = new LinkedHashMap<>();
    private boolean connected = true;
    private String actionBar;

    public Connection(String name, Consumer<String> out) {
        this.name = name;
        this.out = out;
    }

    public void m_129507_(Component reason) {
        connected = false;
        out.accept("[" + name + "] Disconnected: " + show(reason));
    }

    public void m_129512_(Packet<?> packet) {
        if (!connected) return;
        if (packet instanceof ClientboundSystemChatPacket chat) {
            messages.add(chat.content());
            String text = show(chat.content());
            // The action bar shows the latest text; the same text sent again changes nothing on screen.
            if (chat.overlay() && text.equals(actionBar)) return;
            if (chat.overlay()) actionBar = text;
            out.accept("[" + name + "] " + (chat.overlay() ? "(action bar) " : "") + text);
        } else if (packet instanceof ClientboundPlayerInfoUpdatePacket info) {
            for (ClientboundPlayerInfoUpdatePacket.Entry entry : info.m_246778_()) {
                boolean add = info.m_246097_().contains(ClientboundPlayerInfoUpdatePacket.Action.ADD_PLAYER);
                if (add || tabList.containsKey(entry.f_244142_())) {
                    Component shown = entry.displayName();
                    // The shown name is reset by every update here, while a Minecraft client
                    // changes it only for packets carrying UPDATE_DISPLAY_NAME.
                    tabList.put(entry.f_244142_(), shown != null ? show(shown) : entry.profile().getName());
                }
            }
        } else if (packet instanceof ClientboundPlayerInfoRemovePacket remove) {
            remove.profileIds().forEach(tabList::remove);
        } else if (packet instanceof ClientboundAddEntityPacket add) {
            entities.put(add.entityId(), add.name());
        } else if (packet instanceof ClientboundRemoveEntitiesPacket remove) {
            for (int id : remove.entityIds()) entities.remove(id);
        } else if (packet instanceof ClientboundEffectPacket effect) {
            out.accept("[" + name + "] (" + effect.kind() + " " + effect.id() + " at " + effect.x() + " " + effect.y() + " " + effect.z() + ")");
        } else if (packet instanceof ClientboundScreenPacket screen) {
            out.accept("[" + name + "] (" + screen.text() + ")");
        }
    }

    /** Text as a client shows it: formatting codes dropped, clickable parts followed by their command or link. */
    public static String show(Component component) {
        StringBuilder text = new StringBuilder(component.m_214077_().text());
        ClickEvent click = component.m_7383_().m_131182_();
        for (Component sibling : component.m_7360_()) text.append(show(sibling));
        String plain = text.toString().replaceAll("§.", "");
        return click == null || click.m_130622_() == ClickEvent.Action.COPY_TO_CLIPBOARD ? plain : plain + " [" + click.m_130623_() + "]";
    }

    public List<String> tabNames() {
        return new ArrayList<>(new TreeSet<>(tabList.values()));
    }
}
