// Stand-in for Minecraft's TagParser: reads SNBT back into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class TagParser {
    private static final SimpleCommandExceptionType INVALID = new SimpleCommandExceptionType(new LiteralMessage("Invalid NBT"));

    private final StringReader reader;

    public TagParser(StringReader reader) {
        this.reader = reader;
    }

    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        Tag tag = parser.readValue();
        parser.reader.skipWhitespace();
        if (!(tag instanceof CompoundTag compound) || parser.reader.canRead()) throw INVALID.createWithContext(parser.reader);
        return compound;
    }

    private Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw INVALID.createWithContext(reader);
        char next = reader.peek();
        if (next == '{') return readCompound();
        if (next == '[') return readList();
        if (next == '"' || next == '\'') return new StringTag(reader.readQuotedString());
        String word = reader.readUnquotedString();
        if (word.isEmpty()) throw INVALID.createWithContext(reader);
        // Out-of-range values like 300b throw NumberFormatException here, while Minecraft's parser
        // keeps them as strings.
        if (word.matches("-?\\d+[bB]")) return new ByteTag(Byte.parseByte(word.substring(0, word.length() - 1)));
        // Suffixes s, l, f, d and decimals stay strings here, while Minecraft makes numeric tags
        // of them.
        if (word.matches("-?\\d+")) return new IntTag(Integer.parseInt(word));
        if (word.equals("true") || word.equals("false")) return new ByteTag((byte) (word.equals("true") ? 1 : 0));
        return new StringTag(word);
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        CompoundTag tag = new CompoundTag();
        reader.expect('{');
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            String key = reader.readString();
            reader.skipWhitespace();
            reader.expect(':');
            tag.m_128365_(key, readValue());
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != ',') break;
            reader.skip();
            reader.skipWhitespace();
        }
        reader.expect('}');
        return tag;
    }

    private ListTag readList() throws CommandSyntaxException {
        ListTag list = new ListTag();
        reader.expect('[');
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            // Mixed item types are kept, while Minecraft's parser rejects them.
            list.add(readValue());
            reader.skipWhitespace();
            if (!reader.canRead() || reader.peek() != ',') break;
            reader.skip();
        }
        reader.expect(']');
        return list;
    }
}
