// Stand-in for Minecraft's MutableComponent: a component with appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

/**
 * Keeps only a colour as style, and equals and hashCode compare the rendered text alone, so
 * components that differ only in colour or structure are equal here, unlike Minecraft.
 */
public class MutableComponent implements Component {
    private final String literal;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Integer color;

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withColor(int color) {
        this.color = color;
        return this;
    }

    public MutableComponent setStyle(Style style) {
        color = style.color();
        return this;
    }

    public MutableComponent withStyle(java.util.function.UnaryOperator<Style> change) {
        return setStyle(change.apply(new Style(color)));
    }

    public String key() {
        return key;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(literal, key, args);
        copy.siblings.addAll(siblings);
        copy.color = color;
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder(literal != null ? literal : translate());
        siblings.forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }

    private String translate() {
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof FormattedText text ? text.getString() : args[i];
        }
        try {
            return String.format(Language.get(key), values);
        } catch (IllegalFormatException e) {
            return Language.get(key);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Component component && component.getString().equals(getString());
    }

    @Override
    public int hashCode() {
        return getString().hashCode();
    }

    @Override
    public String toString() {
        return getString();
    }
}
