/*
 * Draws a centred panel whose middle shows either a generate button or the live code with an eye
 * toggle, with a join link below it. The screen polls DiscordLink every tick. The draw methods
 * store the hit rectangles each frame and mouseClicked reads them, so clicks are tested against
 * the layout of the last drawn frame. Generating does not wait: a click sets pending and remembers
 * DiscordLink.stamp(), and tick plays the success or deny cue once the stamp moves and no request
 * is running.
 */
package com.cyrilix.speedrun.client.screen;

import com.mojang.blaze3d.Blaze3D;
import com.cyrilix.speedrun.client.Cues;
import com.cyrilix.speedrun.client.ui.Theme;
import com.cyrilix.speedrun.client.ui.Tip;
import com.cyrilix.speedrun.client.ui.UiButtons;
import com.cyrilix.speedrun.game.Time;
import com.cyrilix.speedrun.p2p.DiscordLink;
import com.cyrilix.speedrun.p2p.MojangAuth;

import java.net.URI;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * The Discord link code screen: a panel to generate the link code, to reveal and copy it once it exists, and to open the Discord invite. Once the
 * account is linked it returns the player to where they came from instead of asking again.
 */
public class DiscordLinkScreen extends CyrilixScreen {

    /**
     * Panel height is PAD+12+16+MIDDLE_H+16+lineHeight+PAD; with a nine-pixel line that is
     * 14+12+16+50+16+9+14 = 131.
     */
    private static final int WIDTH = 272, PAD = 14, PANEL_R = 8, BACK_GAP = 8;
    private static final int BUTTON_W = 170, BUTTON_H = 20, CODE_W = 150, CODE_H = 23, MIDDLE_H = 50;

    private final Screen parent;
    private int left, top, panelH;
    private boolean revealed;
    /**
     * wasLive is whether a code existed on the previous tick, used to spot expiry. pending means a
     * generate click is still waiting for its answer.
     */
    private boolean wasLive, pending;
    private long seenStamp;
    /**
     * Written by the draw methods and read by the hit tests; all zero until the first frame is
     * drawn.
     */
    private int buttonX, buttonY, codeX, codeY, eyeX, eyeY, joinX, joinY, joinW;

