// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent: text or a translation key, a style, siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public class MutableComponent implements Component {
    private static final Pattern ARG = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%])");
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        for (ChatFormatting format : formats) style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent withStyle(Style over) {
        style = over.applyTo(style);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        style = style.withColor(rgb);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    @Override public Style getStyle() { return style; }

    @Override public ComponentContents getContents() {
        return key != null ? new TranslatableContents(key, args) : new PlainTextContents(text);
    }

    @Override public MutableComponent copy() {
        MutableComponent out = new MutableComponent(text, key, args);
        out.style = style;
        out.siblings.addAll(siblings);
        return out;
    }

    @Override public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style mine = style.applyTo(parent);
        Optional<T> out = consumer.accept(mine, text != null ? text : resolve());
        for (int i = 0; out.isEmpty() && i < siblings.size(); i++) out = siblings.get(i).visit(consumer, mine);
        return out;
    }

    private String resolve() {
        Matcher m = ARG.matcher(Language.getInstance().getOrDefault(key));
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String part = "%";
            // Any letter conversion is filled in here as %s would be, whereas Minecraft accepts
            // only %s and %%.
            if (!m.group(2).equals("%")) {
                int i = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // An index past the arguments gives empty text here, whereas Minecraft shows the
                // raw translated string instead.
                Object arg = i >= 0 && i < args.length ? args[i] : "";
                // Component arguments lose their own styles here, unlike Minecraft.
                part = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(part));
        }
        return m.appendTail(out).toString();
    }

    @Override public String toString() { return getString(); }
}
