/*
 * The race game's engine: one canvas with its frame loop, and the static services every part of
 * game 1 calls. RMIDlet starts it with setState(1); it then holds the one GameMenu (formListener),
 * runs the tasks posted with setScreen through GameMenu.onCommand, step after step, and every frame
 * calls GameMenu.tick and GameMenu.paintScreen and draws the soft-key labels through
 * GameMenu.drawLabel. Resource id N is the jar file /r/N.png (an image), /r/N.bin, /r/N.txt or
 * /r/N.mid (bytes); /r/N.<language code>.<ext> is tried first. Texts are resource 31 (lines
 * "id=text"), the language table resource 30 (lines "name|code|select|title|back"), the sprite
 * frames resource 13 (lines "frame sheet w h anchorX anchorY srcX srcY") and a font resource holds
 * "face style size" of a phone font.
 */
import com.cyreria.core.GameMidlet;
import com.cyreria.core.Lifecycle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class Engine extends Canvas implements Runnable
{
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Milliseconds between the last two frames.
     */
    public static int frameTimeMs;
    /**
     * The one GameMenu: FormLayout sends it its focus changes, actions and paint parts.
     */
    public static GameMenu formListener;
    public static Lifecycle activeMidlet;
    public static boolean stateChanged;
    public static boolean canvasClosing;
    /**
     * True while the game runs; reset clears it and the loop then ends the game.
     */
    public static boolean enabled;
    private static Engine canvas;
    private static Thread loop;
    private static Image buffer;
    private static Graphics screen;
    private static Graphics target;
    private static final Object lock = new Object();
    private static int delay = 50;
    private static long lastFrame;
    private static int redraw;
    private static boolean loading;
    private static int task = -1;
    private static int step;
    private static final Vector tasks = new Vector();
    private static int heldKeys;
    private static final String softText[] = new String[2];
    private static final int softMode[] = new int[2];
    private static final Hashtable resources = new Hashtable();
    private static final Object NONE = new Object();
    private static Hashtable texts;
    private static Hashtable frames;
    private static final Hashtable fonts = new Hashtable();
    private static String languages[][];
    private static int language;
    private static Font font = Font.getDefaultFont();
    private static int fontMode = 1;
    private static final int fontColors[] = new int[2];
    private static boolean soundOn = true;
    private static final Hashtable players = new Hashtable();
    private static Player music;

    private Engine()
    {
        setFullScreenMode(true);
    }

    /**
     * 1 is the first start: the canvas is created, shown and its loop started, and GameMenu begins
     * with its start-up set. 4 pauses: progress is saved, a race is left and sounds stop; the loop
     * ends as RMIDlet sets canvasClosing. 5 resumes: the canvas is shown again and the loop goes on.
     */
    public static void setState(int newState)
    {
        if(newState == 1)
        {
            byte saved[] = loadData("S");
            soundOn = saved == null || saved[0] != 0;
            canvas = new Engine();
            formListener = new GameMenu();
            GameMidlet.instance.showDisplayable(canvas);
            canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
            formListener.onSoftKey(1);
            start();
        } else
        if(newState == 4)
        {
            formListener.saveGame();
            formListener.onSoftKey(3);
            stopAllSounds();
        } else
        if(newState == 5)
        {
            canvasClosing = false;
            stateChanged = true;
            GameMidlet.instance.showDisplayable(canvas);
            start();
        }
    }

    /**
     * Starts the loop, unless the loop of before a short pause is still running.
     */
    private static void start()
    {
        enabled = true;
        lastFrame = System.currentTimeMillis();
        if(loop == null || !loop.isAlive())
        {
            loop = new Thread(canvas);
            loop.start();
        }
    }

    public void run()
    {
        while(enabled && !canvasClosing)
        {
            long begin = System.currentTimeMillis();
            synchronized(lock)
            {
                runFrame();
            }
            // Outside the lock: the paint runs on the event thread, which may wait for the lock
            // in keyPressed.
            canvas.serviceRepaints();
            long wait = delay - (System.currentTimeMillis() - begin);
            try
            {
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch(InterruptedException e) { }
        }
        if(!enabled && activeMidlet != null)
        {
            formListener.saveGame();
            stopAllSounds();
            clearSounds();
            tasks.removeAllElements();
            task = -1;
            Lifecycle midlet = activeMidlet;
            activeMidlet = null;
            midlet.exit();
        }
    }

    /**
     * One frame: the next step of the running task, GameMenu's tick, then the screen.
     */
    private static void runFrame()
    {
        long now = System.currentTimeMillis();
        frameTimeMs = (int)(now - lastFrame);
        lastFrame = now;
        if(stateChanged)
        {
            stateChanged = false;
            redraw |= 2;
        }
        if(task < 0 && tasks.size() > 0)
        {
            task = ((Integer)tasks.elementAt(0)).intValue();
            tasks.removeElementAt(0);
            step = 0;
        }
        boolean begun = task >= 0 && step == 0;
        if(task >= 0)
        {
            step = formListener.onCommand(task, step);
            if(step == 0)
            {
                task = -1;
                loading = false;
            }
        }
        // A task that goes on after its first step skips this frame's tick and paint: leaving a
        // race frees the race's buffer at step 0 and leaves the race's state at step 1.
        if(enabled && !(begun && task >= 0))
        {
            formListener.tick(frameTimeMs);
            paintFrame();
        }
    }

    private static void paintFrame()
    {
        screen.setClip(0, 0, screenWidth, screenHeight);
        if((redraw & 2) != 0)
        {
            screen.setColor(0);
            screen.fillRect(0, 0, screenWidth, screenHeight);
            redraw = 0;
        }
        formListener.paintScreen(frameTimeMs, loading && task >= 0 ? 2 : 1);
        screen.setClip(0, 0, screenWidth, screenHeight);
        for(int slot = 0; slot < 2; slot++)
        {
            if(softText[slot] != null || softMode[slot] == 1)
                formListener.drawLabel(slot, softText[slot], softMode[slot], slot == 0 ? 2 : screenWidth - 2, screenHeight - 2, slot == 0 ? Graphics.BOTTOM | Graphics.LEFT : Graphics.BOTTOM | Graphics.RIGHT);
        }
        canvas.repaint();
    }

    protected void paint(Graphics g)
    {
        if(buffer != null)
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void sizeChanged(int width, int height)
    {
        if(buffer != null && width == screenWidth && height == screenHeight)
            return;
        screenWidth = width;
        screenHeight = height;
        buffer = Image.createImage(width, height);
        screen = buffer.getGraphics();
    }

    /**
     * Digits give 10 to 19, the soft keys 5 and 6, the clear key 24, and the game actions up,
     * down, left, right and fire 1, 2, 3, 4 and 7.
     */
    private int toKey(int code)
    {
        if(code >= KEY_NUM0 && code <= KEY_NUM9)
            return 10 + code - KEY_NUM0;
        if(code == -6)
            return 5;
        if(code == -7)
            return 6;
        if(code == -8)
            return 24;
        switch(getGameAction(code))
        {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 3;
        case RIGHT:
            return 4;
        case FIRE:
            return 7;
        }
        return 0;
    }

    protected void keyPressed(int code)
    {
        int key = toKey(code);
        if(key == 0)
            return;
        synchronized(lock)
        {
            heldKeys |= 1 << key;
            if(enabled)
                formListener.handleKey(key);
        }
    }

    protected void keyReleased(int code)
    {
        heldKeys &= ~(1 << toKey(code));
    }

    public static boolean isKeyHeld(int key)
    {
        return (heldKeys & 1 << key) != 0;
    }

    public static void setDelay(int ms)
    {
        delay = ms;
    }

    /**
     * Posts a task: once the tasks before it are done, GameMenu.onCommand(task, 0) runs, then
     * onCommand(task, step) with each step it returns, one a frame, until it returns 0.
     */
    public static void setScreen(int newTask)
    {
        tasks.addElement(new Integer(newTask));
    }

    /**
     * 1 shows the loading bar (GameMenu's paint pass 2) until the running task is done.
     */
    public static void setFlag(int flag)
    {
        loading = flag == 1;
    }

    /**
     * Flag 2 clears the whole screen before the next frame is painted.
     */
    public static void setLayoutMode(int flags)
    {
        redraw |= flags;
    }

    /**
     * Paints a frame now, so a new screen shows without waiting for the loop.
     */
    public static void commitScreen()
    {
        if(screen != null)
            paintFrame();
    }

    /**
     * Ends the game: the loop stops and hands control back to the launcher through RMIDlet.
     */
    public static void reset()
    {
        enabled = false;
    }

    public static Graphics getGraphics()
    {
        return target != null ? target : screen;
    }

    /**
     * Sprites and texts are drawn on g instead of the screen until it is set back to null.
     */
    public static void setGraphics(Graphics g)
    {
        target = g;
    }

    public static int getViewWidth()
    {
        return canvas.getWidth();
    }

    public static int getViewHeight()
    {
        return canvas.getHeight();
    }

    public static void storeRect(int x, int y, int width, int height, int rect[])
    {
        rect[0] = x;
        rect[1] = y;
        rect[2] = width;
        rect[3] = height;
    }

    public static void setSoftKey(int slot, String text, int mode)
    {
        softText[slot] = text;
        softMode[slot] = text == null ? 0 : mode;
    }

    /**
     * Clears both soft-key labels.
     */
    public static void stopMusic()
    {
        setSoftKey(0, null, 0);
        setSoftKey(1, null, 0);
    }

    public static void loadSound(int id)
    {
        Integer key = new Integer(id);
        if(resources.containsKey(key))
            return;
        Object data = NONE;
        String types[] = {"png", "bin", "txt", "mid"};
        for(int i = 0; i < types.length && data == NONE; i++)
        {
            byte bytes[] = read(id, types[i]);
            if(bytes != null)
                data = i == 0 ? (Object)Image.createImage(bytes, 0, bytes.length) : bytes;
        }
        resources.put(key, data);
        changed();
    }

    public static void unloadSound(int id)
    {
        resources.remove(new Integer(id));
        changed();
    }

    /**
     * Unloads every resource.
     */
    public static void clearSounds()
    {
        resources.clear();
        changed();
    }

    public static boolean isLoaded(int id)
    {
        return resources.containsKey(new Integer(id));
    }

    public static Object getResource(int id)
    {
        Object data = resources.get(new Integer(id));
        return data == NONE ? null : data;
    }

    private static void changed()
    {
        texts = null;
        frames = null;
        fonts.clear();
    }

    private static byte[] read(int id, String type)
    {
        try
        {
            InputStream in = null;
            if(languages != null && language < languages.length)
                in = Engine.class.getResourceAsStream("/r/" + id + "." + languages[language][1] + "." + type);
            if(in == null)
                in = Engine.class.getResourceAsStream("/r/" + id + "." + type);
            if(in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte chunk[] = new byte[1024];
            for(int n; (n = in.read(chunk)) > 0;)
                out.write(chunk, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch(Exception e)
        {
            return null;
        }
    }

    /**
     * The lines of a text resource that are neither empty nor comments, split at sep.
     */
    private static Vector lines(int id, char sep)
    {
        Vector rows = new Vector();
        byte data[] = (byte[])getResource(id);
        if(data == null)
            return rows;
        String text;
        try
        {
            text = new String(data, "UTF-8");
        }
        catch(Exception e)
        {
            text = new String(data);
        }
        for(int start = 0; start < text.length();)
        {
            int end = text.indexOf('\n', start);
            if(end < 0)
                end = text.length();
            String line = text.substring(start, end).trim();
            start = end + 1;
            if(line.length() == 0 || line.charAt(0) == '#')
                continue;
            Vector fields = new Vector();
            for(int from = 0;;)
            {
                int to = line.indexOf(sep, from);
                fields.addElement(line.substring(from, to < 0 ? line.length() : to).trim());
                if(to < 0)
                    break;
                from = to + 1;
            }
            String row[] = new String[fields.size()];
            fields.copyInto(row);
            rows.addElement(row);
        }
        return rows;
    }

    /**
     * Text id in the current language, or null while the texts are not loaded. "\n" in a text
     * starts a new line.
     */
    public static String getText(int id)
    {
        if(texts == null)
        {
            texts = new Hashtable();
            Vector rows = lines(31, '=');
            for(int i = 0; i < rows.size(); i++)
            {
                String row[] = (String[])rows.elementAt(i);
                StringBuffer text = new StringBuffer();
                for(int k = 1; k < row.length; k++)
                    text.append(k > 1 ? "=" : "").append(row[k]);
                String line = text.toString();
                for(int k; (k = line.indexOf("\\n")) >= 0;)
                    line = line.substring(0, k) + '\n' + line.substring(k + 2);
                texts.put(new Integer(Integer.parseInt(row[0])), line);
            }
        }
        return (String)texts.get(new Integer(id));
    }

    /**
     * Text id with {0}, {1}, ... replaced by args.
     */
    public static String getFormattedText(int id, String args[])
    {
        String text = getText(id);
        if(text == null)
            return null;
        for(int i = 0; i < args.length; i++)
        {
            String mark = "{" + i + "}";
            for(int k; (k = text.indexOf(mark)) >= 0;)
                text = text.substring(0, k) + args[i] + text.substring(k + mark.length());
        }
        return text;
    }

    /**
     * The language table, one row per language: name, locale code, select, title and back in
     * that language; null while resource 30 is not loaded.
     */
    public static String[][] getMenuEntries()
    {
        if(getResource(30) == null)
            return null;
        Vector rows = lines(30, '|');
        languages = new String[rows.size()][];
        rows.copyInto(languages);
        return languages;
    }

    /**
     * Number of languages.
     */
    public static int getSoundCount()
    {
        String entries[][] = getMenuEntries();
        return entries == null ? 0 : entries.length;
    }

    public static int getLanguageIndex()
    {
        return language;
    }

    public static void setLanguage(int index)
    {
        language = index;
        texts = null;
    }

    private static int[] frame(int id)
    {
        if(frames == null)
        {
            frames = new Hashtable();
            Vector rows = lines(13, ' ');
            for(int i = 0; i < rows.size(); i++)
            {
                String row[] = (String[])rows.elementAt(i);
                int values[] = new int[row.length - 1];
                for(int k = 1; k < row.length; k++)
                    values[k - 1] = Integer.parseInt(row[k]);
                frames.put(new Integer(Integer.parseInt(row[0])), values);
            }
        }
        return (int[])frames.get(new Integer(id));
    }

    /**
     * k 0 and 1 give the frame's width and height, 2 and 3 its anchor, 4 and 5 its place in the
     * sheet; 0 for an unknown frame.
     */
    public static int getSpriteMetric(int id, int k)
    {
        int values[] = frame(id);
        return values == null ? 0 : values[k + 1];
    }

    /**
     * Draws the frame with its anchor at (x, y), once its sheet is loaded.
     */
    public static void drawSprite(int x, int y, int id)
    {
        int values[] = frame(id);
        Object sheet;
        if(values == null || !((sheet = getResource(values[0])) instanceof Image))
            return;
        getGraphics().drawRegion((Image)sheet, values[5], values[6], values[1], values[2], 0, x - values[3], y - values[4], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the frame placed by a Graphics anchor instead of its own.
     */
    public static void drawTileFrame(int x, int y, int anchor, int id)
    {
        int width = getSpriteMetric(id, 0);
        int height = getSpriteMetric(id, 1);
        if((anchor & Graphics.HCENTER) != 0)
            x -= width >> 1;
        else
        if((anchor & Graphics.RIGHT) != 0)
            x -= width;
        if((anchor & Graphics.VCENTER) != 0)
            y -= height >> 1;
        else
        if((anchor & Graphics.BOTTOM) != 0)
            y -= height;
        drawSprite(x + getSpriteMetric(id, 2), y + getSpriteMetric(id, 3), id);
    }

    private static Font font(int id)
    {
        Integer key = new Integer(id);
        Font loaded = (Font)fonts.get(key);
        if(loaded == null)
        {
            Vector rows = lines(id, ' ');
            if(id < 0 || rows.size() == 0)
                return Font.getDefaultFont();
            String spec[] = (String[])rows.elementAt(0);
            loaded = Font.getFont(Integer.parseInt(spec[0]), Integer.parseInt(spec[1]), Integer.parseInt(spec[2]));
            fonts.put(key, loaded);
        }
        return loaded;
    }

    /**
     * Mode bit 1 draws the text in colour slot 0, bit 2 a shadow in slot 1 under it.
     */
    public static void selectFont(int id, int mode)
    {
        font = font(id);
        fontMode = mode;
    }

    public static void setParam(int slot, int rgb)
    {
        fontColors[slot] = rgb;
    }

    public static int getFontHeight(int id)
    {
        return font(id).getHeight();
    }

    public static int getStringWidth(int id, String text, int offset, int length)
    {
        return font(id).substringWidth(text, offset, length);
    }

    public static void drawString(String text, int offset, int length, int x, int y, int anchor)
    {
        Graphics g = getGraphics();
        g.setFont(font);
        if((anchor & Graphics.VCENTER) != 0)
        {
            y -= font.getHeight() >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        if((fontMode & 2) != 0)
        {
            g.setColor(fontColors[1]);
            g.drawSubstring(text, offset, length, x + 1, y + 1, anchor);
        }
        if((fontMode & 1) != 0)
        {
            g.setColor(fontColors[0]);
            g.drawSubstring(text, offset, length, x, y, anchor);
        }
    }

    public static boolean isSoundOn()
    {
        return soundOn;
    }

    /**
     * Turning sound off stops what plays; the setting is saved in record "S".
     */
    public static void setSoundOn(boolean on)
    {
        soundOn = on;
        if(!on)
            stopAllSounds();
        saveData("S", new byte[] {
            (byte)(on ? 1 : 0)
        });
    }

    /**
     * Mode 0 readies the cached players for playing; mode 1 closes those not playing, to free
     * their memory.
     */
    public static void setMusic(int mode)
    {
        for(Enumeration e = players.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            Player player = (Player)players.get(key);
            try
            {
                if(mode == 0)
                    player.prefetch();
                else
                if(player != music)
                {
                    player.close();
                    players.remove(key);
                }
            }
            catch(Exception ex) { }
        }
    }

    /**
     * Plays sound resource id (MIDI, /r/id.mid) through JSR-135, loops times or forever for -1,
     * instead of the sound playing before; nothing while sound is off.
     */
    public static void playSound(int id, int loops)
    {
        if(!soundOn)
            return;
        stopAllSounds();
        try
        {
            Integer key = new Integer(id);
            Player player = (Player)players.get(key);
            if(player == null)
            {
                byte data[] = read(id, "mid");
                if(data == null)
                    return;
                player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                player.realize();
                players.put(key, player);
            }
            player.setLoopCount(loops);
            try { player.setMediaTime(0); } catch(Exception e) { }
            player.start();
            music = player;
        }
        catch(Exception e) { }
    }

    public static void stopAllSounds()
    {
        if(music == null)
            return;
        try
        {
            music.stop();
        }
        catch(Exception e) { }
        music = null;
    }

    /**
     * The bytes of the first record of store name, or null when there are none.
     */
    public static byte[] loadData(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte data[] = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    public static void saveData(String name, byte data[])
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(name, true);
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            try
            {
                if(store != null)
                    store.closeRecordStore();
            }
            catch(Exception ex) { }
        }
    }
}