    public DiscordLinkScreen(Screen parent) {
        super(Component.translatable("cyrilix.discord.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        super.init();
        panelH = PAD + 12 + 16 + MIDDLE_H + 16 + font.lineHeight + PAD;
        left = (width - WIDTH) / 2;
        top = Math.max(4, (height - panelH) / 2);
        // Seeding both values here keeps a code that is already live, or an older response, from
        // firing cues on the first tick.
        wasLive = DiscordLink.code() != null;
        seenStamp = DiscordLink.stamp();
    }

    /**
     * Leaves the screen the moment the account proves itself linked, whether that happened here or elsewhere, waits out a response, and gives up on the
     * reveal once a live code has run its course.
     */
    @Override
    public void tick() {
        super.tick();
        // Checked first, so a link made from any other place also closes the screen.
        if (DiscordLink.isLinked()) {
            minecraft.gui.setScreen(parent);
            return;
        }
        boolean live = DiscordLink.code() != null;
        // Going from a live code to none hides the reveal, so the next code starts masked.
        if (wasLive && !live) {
            revealed = false;
            Cues.linkCodeExpired();
        }
        wasLive = live;

        // pending clears only when the stamp has moved since the click and no request is in
        // flight; whether a code is now live picks the cue.
        if (pending && DiscordLink.stamp() != seenStamp && !DiscordLink.asking()) {
            pending = false;
            if (live) Cues.linkCode();
            else Cues.deny();
        }
        if (!pending) seenStamp = DiscordLink.stamp();
    }

    @Override
    protected void drawScaled(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Theme.fill(graphics, 0, 0, width, height, 0xC8080808);
        Theme.roundedBox(graphics, left, top, WIDTH, panelH, PANEL_R, 0xFF1E1F22);
        Theme.roundedBoxOutline(graphics, left, top, WIDTH, panelH, PANEL_R, 0xFF555659);

        UiButtons.button(graphics, UiButtons.Kind.BACK,
                left + WIDTH + BACK_GAP, top, onBack(mouseX, mouseY), true, false);

        int cx = left + WIDTH / 2;
        Component title = this.title.copy().withStyle(ChatFormatting.BOLD);
        graphics.text(font, title, cx - font.width(title) / 2, top + PAD, 0xFFF2F2F2);
        Theme.divider(graphics, left + PAD, top + PAD + 16, WIDTH - PAD * 2);

        // The middle block starts below the title row and divider.
        int middle = top + PAD + 12 + 16;
        if (DiscordLink.code() != null) drawCode(graphics, cx, middle, mouseX, mouseY);
        else drawGenerate(graphics, cx, middle, mouseX, mouseY);

        drawJoin(graphics, cx, middle + MIDDLE_H + 16, mouseX, mouseY);

        drawWidgets(graphics, mouseX, mouseY, partialTick);

        // Drawn after the widgets so the copy tooltip sits on top; it shows only over a revealed
        // code.
        if (DiscordLink.code() != null && revealed && onCode(mouseX, mouseY)) {
            List<Tip.Line> lines = Tip.lines();
            lines.add(new Tip.Line(Component.translatable("cyrilix.discord.copy"), 0xFFF2F2F2));
            Tip.draw(graphics, font, lines, mouseX, mouseY, width, height);
        }
    }

    private void drawGenerate(GuiGraphicsExtractor graphics, int cx, int y, int mouseX, int mouseY) {
        // When both apply, the expired message wins over the failed one.
        Component above = DiscordLink.expired() ? Component.translatable("cyrilix.discord.expired")
                : DiscordLink.failed() ? Component.translatable("cyrilix.discord.failed") : null;
        if (above != null) {
            graphics.text(font, above, cx - font.width(above) / 2, y + 4, 0xFFE0523C);
        }

        this.buttonX = cx - BUTTON_W / 2;
        this.buttonY = y + 20;
        boolean over = onButton(mouseX, mouseY), busy = DiscordLink.asking();
        boolean signedIn = MojangAuth.token() != null;
        // A signed-out player gets a dark fill. Otherwise the alpha is 102 while busy, 255 on
        // hover and 204 at rest.
        int fill = !signedIn ? 0xFF111214
                : Theme.withAlpha(0xFF5865F2, busy ? 102 : over ? 255 : 204);
        Theme.roundedBox(graphics, buttonX, buttonY, BUTTON_W, BUTTON_H, 4, fill);
        Theme.roundedBoxOutline(graphics, buttonX, buttonY, BUTTON_W, BUTTON_H, 4,
                signedIn ? Theme.withAlpha(0xFF5865F2, 255) : 0xFF555659);
        Component word = Component.translatable(signedIn ? "cyrilix.discord.generate" : "cyrilix.locker.signed_out");
        graphics.centeredText(font, word, cx, buttonY + 6, signedIn ? 0xFFFFFFFF : 0xFFAAAAAA);
    }

    private void drawCode(GuiGraphicsExtractor graphics, int cx, int y, int mouseX, int mouseY) {
        // Code box, six-pixel gap and 23-pixel eye button, centred together as one row.
        int total = CODE_W + 6 + 23;
        codeX = cx - total / 2;
        codeY = y + 2;
        eyeX = codeX + CODE_W + 6;
        eyeY = codeY;

        boolean over = revealed && onCode(mouseX, mouseY);
        Theme.roundedBox(graphics, codeX, codeY, CODE_W, CODE_H, 4, over ? 0xFF2B2D31 : 0xFF111214);
        Theme.roundedBoxOutline(graphics, codeX, codeY, CODE_W, CODE_H, 4, over ? 0xFF77777A : 0xFF555659);

        String code = DiscordLink.code();
        // Splits after four characters, e.g. ABCD1234 shows as ABCD-1234; a code shorter than four
        // characters would make substring throw.
        String shown = revealed && code != null ? code.substring(0, 4) + "-" + code.substring(4) : "••••-••••";
        Component text = Component.literal(shown).withStyle(ChatFormatting.BOLD);
        graphics.text(font, text, codeX + (CODE_W - font.width(text)) / 2, codeY + 7,
                revealed ? 0xFFF2F2F2 : 0xFFAAAAAA);

        UiButtons.button(graphics, UiButtons.Kind.WATCH, eyeX, eyeY, onEye(mouseX, mouseY), true, revealed);

        Component warning = Component.translatable("cyrilix.discord.warning", Time.format(DiscordLink.secondsLeft()));
        graphics.text(font, warning, cx - font.width(warning) / 2, codeY + CODE_H + 10, 0xFFAAAAAA);
    }

    private void drawJoin(GuiGraphicsExtractor graphics, int cx, int y, int mouseX, int mouseY) {
        Component join = Component.translatable("cyrilix.discord.join");
        this.joinW = font.width(join);
        this.joinX = cx - joinW / 2;
        this.joinY = y;
        boolean over = onJoin(mouseX, mouseY);
        Component drawn = over ? join.copy().withStyle(ChatFormatting.UNDERLINE) : join;
        graphics.text(font, drawn, joinX, joinY, over ? 0xFF8C96FF : 0xFF7289DA);
    }

    /**
     * Event coordinates are divided by uiScale and truncated to match the space drawScaled lays
     * out in.
     */
    private int scaled(double value) {
        return (int) (value / uiScale());
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button is handled here; every other button goes straight to super.
        if (event.button() != GLFW.GLFW_MOUSE_BUTTON_LEFT) return super.mouseClicked(event, doubleClick);
        int x = scaled(event.x()), y = scaled(event.y());

        if (onBack(x, y)) {
            Cues.confirm();
            onClose();
            return true;
        }
        if (onJoin(x, y)) {
            Cues.confirm();
            // Opens the invite address with the platform's URI opener.
            Blaze3D.openUri(URI.create("https://discord.gg/example"));
            return true;
        }
        // While a code exists, only the eye and the code box respond, and the code is copied only
        // once it has been revealed.
        if (DiscordLink.code() != null) {
            if (onEye(x, y)) {
                revealed = !revealed;
                Cues.linkCodeShown(revealed);
                return true;
            }
            if (revealed && onCode(x, y)) {
                minecraft.keyboardHandler.setClipboard(DiscordLink.code());
                Cues.confirm();
                return true;
            }
        } else if (onButton(x, y)) {
            // Signed out or with a request already running, the click only plays a cue.
            if (MojangAuth.token() == null || DiscordLink.asking()) {
                Cues.nothingHappened();
                return true;
            }
            Cues.confirm();
            // The stamp is taken before generate so tick compares against the value from before
            // the click.
            revealed = false;
            pending = true;
            seenStamp = DiscordLink.stamp();
            DiscordLink.generate();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    private boolean onButton(int x, int y) {
        return x >= buttonX && x < buttonX + BUTTON_W && y >= buttonY && y < buttonY + BUTTON_H;
    }

    private boolean onCode(int x, int y) {
        return x >= codeX && x < codeX + CODE_W && y >= codeY && y < codeY + CODE_H;
    }

    private boolean onEye(int x, int y) {
        return x >= eyeX && x < eyeX + 23 && y >= eyeY && y < eyeY + 23;
    }

    private boolean onJoin(int x, int y) {
        // The join hit box reaches two pixels above the text and ten below its top.
        return x >= joinX && x < joinX + joinW && y >= joinY - 2 && y < joinY + 10;
    }

    private int backX() {
        return left + WIDTH + BACK_GAP;
    }

    private boolean onBack(int x, int y) {
        return x >= backX() && x < backX() + 23 && y >= top && y < top + 23;
    }

    @Override
    public void onClose() {
        // The back button also routes through here, so every exit clears an expired code before
        // returning to the parent.
        DiscordLink.forgetExpired();
        minecraft.gui.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
