// Stand-in for brigadier's ParsedCommandNode: a node matched while parsing and the input range it took.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

public record ParsedCommandNode<S>(CommandNode<S> node, int start, int end) {
}
