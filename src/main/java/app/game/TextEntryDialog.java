package app.game;

import javax.microedition.lcdui.Graphics;

public final class TextEntryDialog {
    public int answer;
    public PinballCanvas host;
    public int mode;
    public TextRenderer renderer;
    public char[] text;
    public short[][] lines;
    public char[] title;
    public int width;
    public int offsetX;
    public int areaHeight;
    public int top;
    public int maxTextWidth;
    public int textX;
    public int innerHeight;
    public int textY;
    public int pendingAction;
    public int flags;
    public boolean showHint;
    public static final int bottomLineY;
    public static final int topLineY;
    public static final int bottomLineYNoTitle;
    public static final int topLineYNoTitle;
    public boolean scrolling;
    public int scrollOffset;
    public int visibleRows;
    private boolean running;

    static {
        bottomLineY = 313 - PinballCanvas.footerImage.getHeight();
        topLineY = 7 + PinballCanvas.headerImage.getHeight();
        bottomLineYNoTitle = 313 - PinballCanvas.footerImage.getHeight();
        topLineYNoTitle = 7 + PinballCanvas.headerImage.getHeight();
    }

    private TextEntryDialog(int p_mode, int p_type, char[] p_initialText, char[] p_title, TextRenderer p_renderer, PinballCanvas p_host, int p_flags) {
        this.answer = 0;
        this.mode = 0;
        this.text = "".toCharArray();
        this.width = 240;
        this.offsetX = 0;
        this.areaHeight = 0;
        this.top = 0;
        this.maxTextWidth = 0;
        this.textX = 0;
        this.innerHeight = 0;
        this.textY = 0;
        this.pendingAction = -1;
        this.scrolling = false;
        this.scrollOffset = 0;
        this.visibleRows = 0;
        this.mode = p_mode;
        this.text = p_initialText;
        this.title = p_title;
        this.flags = (byte)p_flags;
        this.renderer = p_renderer;
        this.host = p_host;
        switch (p_type) {
        case 0: {
            this.areaHeight = 225;
            this.top = 55;
            this.textX = this.offsetX + 5;
            this.textY = this.top + 5;
            this.maxTextWidth = this.width - 10;
            break;
        }
        case 1: {
            this.areaHeight = 225;
            this.top = 55;
            this.textX = this.offsetX + 5;
            this.textY = this.top + 5;
            this.maxTextWidth = this.width - 10;
            break;
        }
        case 3: {
            // wraps with the width still unset; the lines are wrapped again below
            this.lines = this.renderer.wrap(p_initialText, this.maxTextWidth);
            this.areaHeight = 320;
            this.top = 0;
            this.textX = 0;
            this.textY = 0;
            this.maxTextWidth = 240;
            break;
        }
        }
        this.innerHeight = this.areaHeight - 10;
        if (p_title != null && p_type == 1) {
            this.textY += 2;
            this.innerHeight -= 2;
        }
        this.lines = this.renderer.wrap(p_initialText, this.maxTextWidth);
        final int totalTextHeight = this.lines.length * (this.renderer.rowHeight + this.renderer.rowGap) - this.renderer.rowGap;
        this.pendingAction = -1;
        if (totalTextHeight > this.innerHeight) {
            this.scrolling = true;
        }
        this.visibleRows = this.innerHeight / (this.renderer.rowHeight + this.renderer.rowGap);
        if (this.scrolling) {
            this.textY += (this.innerHeight >> 1) - (this.visibleRows * (this.renderer.rowHeight + this.renderer.rowGap) >> 1);
            this.textY += this.renderer.rowGap;
        }
        else {
            this.textY += (this.innerHeight >> 1) - (this.visibleRows * (this.renderer.rowHeight + this.renderer.rowGap) >> 1);
        }
    }

