// Stand-in for Minecraft's Component: a chat text tree (contents, style, siblings).
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends Message {
    ComponentContents m_214077_();

    Style m_7383_();

    List<Component> m_7360_();

    /** Contents and style, no siblings. */
    default MutableComponent m_6879_() {
        // Keeps the style, while Minecraft's version takes the contents alone with an empty style.
        return new MutableComponent(m_214077_()).m_6270_(m_7383_());
    }

    /** Deep copy. */
    default MutableComponent m_6881_() {
        // Siblings are copied deeply here, while Minecraft's version puts the same sibling objects
        // in a new list.
        MutableComponent copy = m_6879_();
        for (Component sibling : m_7360_()) copy.m_7220_(sibling.m_6881_());
        return copy;
    }

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(m_214077_().text());
        for (Component sibling : m_7360_()) out.append(sibling.getString());
        return out.toString();
    }

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(new LiteralContents(text));
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(new TranslatableContents(key, new Object[0]));
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args));
    }

    static MutableComponent m_237119_() {
        return m_237113_("");
    }

    class Serializer {
        /** JSON text as a client reads it: text or translate, style keys, extra siblings. */
        public static String m_130703_(Component component) {
            return toJson(component).toString();
        }

        private static JsonObject toJson(Component component) {
            JsonObject json = new JsonObject();
            if (component.m_214077_() instanceof TranslatableContents trans) {
                json.addProperty("translate", trans.m_237508_());
                JsonArray with = new JsonArray();
                for (Object arg : trans.m_237523_()) {
                    if (arg instanceof Component c) with.add(toJson(c));
                    else with.add(String.valueOf(arg));
                }
                if (!with.isEmpty()) json.add("with", with);
            } else {
                json.addProperty("text", component.m_214077_().text());
            }
            // Only colour, bold and italic are written, while Minecraft's serializer also writes
            // click, hover and the other style keys.
            Style style = component.m_7383_();
            if (style.color != null) json.addProperty("color", style.color.toString());
            if (style.bold != null) json.addProperty("bold", style.bold);
            if (style.italic != null) json.addProperty("italic", style.italic);
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) extra.add(toJson(sibling));
                json.add("extra", extra);
            }
            return json;
        }
    }
}
