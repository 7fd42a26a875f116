// Stand-in for brigadier's CommandDispatcher: holds the command tree, parses and runs input, lists completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.ParsedCommandNode;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = error("Unknown command");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = error("Incorrect argument for command");
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
            error("Expected whitespace to end one argument, but found trailing data");

    private final RootCommandNode<S> root = new RootCommandNode<>();

    private static SimpleCommandExceptionType error(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    /** Adds the command to the root (merging into a same-named one) and returns the node in the tree. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the child found in the tree by name, which after a merge is the older same-named
        // node. Brigadier instead returns the freshly built node.
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        ImmutableStringReader reader = parse.getReader();
        CommandContext<S> context = parse.getContext();
        if (reader.canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            throw (context.getNodes().isEmpty() ? UNKNOWN_COMMAND : UNKNOWN_ARGUMENT).createWithContext(reader);
        }
        if (context.getCommand() == null) {
            throw UNKNOWN_COMMAND.createWithContext(reader);
        }
        // Runs only the one command reached and returns its result, with no redirect modifiers,
        // forks or result consumer. Brigadier executes the whole chain of child contexts.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        return parse(new StringReader(input), source);
    }

    public ParseResults<S> parse(StringReader reader, S source) {
        return parseNodes(root, reader, new CommandContext<>(source, reader.getString()));
    }

    /**
     * Tries each usable relevant child of the node (an exactly matching literal, else the arguments in
     * order) and goes on below it (or below its redirect target). Keeps the best result: input fully
     * read first, then no errors, then the earliest child. When no child parses, the node's errors.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader reader, CommandContext<S> context) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(reader)) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            CommandContext<S> childContext = context.copy();
            StringReader childReader = new StringReader(reader);
            try {
                child.parse(childReader, childContext);
                if (childReader.canRead() && childReader.peek() != ' ') {
                    throw EXPECTED_SEPARATOR.createWithContext(childReader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            childContext.addNode(child, start, childReader.getCursor());
            CommandNode<S> redirect = child.getRedirect();
            ParseResults<S> result;
            if (childReader.canRead(redirect == null ? 2 : 1)) {
                childReader.skip();
                // Past a redirect, parsing continues in the same context, so later nodes and
                // arguments join the earlier ones. Brigadier starts a child context at the
                // redirect target.
                result = parseNodes(redirect == null ? child : redirect, childReader, childContext);
            } else {
                result = new ParseResults<>(childContext, childReader, Map.of());
            }
            if (best == null || rank(result) < rank(best)) {
                best = result;
            }
        }
        return best != null ? best : new ParseResults<>(context, reader, errors);
    }

    private int rank(ParseResults<S> result) {
        return (result.getReader().canRead() ? 2 : 0) + (result.getExceptions().isEmpty() ? 0 : 1);
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        return getCompletionSuggestions(parse, parse.getReader().getString().length());
    }

    /**
     * Completes the word the cursor is in: the children of the last node parsed before it whose
     * names (literals) or suggestion providers (arguments) match the text typed so far.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse, int cursor) {
        CommandContext<S> context = parse.getContext();
        CommandNode<S> parent = root;
        int start = 0;
        for (ParsedCommandNode<S> parsed : context.getNodes()) {
            if (parsed.end() >= cursor) {
                break;
            }
            parent = parsed.node().getRedirect() != null ? parsed.node().getRedirect() : parsed.node();
            start = parsed.end() + 1;
        }
        String input = context.getInput().substring(0, cursor);
        Map<String, Suggestion> found = new LinkedHashMap<>();
        for (CommandNode<S> child : parent.getChildren()) {
            if (!child.canUse(context.getSource())) {
                continue;
            }
            try {
                for (Suggestion suggestion : child.listSuggestions(context, new SuggestionsBuilder(input, start)).join().getList()) {
                    found.putIfAbsent(suggestion.getText(), suggestion);
                }
            } catch (CommandSyntaxException ignored) {
                // A provider that fails offers nothing.
            }
        }
        List<Suggestion> list = new ArrayList<>(found.values());
        list.sort(Comparator.comparing(s -> s.getText().toLowerCase()));
        return CompletableFuture.completedFuture(new Suggestions(list));
    }
}