    public final void paint(final Graphics g) {
        PinballCanvas.drawBackground(g);
        PinballCanvas.drawTitleBar(g, this.title == null ? "" : new String(this.title));
        final int rowStep = this.renderer.rowHeight + this.renderer.rowGap;
        g.setClip(0, 0, 240, 320);
        if (this.mode == 3) {
            final int editorHeight = 320 - PinballCanvas.headerImage.getHeight() - PinballCanvas.footerImage.getHeight();
            final int editorTop = PinballCanvas.headerImage.getHeight() + (editorHeight >> 1);
            final int textTop = editorTop - (rowStep * 3 >> 1);
            g.setClip(0, 0, 240, 320);
            this.renderer.drawTextBox(g, new String(this.text), this.textX, textTop, this.maxTextWidth, 50, 1);
            this.renderer.drawTextBox(g, PinballCanvas.keyMapper.buffer.toString(), this.textX + (this.maxTextWidth >> 1), textTop + 2 * rowStep, this.textX, 50, 1);
            if (this.showHint) {
                this.renderer.drawTextBox(g, PinballCanvas.langStrings[40], 0, textTop + 3 * rowStep + rowStep, 240, 50, 1);
            }
        }
        else {
            if (this.scrolling) {
                this.renderer.drawLines(g, this.text, this.lines, this.textX, this.textY - this.scrollOffset % rowStep, this.maxTextWidth - 5, 1, this.scrollOffset / rowStep, this.visibleRows + 1);
            }
            else {
                this.renderer.drawTextBox(g, new String(this.text), this.textX, this.textY, this.maxTextWidth, this.innerHeight, 3);
            }
            g.setColor(-16777216);
            if (this.scrolling) {
                int topArrowY;
                int bottomArrowY;
                if (this.title != null) {
                    topArrowY = TextEntryDialog.topLineY;
                    bottomArrowY = TextEntryDialog.bottomLineY;
                }
                else {
                    topArrowY = TextEntryDialog.topLineYNoTitle;
                    bottomArrowY = TextEntryDialog.bottomLineYNoTitle;
                }
                g.setColor(16776960);
                for (int i = 0; i < 5; ++i) {
                    final int offset = 9 - 2 * i;
                    final int x = 240 - offset >> 1;
                    g.drawLine(x, topArrowY - i, x + offset, topArrowY - i);
                    g.drawLine(x, bottomArrowY + i, x + offset, bottomArrowY + i);
                }
            }
        }
        if (this.mode == 3) {
            final int length = PinballCanvas.keyMapper.buffer.length();
            this.flags = 0;
            if (length == 0) {
                this.flags |= 0x4;
            }
            else if (length < 3) {
                this.flags |= 0x8;
            }
            else {
                this.flags |= 0x9;
            }
        }
        PinballCanvas.drawFooter(g);
        if (this.mode != 2) {
            PinballCanvas.drawButtons(g, this.flags);
        }
    }

    public static String editText(final String text, final TextRenderer textRenderer, final PinballCanvas host) {
        host.dialog = new TextEntryDialog(3, 0, text.toCharArray(), "".toCharArray(), textRenderer, host, 1);
        PinballCanvas.keyMapper.setEditingText(true);
        if (PinballCanvas.keyMapper.buffer.length() > 0) {
            PinballCanvas.keyMapper.buffer.delete(0, PinballCanvas.keyMapper.buffer.length());
        }
        host.dialog.runLoop();
        PinballCanvas.keyMapper.setEditingText(false);
        host.dialog = null;
        System.gc();
        return PinballCanvas.keyMapper.buffer.toString();
    }

    public static int runDialog(final int mode, final int dialogType, final char[] text, final char[] title, final TextRenderer renderer, final PinballCanvas host, final int flags) {
        host.dialog = new TextEntryDialog(mode, dialogType, text, title, renderer, host, flags);
        PinballCanvas.keyMapper.reset();
        host.dialog.runLoop();
        final int result = host.dialog.answer;
        host.dialog = null;
        System.gc();
        return result;
    }

    public static void waitForThread(final char[] text, final TextRenderer textRenderer, final Thread thread, final PinballCanvas host) throws Exception {
        host.dialog = new TextEntryDialog(2, 0, text, "".toCharArray(), textRenderer, host, -1);
        host.repaint();
        host.serviceRepaints();
        thread.join();
        host.dialog = null;
        System.gc();
    }

    private void handleScroll() {
        if (!this.scrolling) {
            return;
        }
        if (this.pendingAction == 1) {
            this.scrollDown();
        }
        else if (this.pendingAction == 2) {
            this.scrollUp();
        }
    }

    private void handleKeys() {
        if (PinballCanvas.keyMapper == null) {
            return;
        }
        final char key = PinballCanvas.keyMapper.nextKey();
        switch (PinballCanvas.keyMapper.keyState) {
        case 0: {
            switch (key) {
            case '\u0005':
            case '2': {
                this.pendingAction = -1;
                break;
            }
            case '\u0006':
            case '8': {
                this.pendingAction = -1;
                break;
            }
            }
            this.handleKey(key);
            PinballCanvas.keyMapper.keyState = -100;
            break;
        }
        case 1: {
            switch (key) {
            case '\u0005':
            case '2': {
                this.pendingAction = -1;
                break;
            }
            case '\u0006':
            case '8': {
                this.pendingAction = -1;
                break;
            }
            }
            this.host.onKeyRelease(key);
            PinballCanvas.keyMapper.keyState = -100;
            break;
        }
        }
        // past 14 characters the newest one replaces the previous last one
        if (this.mode == 3 && PinballCanvas.keyMapper.buffer.length() > 14) {
            PinballCanvas.keyMapper.buffer.setCharAt(PinballCanvas.keyMapper.buffer.length() - 2, PinballCanvas.keyMapper.buffer.charAt(PinballCanvas.keyMapper.buffer.length() - 1));
            PinballCanvas.keyMapper.backspace();
        }
    }

    private void handleKey(final char key) {
        this.showHint = false;
        switch (key) {
            case '\0':
            case '\u0002':
            case '5': {
                switch (this.mode) {
                    case 0: {
                        this.running = false;
                        break;
                    }
                    case 1: {
                        this.answer = 1;
                        this.running = false;
                        break;
                    }
                    case 3: {
                        if (PinballCanvas.keyMapper.buffer.length() >= 3 && PinballCanvas.keyMapper.buffer.length() <= 14) {
                            this.running = false;
                            break;
                        }
                        if (PinballCanvas.keyMapper.buffer.length() < 3) {
                            this.showHint = true;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case '\u0001': {
                switch (this.mode) {
                    case 0: {
                        this.running = false;
                        break;
                    }
                    case 3: {
                        if (PinballCanvas.keyMapper.buffer.length() > 0) {
                            PinballCanvas.keyMapper.backspace();
                            break;
                        }
                        this.running = false;
                        break;
                    }
                    case 1: {
                        this.answer = 2;
                        this.running = false;
                        break;
                    }
                }
                break;
            }
            case '2':
            case '\u0005': {
                if (this.scrolling) {
                    this.pendingAction = 2;
                    this.scrollUp();
                    break;
                }
                break;
            }
            case '\u0006':
            case '8': {
                if (this.scrolling) {
                    this.pendingAction = 1;
                    this.scrollDown();
                    break;
                }
                break;
            }
            case '\t': {
                if (this.mode == 3 && PinballCanvas.keyMapper.buffer.length() > 0) {
                    PinballCanvas.keyMapper.backspace();
                    break;
                }
                break;
            }
        }
    }

    private void scrollDown() {
        this.scrollOffset += 5;
        if (this.scrollOffset >= (this.lines.length - this.visibleRows) * (this.renderer.rowHeight + this.renderer.rowGap)) {
            this.scrollOffset = (this.lines.length - this.visibleRows) * (this.renderer.rowHeight + this.renderer.rowGap);
        }
    }

    private void scrollUp() {
        this.scrollOffset -= 5;
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }

    private void runLoop() {
        PinballCanvas.keyMapper.reset();
        PinballCanvas.frameTime = System.currentTimeMillis();
        PinballCanvas.frameDebt = 0;
        this.running = true;
        while (this.running) {
            PinballCanvas.repaintNeeded = false;
            final int elapsed = (int)(PinballCanvas.frameDebt + PinballCanvas.elapsedFrameTime());
            PinballCanvas.frameDebt = elapsed;
            while (PinballCanvas.frameDebt > 40 && this.running) {
                PinballCanvas.repaintNeeded = true;
                this.handleScroll();
                PinballCanvas.frameDebt -= 40;
            }
            if (PinballCanvas.repaintNeeded) {
                this.host.repaint();
                this.host.serviceRepaints();
            }
            try {
                Thread.sleep(5L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.handleKeys();
        }
        PinballCanvas.keyMapper.reset();
    }
}
