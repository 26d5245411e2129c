/*
 * Boots the game and holds most of its static services: on construction it creates the canvas,
 * fills the canvas color and font tables from resources, starts the canvas thread, loads the
 * settings record and sets the canvas to state 1. A language layer reads the /ldf header, picks a
 * language, and parses per-section string files into sectionStrings, which getString indexes with
 * a packed section/index key. A sound layer maps sound ids to rows of soundTable, loads Sound
 * objects on demand into shared slots, and lets priorities decide which sounds may interrupt
 * others. A menu layer interprets the rows of scriptTable as scenes: openScene and enterScene
 * prepare texts, drawMenu renders them, and the move and activate methods handle input.
 * sceneHistory holds scene and selection pairs for going back, and a four-byte settings record in
 * record store 0 holds the sound toggles.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

// A MIDP MIDlet that hosts the game: loads resources, manages language/strings, the sound engine
// entry points, record store persistence, menu scripts and scene flow, and boots the GameCanvas.
public class GameMidlet extends MIDlet implements CommandListener, SoundListener
{
    static GameCanvas canvas = null;
    static GameMidlet instance = null;

    /**
     * Runs the whole start-up sequence; startApp does nothing, so a resume after pause repeats
     * none of these steps.
     */
    public GameMidlet()
    {
        instance = this;  // static reference to the running instance

        // The null check keeps a second construction from creating another canvas and thread,
        // because canvas is static and outlives the instance.
        if (canvas == null)
        {
            canvas = new GameCanvas(this);
            // Colors and fonts go into static fields of GameCanvas before the canvas is made
            // current and before its thread runs, so both are in place by then.
            GameCanvas.colors = loadColors();
            GameCanvas.fonts = loadFonts();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.gameThread = new Thread(canvas);
            canvas.gameThread.start();
            // Settings are read after the thread has started but before the state change, so the
            // canvas does not get state 1 until the sound toggles are loaded.
            loadSettings();
            canvas.setState(1);
        }
    }

    /**
     * Left empty because all set-up happens in the constructor; this is also called again after
     * pauseApp, where nothing needs redoing.
     */
    protected void startApp()
    {
    }

    /**
     * Ignores the unconditional flag and always ends the MIDlet; executeCommand calls this for its
     * quit command.
     */
    public void destroyApp(boolean flag)
    {
        notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable)
    {
    }

    /**
     * Forwards the system pause to the canvas, but only once the constructor has created it.
     */
    public void pauseApp()
    {
        if (canvas != null)
        {
            canvas.pauseGame();
        }
    }

    /**
     * Resolves the name through Class.getResourceAsStream, so a name without a leading slash such
     * as "c" is looked up relative to this class's package. Every failure, whether an exception or
     * a missing resource, comes out as a NullPointerException; the loaders catch Exception and
     * fall back to their defaults.
     */
    public static DataInputStream openResource(String resource) throws NullPointerException
    {
        DataInputStream in = null;

        try
        {
            InputStream raw = instance.getClass().getResourceAsStream(resource);

            if (raw != null)
            {
                in = new DataInputStream(raw);
            }
        }
        catch (Exception exception)
        {
        }

        // A missing resource gives a null stream without any exception, so this check turns both
        // failure paths into the same thrown exception.
        if (in == null)
        {
            throw new NullPointerException();
        }

        return in;
    }

    /**
     * Copies the whole stream into a byte array one byte at a time until read returns -1. If
     * reading fails midway, the bytes already read are discarded and null is returned. The stream
     * is not closed here; prepareSound closes it afterwards.
     */
    public static byte[] readAll(InputStream in)
    {
        byte[] data = null;

        try
        {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();

            // Reading single bytes is the slow path, but it needs no size in advance, which suits
            // resources of unknown length.
            for (int i = in.read(); i >= 0; i = in.read())
            {
                bout.write(i);
            }

            data = bout.toByteArray();
        }
        catch (Exception exception)
        {
        }

        return data;
    }

    /**
     * Fills dest[0..destLen) in chunks of at most 1023 bytes and returns the number of bytes
     * stored. It stops early at end of stream or when a read returns 0. For example, destLen 2500
     * takes reads of 1023, 1023 and 454. Callers compare the result with the expected length to
     * detect a short resource. Errors are swallowed, so despite the throws clause the partial
     * count is returned.
     */
    public static int readFully(InputStream in, byte[] dest, int destLen) throws Exception
    {
        int chunk = 1023;
        int read = 0;

        try
        {
            int got;

            do
            {
                if (read >= destLen)
                {
                    break;
                }

                // The request is clamped to what is still missing, so the last read never writes
                // past destLen.
                got = in.read(dest, read, ((chunk > destLen - read) ? destLen - read : chunk));

                if (got < 0)
                {
                    // End of stream before the expected length
                    break;
                }

                read += got;
            }
            while (got != 0);
        }
        catch (Exception exception)
        {
        }

        // A result below destLen means end of stream, a zero-length read or an I/O error.
        return read;
    }

    /**
     * Greedy word wrap. The text is cut into words, each ending at its first wrap character, with
     * that character kept. Words are appended to the current line while the line still fits and
     * has no newline in it. Finished lines are collected in allLines separated by '\n', then split
     * into an array of lineCount + 1 entries, each trimmed and, when asked, prefixed with
     * indentSpaces spaces. lineCount is counted separately from the separators, so the two must be
     * kept in step when changing the break rules.
     */
    public static String[] wrapText(String text, Font font, int maxWidth, int indentSpaces)
    {
        int currentLineWidth = 0;
        int lineCount = 0;

        String currentLine = "";
        String allLines = "";
        String remainingText = text;

        // The indent is reserved out of the width up front. For example, 2 spaces of 3 px each
        // shrink a 100 px width to 94 px, and the same spaces are prepended to every output line
        // at the end.
        if (indentSpaces > 0)
        {
            maxWidth -= indentSpaces * font.charWidth(' ');
        }

        while (remainingText.length() > 0)
        {
            // Finds the earliest wrap character of any kind. In "Hello, world" the comma at 5 wins
            // over the space at 6, so the word is "Hello," and the remainder is " world"; the next
            // pass then takes the lone " " as its own word.
            int wordBreakPos = remainingText.length();

            for (int i = 0; i < wrapChars.length; i++)
            {
                int found = remainingText.indexOf(wrapChars[i]);

                if (found < wordBreakPos && found != -1)
                {
                    wordBreakPos = found;
                }
            }

            String word;

            // No wrap character is left, so the whole remainder becomes the last word and the loop
            // ends after this pass.
            if (wordBreakPos == remainingText.length())
            {
                word = remainingText.substring(0, wordBreakPos);
                remainingText = "";
            }
            else
            {
                // The word includes its closing wrap character, so punctuation stays on the line
                // with the word before it.
                word = remainingText.substring(0, wordBreakPos + 1);
                remainingText = remainingText.substring(wordBreakPos + 1, remainingText.length());
            }

            int wordWidth;

            // One-character words, typically a lone space or newline, are measured as they are;
            // longer words are measured without their surrounding whitespace, so a trailing space
            // never pushes a word onto the next line.
            if (word.length() <= 1)
            {
                wordWidth = font.charsWidth(word.toCharArray(), 0, word.length());
            }
            else
            {
                wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
            }

            // A word that had whitespace trimmed adds one space width to the running width once it
            // is placed, but that space is not part of the fit test for the word itself.
            int extraSpaceWidth = 0;

            if (word.trim().length() != word.length())
            {
                extraSpaceWidth = font.charWidth(' ');
            }

            // The test uses a strict <, so a word that would exactly reach maxWidth starts a new
            // line. A newline already in the current line forces a break, which makes explicit
            // '\n' characters start new lines.
            if (currentLineWidth + wordWidth < maxWidth && currentLine.indexOf('\n') == -1)
            {
                currentLine = currentLine + word;
                currentLineWidth += wordWidth + extraSpaceWidth;
            }
            else
            {
                // A single word wider than the whole line cannot move to a fresh line and fit, so
                // it is cut at character boundaries.
                if (wordWidth > maxWidth)
                {
                    int charIndex = 0;

                    // Split a word wider than the line across as many lines as it needs
                    while (charIndex < word.length())
                    {
                        if (currentLineWidth + font.charWidth(word.charAt(charIndex)) < maxWidth)
                        {
                            currentLineWidth += font.charWidth(word.charAt(charIndex));
                            charIndex++;
                            continue;
                        }

                        // With charIndex characters fitting, the first charIndex - 1 go onto the
                        // current line and the rest stays in word. For example, if 5 characters
                        // fit, 4 are placed and the word continues from index 4.
                        if (charIndex > 1)
                        {
                            currentLine = currentLine + word.substring(0, charIndex - 1);
                            word = word.substring(charIndex - 1, word.length());
                            wordWidth = font.charsWidth(word.trim().toCharArray(), 0, word.trim().length());
                        }

                        // The remaining piece now fits on a line of its own. The current line is
                        // flushed, the piece becomes the new current line, and the inner loop
                        // ends.
                        if (wordWidth < maxWidth)
                        {
                            // A line that starts with '\n' adds an extra count, because the
                            // newline itself closed an empty line before it.
                            if (currentLine.indexOf('\n') == 0)
                            {
                                lineCount++;
                            }

                            allLines = allLines + currentLine;

                            // A separator is added only if the line has no newline of its own or
                            // begins with one, so an embedded newline is not doubled.
                            if (currentLine.indexOf('\n') == -1 || currentLine.indexOf('\n') == 0)
                            {
                                allLines = allLines + '\n';
                            }

                            currentLine = word;
                            currentLineWidth = wordWidth + extraSpaceWidth;
                            lineCount++;
                            break;
                        }

                        // The piece is still wider than a line. The current line is flushed and
                        // the character scan restarts from 0 on an empty line, placing one more
                        // line's worth of characters per round.
                        if (currentLine.indexOf('\n') == 0)
                        {
                            lineCount++;
                        }

                        allLines = allLines + currentLine;

                        if (currentLine.indexOf("\n") == -1 || currentLine.indexOf('\n') == 0)
                        {
                            allLines = allLines + '\n';
                        }

                        currentLine = "";
                        lineCount++;
                        currentLineWidth = 0;
                        charIndex = 0;
                    }
                }
                else
                {
                    // Normal wrap. Any pending line is flushed, and the word becomes the start of
                    // the next line together with its width.
                    if (currentLine.length() > 0)
                    {
                        allLines = allLines + currentLine;

                        // When the word itself begins with '\n', that newline already separates
                        // the lines, so no separator is added here.
                        if (currentLine.indexOf('\n') == -1 && word.indexOf('\n') != 0)
                        {
                            allLines = allLines + '\n';
                        }

                        // Decides whether this flush counts as a new line. A word starting with
                        // '\n' counts only when another newline follows directly or the flushed
                        // line already held one, matching how separators were added above.
                        if (word.indexOf('\n') != 0 || (remainingText.indexOf('\n') == 0 && word.indexOf('\n') == 0) || currentLine.indexOf('\n') != -1)
                        {
                            lineCount++;
                        }
                    }

                    currentLine = word;
                    currentLineWidth = wordWidth + extraSpaceWidth;
                }
            }

            // Nothing flushes the last line once the text runs out, so it is appended here without
            // a trailing separator.
            if (remainingText.length() == 0 && word.length() > 0)
            {
                allLines = allLines + currentLine;
            }
        }

        // The array has one more slot than counted breaks, since n breaks give n + 1 lines.
        String[] tmpAllLines = new String[lineCount + 1];
        String indentString = "";

        // Build indent string for the indented paragraphs.
        if (indentSpaces > 0)
        {
            for (int s = 0; s < indentSpaces; s++)
            {
                indentString = indentString + ' ';
            }
        }

        int n = 0;
        int newlinePos = 0;

        // Splits allLines at each '\n' until the array is full or no separator is left. Each line
        // is trimmed, so spaces around wrap points disappear before the indent is added.
        for (n = 0; newlinePos != -1 && lineCount + 1 != n; n++)
        {
            newlinePos = allLines.indexOf("\n");

            String output;

            if (newlinePos == -1)
            {
                output = allLines.substring(0, allLines.length());
            }
            else
            {
                output = allLines.substring(0, newlinePos);
            }

            tmpAllLines[n] = output.trim();

            if (indentSpaces > 0)
            {
                tmpAllLines[n] = indentString + tmpAllLines[n];
            }

            // A segment with no newline after it uses up the rest of the text, which ends the
            // split.
            if (newlinePos >= allLines.length() || newlinePos == -1)
            {
                allLines = "";
                break;
            }

            allLines = allLines.substring(newlinePos + 1, allLines.length());
        }

        // Text still left after the loop goes into slot n untrimmed, with the indent when one was
        // asked for.
        if (lineCount > 0 && allLines.length() > 0)
        {
            if (indentSpaces > 0)
            {
                tmpAllLines[n] = indentString + allLines;
            }
            else
            {
                tmpAllLines[n] = allLines;
            }
        }

        return tmpAllLines;
    } // end wrapText

    /**
     * One generator is shared by randomRange and randomInt, so all random picks come from the same
     * sequence.
     */
    public static final Random random = new Random();

    /**
     * Characters after which a line may break. Each one stays at the end of the word it closes, so
     * a break after '-' or '/' keeps that mark on the upper line.
     */
    public static char[] wrapChars = new char[]
    {
        '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!'
    };
    /**
     * Number of colors read by loadColors; -1 until the colors resource has been read.
     */
    int count = -1;

    /**
     * Returns a value in the inclusive range between the two bounds, in either order. For example,
     * randomRange(5, 2) swaps to 2..5 and returns 2 + r % 4.
     */
    public static final int randomRange(int num1, int num2)
    {
        if (num2 == num1)
        {
            return num1;
        }

        if (num2 < num1)
        {
            int tmp = num1;
            num1 = num2;
            num2 = tmp;
        }

        // Masking off the sign bit keeps the remainder non-negative, since % in Java takes the
        // sign of a negative dividend.
        return num1 + (random.nextInt() & 0x7fffffff) % (num2 - num1 + 1);
    }

    /**
     * Returns a value from 0 to num1 - 1, or 0 when num1 is zero or negative. For example,
     * randomInt(3) gives 0, 1 or 2.
     */
    public static final int randomInt(int num1)
    {
        if (num1 <= 0)
        {
            return 0;
        }

        // The sign bit is cleared for the same reason as in randomRange, so the result is never
        // negative.
        return (random.nextInt() & 0x7fffffff) % num1;
    }

    /**
     * Reads resource "c": a big-endian int count followed by that many int colors. A missing
     * resource gives null. A read error after the array exists returns it with the unread entries
     * left at 0. The stream is closed only on success.
     */
    public int[] loadColors()
    {
        int[] result = null;

        try
        {
            DataInputStream in = new DataInputStream(openResource("c"));  // colors

            // The count is kept in the field as well as sizing the array.
            this.count = in.readInt();
            result = new int[this.count];

            for (int i = 0; i < this.count; i++)
            {
                result[i] = in.readInt();
            }

            in.close();
        }
        catch (Exception exception)
        {
        }

        return result;
    }

    /**
     * Starts with three default fonts, so a missing or broken "f" resource still yields a full
     * table. The resource holds a short count and one short of flag bits per font, read into
     * fonts[0], [1] and [2] in order.
     */
    public static Font[] loadFonts()
    {
        Font[] fonts = new Font[3];

        for (int i = 0; i < 3; i++)
        {
            fonts[i] = Font.getDefaultFont();
        }

        try
        {
            DataInputStream in = new DataInputStream(openResource("f"));

            // A count smaller than 3 keeps the defaults for the remaining slots.
            int fontCount = in.readShort();

            for (int i = 0; i < fontCount; i++)
            {
                short info = in.readShort();
                int fontFace = 0;
                int fontSize = 0;
                int fontStyle = 0;

                // Bit 0 selects monospace and bit 2 proportional. With neither bit set the face
                // stays 0, which is the MIDP system face.
                if (((info >> 0) & 1) == 1)
                {
                    fontFace = Font.FACE_MONOSPACE;
                }
                else if (((info >> 2) & 1) == 1)
                {
                    fontFace = Font.FACE_PROPORTIONAL;
                }
                // Bit 4 selects small and bit 5 large. With neither set the size stays 0, which is
                // the MIDP medium size.
                if (((info >> 4) & 1) == 1)
                {
                    fontSize = Font.SIZE_SMALL;
                }
                else if (((info >> 5) & 1) == 1)
                {
                    fontSize = Font.SIZE_LARGE;
                }
                // Bits 6, 7 and 8 add bold, italic and underline. For example, flags 0x0050 (bits
                // 4 and 6) give a small bold system font.
                if (((info >> 6) & 1) == 1)
                {
                    fontStyle = Font.STYLE_BOLD;
                }
                if (((info >> 7) & 1) == 1)
                {
                    fontStyle |= Font.STYLE_ITALIC;
                }
                if (((info >> 8) & 1) == 1)
                {
                    fontStyle |= Font.STYLE_UNDERLINED;
                }

                // Font.getFont may return the nearest font the device has, so the metrics used by
                // wrapText and the drawing code come from this object, not from the flags.
                fonts[i] = Font.getFont(fontFace, fontStyle, fontSize);
            }

            in.close();
        }
        catch (Exception exception)
        {
        }

        return fonts;
    }

    /**
     * Stores are named "RECSTR" plus the id, for example id 2 gives "RECSTR2". Opening without
     * create fails for an absent store, and any such exception counts as "does not exist".
     */
    public static final boolean recordStoreExists(int id)
    {
        RecordStore rs = null;

        try
        {
            // createIfNecessary is false, so probing never creates an empty store as a side
            // effect.
            rs = RecordStore.openRecordStore("RECSTR" + id, false);
        }
        catch (Exception exception1)
        {
            return false;
        }

        if (rs != null)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception exception2)
            {
            }
        }

        return true;
    }

    /**
     * Removes the single-record store for the given id if it exists; errors are ignored.
     */
    public static final void deleteRecord(int id)
    {
        if (!recordStoreExists(id))
        {
            return;
        }

        try
        {
            RecordStore rs = RecordStore.openRecordStore("RECSTR" + id, false);

            // Record 1 is removed only when it is the only record, matching the one-record layout
            // that writeRecord keeps.
            if (rs.getNumRecords() == 1)
            {
                rs.deleteRecord(1);
            }

            // The store has to be closed first, since RMS refuses to delete a record store that is
            // still open.
            rs.closeRecordStore();
            RecordStore.deleteRecordStore("RECSTR" + id);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Outcome of the most recent readRecord or writeRecord: 0 success, -1 failure, -2 not enough
     * space or store not found.
     */
    static int recordStatus = 0;  // Success

    /**
     * Returns a copy of record 1 of the store, or null with recordStatus -1 when the store is
     * missing or unreadable.
     */
    public static final byte[] readRecord(int id)
    {
        recordStatus = -1;  // Failure
        byte[] data = null;
        RecordStore rs = null;

        try
        {
            rs = RecordStore.openRecordStore("RECSTR" + id, false);
            // The layout keeps all the data in record 1, so no record enumeration is needed.
            data = rs.getRecord(1);
            recordStatus = 0;  // Success
        }
        catch (Exception exception1)
        {
            data = null;
            recordStatus = -1;  // Failure
        }

        if (rs != null)
        {
            try
            {
                rs.closeRecordStore();
            }
            catch (Exception exception2)
            {
            }
        }

        return data;
    }

    /**
     * Stores data as record 1 of store id, creating the store if needed, and returns the new
     * recordStatus. A write is refused with -2 unless the store reports at least twice the data
     * size free.
     */
    public static final int writeRecord(int id, byte[] data)
    {
        recordStatus = 0;  // Success
        RecordStore rs = null;
        boolean placeholderAdded = false;

        try
        {
            rs = RecordStore.openRecordStore("RECSTR" + id, true);

            // setRecord needs record 1 to exist, so a new store first gets a one-byte placeholder
            // copied from the start of data.
            if (rs.getNumRecords() < 1)
            {
                rs.addRecord(data, 0, 1);
                placeholderAdded = true;
            }

            // Example: 4 bytes of settings need 8 bytes reported free; with less, the old contents
            // stay unchanged.
            if (rs.getSizeAvailable() < data.length * 2)
            {
                recordStatus = -2; // Not enough space
            }
            else
            {
                // Once record 1 has real data, the placeholder flag is cleared so the cleanup
                // below keeps the store.
                rs.setRecord(1, data, 0, data.length);
                placeholderAdded = false;
            }
        }
        catch (RecordStoreNotFoundException exception1)
        {
            // With create set to true this case is not expected from openRecordStore; it is still
            // reported as a space failure rather than a general failure.
            recordStatus = -2;
        }
        catch (Exception exception2)
        {
            recordStatus = -1;  // Failure
        }

        if (rs != null)
        {
            try
            {
                // A store that still holds only the placeholder after a refused or failed write is
                // deleted, so recordStoreExists does not report a save that was never written.
                rs.closeRecordStore();

                // Drop a store that only got the placeholder record
                if (placeholderAdded)
                {
                    deleteRecord(id);
                }
            }
            catch (Exception exception3)
            {
            }
        }

        return recordStatus;
    }

    /**
     * Language name read from the /ldf header; used when the mode asks for the default or no
     * language has been chosen.
     */
    static String defaultLang = "";
    /**
     * Language selection mode from /ldf: 0 gives no strings, 1 forces the default, 2 takes the
     * caller's name, 3 looks the name up in langTable.
     */
    static byte langMode = 0;
    /**
     * Section file names; the section index is bits 16 to 23 of a getString key, so keys depend on
     * this order.
     */
    static String[] sectionNames = new String[] {"MAIN", "CAMPAIGN_ECT", "CAMPAIGN_FS", "TUTORIAL"};
    /**
     * Load policy per section: 1 loads with every language change, 4 loads on first getString,
     * other non-zero values load when sectionLoaded is set, and 0 is never loaded by
     * loadAllSections.
     */
    static byte[] sectionModes = new byte[] {1, 1, 1, 1};
    /**
     * Flags that keep a section of a non-1 mode loaded across loadAllSections; without the flag
     * such a section is dropped there.
     */
    static boolean[] sectionLoaded = new boolean[sectionNames.length];
    /**
     * Rows of {requested name, language name} for mode 3, filled by loadLangHeader.
     */
    static String[][] langTable = null;
    static String currentLang = "";
    /**
     * Parsed strings per section; a null row means the section is not loaded.
     */
    static String[][] sectionStrings = new String[sectionNames.length][];

    /**
     * Parses /ldf: one skipped byte, the mode byte, the length-prefixed default language name, and
     * for mode 3 a count byte followed by pairs of length-prefixed names. Returns 0 on success or
     * -1 if the resource is missing or any read fails.
     */
    public static int loadLangHeader()
    {
        InputStream in;
        try
        {
            in = instance.getClass().getResourceAsStream("/ldf");
        }
        catch (Exception exception0)
        {
            return -1;  // Failure
        }

        if (in == null)
        {
            return -1;  // Failure
        }

        int result;

        try
        {
            // Skip 1 byte
            in.read();

            // Each length is one byte cast to byte, so names must be under 128 bytes; a larger
            // length turns negative and the array allocation throws, which makes the header load
            // fail with -1.
            langMode = (byte)in.read();
            byte[] nb = new byte[(byte)in.read()];
            readFully(in, nb, nb.length);
            defaultLang = new String(nb);

            // Only mode 3 has a table, so for the other modes langTable stays null and
            // selectLanguage never reads it.
            if (langMode == 3)
            {
                int listedLangCount = (byte)in.read();

                langTable = new String[listedLangCount][2];

                for (int i = 0; i < listedLangCount; i++)
                {
                    nb = new byte[(byte)in.read()];
                    readFully(in, nb, nb.length);
                    langTable[i][0] = new String(nb);

                    nb = new byte[(byte)in.read()];
                    readFully(in, nb, nb.length);
                    langTable[i][1] = new String(nb);
                }
            }

            result = 0; // Success
        }
        catch (Exception exception1)
        {
            result = -1;  // Failure
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception exception2)
            {
                result = -1;  // Failure
            }
        }

        return result;
    }

    /**
     * Sets currentLang according to langMode and then reloads sections. Returns -1 in mode 0 or
     * when a section fails to load. In mode 3 a name missing from the table leaves currentLang
     * unchanged.
     */
    public static int selectLanguage(String lang)
    {
        int result = 0;

        switch (langMode)
        {
            case 0:
                result = -1;
                break;
            case 1:
                currentLang = defaultLang;
                break;
            case 2:
                currentLang = lang;
                break;
            // Linear search on the requested name. The first matching row wins, so duplicate names
            // resolve to the earlier row.
            case 3:
                boolean stillLooking = true;

                for (int i = 0; i < langTable.length && stillLooking; i++)
                {
                    if (langTable[i][0].compareTo(lang) == 0)
                    {
                        currentLang = langTable[i][1];
                        stillLooking = false;
                    }
                }
                break;
            default:
                break;
        }

        // Sections are reloaded only when a language could be set; mode 0 returns before touching
        // any section.
        if (result != -1)
        {
            result = loadAllSections();
        }

        return result;
    }

    /**
     * Brings sectionStrings in line with the modes. Missing sections of mode 1, or of a non-zero
     * mode flagged in sectionLoaded, are loaded; loaded ones that are neither mode 1 nor flagged
     * are dropped. The first load failure returns -1, and sections handled before it stay as they
     * are.
     */
    public static int loadAllSections()
    {
        for (int i = 0; i < sectionNames.length; i++)
        {
            if (sectionStrings[i] == null)
            {
                // Sections already loaded are kept as they are, so this pass alone does not
                // replace them with another language's strings.
                if (sectionModes[i] == 1 || ((sectionModes[i] != 0) && sectionLoaded[i]))
                {
                    if (loadSection(i) == -1)
                    {
                        return -1;  // Failure
                    }
                }
            }
            else
            {
                // Dropping to null lets a mode-4 section be reloaded lazily by getString on next
                // use.
                if (sectionModes[i] != 1 && !sectionLoaded[i])
                {
                    sectionStrings[i] = null;
                }
            }
        }

        return 0; // Success
    }
    /**
     * Body of the section being parsed. readString reads from it, so it is valid only inside
     * loadSection and is cleared in the finally block.
     */
    static byte[] stringData;

    /**
     * Loads one section file named "<lang>.<section>.lng", for example "en.MAIN.lng" for section
     * 0. The file starts with a little-endian 16-bit total length that includes those two bytes.
     * The body that follows holds an encoding byte, a little-endian string count and the offset
     * table read by readString. Returns 0 on success or -1 on failure.
     */
    public static int loadSection(int sectionIndex)
    {
        InputStream in = null;
        byte[] srcData;

        try
        {
            if (currentLang == null)
            {
                currentLang = defaultLang;
            }

            // No leading slash, so the name resolves relative to this class's package.
            String resourceId = "" + currentLang + "." + sectionNames[sectionIndex] + "." + "lng";
            in = instance.getClass().getResourceAsStream(resourceId);

            if (in == null)
            {
                return -1;  // Failure
            }

            srcData = new byte[2];
            readFully(in, srcData, 2);

            // Example: length bytes 0x10 0x01 give 0x0110 = 272, so 270 body bytes follow.
            int srcLen = ((srcData[1] & 255) << 8 | srcData[0] & 255) - 2;

            if (srcLen < 0)
            {
                return -1;  // Failure
            }

            // A zero-length body passes the check above but fails when the count bytes are read,
            // and the catch then reports -1.
            srcData = new byte[srcLen];

            // A short file leaves an empty array rather than null, so getString finds no strings
            // and does not try to reload the section.
            if (readFully(in, srcData, srcLen) != srcLen)
            {
                sectionStrings[sectionIndex] = new String[0];
                return -1;  // Failure
            }

            // The count sits at body bytes 1 and 2 because byte 0 is the encoding read by
            // readString.
            int stringCount = (srcData[2] & 255) << 8 | srcData[1] & 255;
            stringData = srcData;
            sectionStrings[sectionIndex] = new String[stringCount];

            for (int i = 0; i < stringCount; i++)
            {
                sectionStrings[sectionIndex][i] = readString(i);
            }
        }
        catch (Exception exception1)
        {
            return -1;  // Failure
        }
        finally
        {
            try
            {
                in.close();
            }
            catch (Exception exception2)
            {
            }

            // The buffer is released whether or not parsing succeeded, so a later readString
            // outside loadSection finds it null.
            stringData = null;
        }

        return 0; // Success
    }

    /**
     * Extracts string stringIndex from stringData. Entry i starts at the little-endian offset in
     * body bytes 2i+3 and 2i+4 and ends where entry i+1 starts, at bytes 2i+5 and 2i+6, so n
     * strings need n + 1 offsets. For example, index 0 reads its start from bytes 3-4 and its end
     * from bytes 5-6. The bytes are then decoded according to body byte 0.
     */
    public static String readString(int stringIndex)
    {
        String result = "";

        if (langMode == 0)
        {
            return "null_3";
        }

        // The shift by one skips the encoding byte and count, so pos + 1 lands on the offset table
        // that starts at body byte 3.
        stringIndex++;

        int pos = stringIndex * 2;

        if (pos < 0 || pos >= stringData.length)
        {
            return "";
        }

        // Offsets count from the start of the body, which is what stringData holds.
        int stringEnd   = ((stringData[pos + 4] & 255) << 8) | (stringData[pos + 3] & 255);
        int stringStart = ((stringData[pos + 2] & 255) << 8) | (stringData[pos + 1] & 255);

        if (stringStart >= stringData.length)
        {
            return "";
        }

        // An end below the start gives a negative array size and an exception that loadSection
        // reports as a failed section.
        byte[] itemData = new byte[stringEnd - stringStart];

        System.arraycopy(stringData, stringStart, itemData, 0, itemData.length);

        // The first byte of the section tells the text encoding
        switch (stringData[0])
        {
            // Encoding 0: bytes decoded with the platform default charset. In all three encodings
            // '\r' is turned into '\n' so that wrapText breaks lines there.
            case 0:
                result = new String(itemData, 0, itemData.length).replace('\r', '\n');
                break;
            // Encoding 1: pairs of bytes as little-endian UTF-16 code units; an odd last byte is
            // dropped by the i < length - 1 bound.
            case 1:
                StringBuffer buf = new StringBuffer(itemData.length / 2);

                for (int i = 0; i < itemData.length - 1; i += 2)
                {
                    buf.append((char)(((itemData[i + 1] & 255) << 8) | (itemData[i] & 255)));
                }

                result = buf.toString().replace('\r', '\n');
                break;
            case 2:
                // Encoding 2: the bytes are modified UTF-8 without a length, so a 2-byte
                // big-endian length is prepended for DataInputStream.readUTF. A decode error
                // leaves the empty result.
                byte[] itemDataWithLen = new byte[itemData.length + 2];

                itemDataWithLen[0] = (byte)(itemData.length >>> 8);
                itemDataWithLen[1] = (byte)(itemData.length);
                System.arraycopy(itemData, 0, itemDataWithLen, 2, itemData.length);

                try
                {
                    result = new DataInputStream(new ByteArrayInputStream(itemDataWithLen)).readUTF().replace('\r', '\n');
                }
                catch (Exception e)
                {
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Returns the string for a packed key, with the section in bits 16 to 23 and the index in bits
     * 0 to 15. For example, 0x00020005 is string 5 of section 2, and small keys such as 275 refer
     * to section 0. Any miss gives "".
     */
    public static String getString(int key)
    {
        String result = "";
        // Bits 24 to 31 are masked off, so they never select a section.
        int stringIndex = key & 65535;
        int sectionIndex = (key & 16711680) >> 16;

        if (sectionStrings != null && sectionIndex >= 0 && sectionIndex < sectionStrings.length)
        {
            if (sectionStrings[sectionIndex] != null)
            {
                if (stringIndex >= 0 && stringIndex < sectionStrings[sectionIndex].length)
                {
                    if (sectionStrings[sectionIndex][stringIndex] != null)
                    {
                        result = sectionStrings[sectionIndex][stringIndex];
                    }
                }
            }
            else
            {
                // Sections of mode 4 are loaded on first use
                if (sectionModes[sectionIndex] == 4)
                {
                    loadSection(sectionIndex);

                    if (sectionStrings[sectionIndex] != null)
                    {
                        result = getString(key);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Rows of the sounds whose files exist, with columns as listed in loadSoundTable: id, file,
     * format, priority, flags, variation group, follow-up sound and play time in ms.
     */
    public static int[][] soundTable = null;
    /**
     * Sound object per slot. A slot sharing another slot's file keeps null here and points at the
     * owner through soundState[slot][2].
     */
    public static Object[] soundObjects;
    public static final String[] soundExtensions =
    {
        ".mid", ".amr", ".wav", ".mp3", ".ott", ".mmf", ".spf"
    };
    public static final String[] soundMimeTypes =
    {
        "audio/midi", "audio/amr", "audio/x-wav", "audio/mpeg", "", "audio/mmf", ""
    };
    /**
     * Number of rows in soundTable, and so the length of every per-slot array below.
     */
    public static int soundCount = 0;
    public static EventPump soundThread;
    /**
     * Per slot: [0] the loaded sound id, [1] the loaded file number, [2] the slot whose
     * soundObjects entry holds the Sound; -1 in all three when nothing is loaded.
     */
    public static int[][] soundState;
    /**
     * Per-slot status: 0 after a successful play, 1 after stop or pause, 2 while moveToNext chains
     * the slot, 4 after a trigger when not already 0, and -1 when unloaded.
     */
    public static byte[] soundStatus;
    public static int[] soundSlot;
    /**
     * Time in ms at which a timed play runs out, or -1 when none; set by playSound and cleared by
     * stopSound.
     */
    public static long[] soundDeadline;
    /**
     * When true a new sound may interrupt sounds of equal priority; when false it must be strictly
     * higher.
     */
    static boolean preferHigherPriority = true;
    /**
     * When true, plays go through the EventPump queue, stops go through dispatchNow, timed
     * deadlines are recorded and no listener is attached.
     */
    static boolean soundOn = true;
    /**
     * Counts recursive reloads in prepareSound so a failing file is retried at most twice.
     */
    static int retryCount = 0;
    /**
     * Bounds the retry loop in playSound to three tries; reset to 0 after each play.
     */
    public static int playAttempts = 0;
    static boolean soundsInitialized = false;
    /**
     * Sound id looked up after each direct play in playAndRefresh; -1 unless set elsewhere.
     */
    static int pendingId = -1;

    /**
     * Makes sure slot slotIndex has a Sound. It reuses a slot that already holds the same file, or
     * else reads the file and creates a Sound from it. When no object results, it clears every
     * slot of that file and retries. Afterwards soundState[slotIndex][2] names the slot whose
     * object to play, or -1.
     */
    public static void prepareSound(int slotIndex)
    {
        if (slotIndex >= 0)
        {
            int soundId     = soundTable[slotIndex][0];
            int fileNo      = soundTable[slotIndex][1];
            int formatIndex = soundTable[slotIndex][2];

            boolean loadRequired = soundState[slotIndex][1] == -1;

            // Share a slot that already holds the same file
            if (loadRequired)
            {
                for (int si = 0; si < soundCount; si++)
                {
                    if (soundState[si][1] == fileNo)
                    {
                        loadRequired = false;
                        soundState[slotIndex][0] = soundId;
                        soundState[slotIndex][1] = soundState[si][1];
                        soundState[slotIndex][2] = si;
                        break;
                    }
                }
            }

            if (loadRequired)
            {
                String fileNoPrefix = "";

                if (fileNo < 10)
                {
                    fileNoPrefix = "0";
                }

                // Example: file 7 with format 0 gives "/s07.mid", and file 40 with format 1 gives
                // "/s40.amr"; loadSoundTable checks the same names when filtering rows.
                String fileName = "/s" + fileNoPrefix + fileNo + soundExtensions[formatIndex];
                InputStream sin = null;
                byte[] soundData = null;

                try
                {
                    sin = openResource(fileName);
                    soundData = readAll(sin);
                }
                catch (Exception exception1)
                {
                }

                try
                {
                    sin.close();
                }
                catch (Exception exception2)
                {
                }

                try
                {
                    // Formats 1 and 2 (.amr and .wav) are created as FORMAT_WAV and every other
                    // format as FORMAT_TONE. The constructor and init both receive the same data.
                    int soundType = (formatIndex != 1 && formatIndex != 2) ? Sound.FORMAT_TONE : Sound.FORMAT_WAV;

                    Sound sound = new Sound(soundData, soundType);
                    sound.init(soundData, soundType);

                    if (sound != null)
                    {
                        soundObjects[slotIndex] = sound;
                    }
                }
                catch (Exception exception3)
                {
                }

                Sound soundObject = (Sound)soundObjects[slotIndex];

                // The listener is attached only when soundOn is false; soundStateChanged ignores
                // every event anyway.
                if (!soundOn)
                {
                    try
                    {
                        soundObject.setSoundListener(instance);
                    }
                    catch (Exception exception4)
                    {
                    }
                }

                soundObjects[slotIndex] = soundObject;
                soundState[slotIndex][0] = soundId;
                soundState[slotIndex][2] = slotIndex;
                soundState[slotIndex][1] = fileNo;
            }

            // Reached when loading gave no object. Every slot using this file is reset, so none
            // keeps pointing at the missing object.
            if (soundObjects[soundState[slotIndex][2]] == null)
            {
                for (int si = 0; si < soundCount; si++)
                {
                    if (soundState[si][1] == soundState[slotIndex][1])
                    {
                        soundState[si][2] = -1;
                        soundState[si][1] = -1;
                        soundState[si][0] = -1;
                    }
                }

                retryCount++;

                // Together with the reset below, this allows the first call plus two nested
                // retries before the slot is left unloaded.
                if (retryCount <= 2)
                {
                    // Give it another try
                    prepareSound(slotIndex);
                }

                // Cleared after the nested calls return, so the next sound starts with a fresh
                // retry budget.
                retryCount = 0;
            }
        }
    } // end prepareSound

    /**
     * Plays soundId once if its priority is allowed against the sounds now playing. Lower-priority
     * sounds are stopped first. The slot is loaded on demand, and a deadline is recorded for timed
     * sounds.
     */
    public static void playSound(int soundId)
    {
        int soundIndex = findSoundIndex(soundId);
        int maxPriority = Integer.MIN_VALUE;

        if (soundIndex >= 0)
        {
            // Highest priority among the sounds that are playing
            for (int si = 0; si < soundCount; si++)
            {
                if (soundStatus[si] == 0)
                {
                    int priority = soundTable[si][3];

                    if (maxPriority < priority)
                    {
                        maxPriority = priority;
                    }
                }
            }

            // With nothing playing, maxPriority stays Integer.MIN_VALUE, so any sound is allowed.
            boolean playAllowed = false;

            if (soundIndex >= 0)
            {
                int priority = soundTable[soundIndex][3];

                // Example: sounds of priority 2 and 5 are playing and the new one has priority 5.
                // It is allowed when preferHigherPriority is true and refused when false.
                playAllowed = preferHigherPriority ? priority >= maxPriority : priority > maxPriority;
            }

            Sound soundObject = null;

            if (playAllowed)
            {
                // Interrupted sounds are stopped before the new sound is loaded, so their objects
                // are in state 1 or released by the time the retry loop runs.
                stopLowerPriority(soundId);

                int cachedSoundIndex = soundState[soundIndex][2];
                boolean supportedState = false;

                // Up to three tries to get an object in state 0 or 1. Any other state stops every
                // sound before the next try. A slot that has no object yet is prepared on the way.
                while (!supportedState && playAttempts < 3)
                {
                    if (cachedSoundIndex < 0)
                    {
                        prepareSound(soundIndex);

                        cachedSoundIndex = soundState[soundIndex][2];
                    }

                    if (cachedSoundIndex >= 0 && soundObjects[cachedSoundIndex] != null)
                    {
                        soundObject = (Sound)soundObjects[cachedSoundIndex];

                        int soundObjectState = soundObject.getState();
                        // Only states 0 and 1 are accepted; the object is played even if it is in
                        // state 0.
                        supportedState = soundObjectState == 1 || soundObjectState == 0;

                        if (!supportedState)
                        {
                            stopAllSounds();
                        }
                    }

                    playAttempts++;
                }

                // The shared counter is reset here so the next call starts again from three tries.
                playAttempts = 0;

                if (supportedState)
                {
                    try
                    {
                        // A loop count of 1 plays the sound once; further playback comes from
                        // moveToNext chaining.
                        soundObject.play(1);
                        soundStatus[soundIndex] = 0;

                        if (soundOn)
                        {
                            // Column 7 is a play length in ms. For example, 1532 played at time T
                            // sets the deadline to T + 1532. Values of 0 or below record nothing.
                            int timedPlayLength = soundTable[soundIndex][7];

                            if (timedPlayLength > 0)
                            {
                                long timeNow = System.currentTimeMillis();

                                soundDeadline[soundIndex] = timeNow + timedPlayLength;
                            }
                        }
                    }
                    catch (Exception exception)
                    {
                    }
                }
            }
        }
    } // end playSound

    /**
     * Stops the sound with soundId, clears its deadline and marks it stopped. Unless flag bit 1 of
     * its row is set, it also releases the object and resets the slot to unloaded, so the next
     * play reloads the file.
     */
    public static void stopSound(int soundId)
    {
        if (soundId >= 0)
        {
            int soundIndex = findSoundIndex(soundId);
            int cachedSoundIndex = soundState[soundIndex][2];

            if (cachedSoundIndex >= 0)
            {
                Sound soundObject = (Sound)soundObjects[cachedSoundIndex];

                soundDeadline[soundIndex] = -1L;
                try
                {
                    soundObject.stop();
                }
                catch (Exception exception)
                {
                }
                soundStatus[soundIndex] = 1;

                // Bit 1 of the flags column set means keep the object loaded after a stop.
                boolean destroyAfterPlay = (soundTable[soundIndex][4] >> 1 & 1) != 1;

                if (destroyAfterPlay)
                {
                    try
                    {
                        soundObject.release();
                    }
                    catch (Exception exception)
                    {
                    }

                    // The released object is the one in the owning slot that [2] points to; only
                    // this slot's soundState is reset.
                    soundObjects[cachedSoundIndex] = null;
                    soundState[soundIndex][0] = -1;
                    soundState[soundIndex][1] = -1;
                    soundState[soundIndex][2] = -1;
                    soundStatus[soundIndex] = -1;
                }
            }
        }
    }

    /**
     * Listener callback from the sound API; events are not used.
     */
    public void soundStateChanged(Sound sound, int eventType)
    {
    }

    /**
     * Builds the filtered sound table and resets every slot to unloaded. Rows with flag bit 0 are
     * preloaded, and the loader progress moves from 90 to 100. The EventPump thread starts when
     * any row has flag bit 2 or soundOn is true.
     */
    public static void initSounds()
    {
        loadSoundTable();
        soundCount = soundTable.length;

        // The per-slot arrays are allocated only on the first call; later calls reuse them, so
        // soundCount must not change between calls.
        if (soundObjects == null)
        {
            soundObjects = new Object[soundCount];
            soundState = new int[soundCount][4];
            soundStatus = new byte[soundCount];
            soundSlot = new int[soundCount];
            soundDeadline = new long[soundCount];
        }

        for (int si = 0; si < soundCount; si++)
        {
            soundState[si][0] = -1;
            soundState[si][1] = -1;
            soundState[si][2] = -1;
            soundStatus[si] = -1;
            soundSlot[si] = -1;
            soundDeadline[si] = -1L;
            soundObjects[si] = null;
        }

        // The objects were just dropped, so collecting here frees their memory before the preloads
        // below allocate new ones.
        System.gc();

        boolean lowMode = false;

        for (int si = 0; si < soundCount; si++)
        {
            int loadFlag = soundTable[si][4];
            // Bit 2 marks sounds that need the EventPump thread; bit 0 marks sounds to load now.
            boolean preload = ((loadFlag >> 2) & 1) == 1;
            boolean loadOnStart = ((loadFlag >> 0 & 1) == 1) && soundObjects[si] == null;

            if (loadOnStart)
            {
                prepareSound(si);
            }

            if (preload || soundOn)
            {
                lowMode = true;
            }

            // Progress fills the last tenth of the loader. With 4 sounds it shows 92, 95, 97 and
            // 100, using integer division.
            canvas.loader.progress = (si + 1) * 10 / soundCount + 90;
            Thread.yield();
        }

        // The thread is started only once here; triggerSound starts a new one if it is not
        // running.
        if (lowMode && soundThread == null)
        {
            soundThread = new EventPump();
            soundThread.start();
        }

        soundsInitialized = true;
    } // end initSounds

    /**
     * Main entry for game sounds. It applies the sound toggles, may swap in a random sound of the
     * same variation group, and then queues the sound for EventPump or plays it directly.
     */
    public static void triggerSound(int soundId)
    {
        if (soundId >= 0)
        {
            int soundIndex = findSoundIndex(soundId);

            if (soundIndex >= 0)
            {
                int specialFlags = soundTable[soundIndex][4];

                // Rows with flag bit 3 need toggle 0 on; other rows need toggle 1 on, except slot
                // 0, which is exempt from toggle 1. When both toggles are off nothing plays at
                // all.
                boolean muteVoiceover = (((specialFlags >> 3 & 1) == 1) && !isToggleOn(0))
                                      || ((specialFlags >> 3 & 1) != 1 && !isToggleOn(1) && soundIndex != 0)
                                      || isToggleOn(-1);

                if (muteVoiceover)
                {
                    return;
                }

                // Rows with flag bit 2, or every row while soundOn is true, play through the queue
                // instead of directly on this thread.
                boolean lowLevelPlay = ((specialFlags >> 2 & 1) == 1) || soundOn;

                int targetSoundId = soundId;
                int variationGroup = soundTable[soundIndex][5];

                // Pick a random sound of the same variation group
                if (variationGroup >= 0)
                {
                    Vector groupSounds = new Vector(1, 1);

                    for (int si = 0; si < soundCount; si++)
                    {
                        // The group includes the triggering sound itself, so the pick may repeat
                        // it; a group of one keeps the original id.
                        if (soundTable[soundIndex][5] >= 0 && soundTable[si][5] == variationGroup)
                        {
                            groupSounds.addElement(new Integer(soundTable[si][0]));
                        }
                    }

                    int groupSize = groupSounds.size();
                    if (groupSize > 1)
                    {
                        targetSoundId = ((Integer)groupSounds.elementAt(randomInt(groupSize))).intValue();
                    }
                }

                // The queue thread is restarted if it is not running, so a queued id is never left
                // with no thread to play it.
                if (lowLevelPlay)
                {
                    if (!EventPump.running)
                    {
                        soundThread = new EventPump();
                        soundThread.start();
                    }

                    EventPump.enqueue(targetSoundId);
                }
                else
                {
                    playAndRefresh(targetSoundId);
                }

                // The status of the triggering row is marked, not that of the sound picked from
                // its group.
                if (soundStatus[soundIndex] != 0)
                {
                    soundStatus[soundIndex] = 4;
                }
            }
        }
    }

    /**
     * Before soundId plays, pauses every slot it may interrupt. A slot qualifies by priority (<=
     * or < depending on preferHigherPriority) while its status is 0 or 4; status 2 qualifies
     * whatever its priority. Slots with flag bit 4 give way only to a sound of the same looping
     * kind as themselves.
     */
    public static void stopLowerPriority(int soundId)
    {
        int soundIndex = findSoundIndex(soundId);

        if (soundIndex >= 0)
        {
            int priority = soundTable[soundIndex][3];
            boolean targetLoopFlags = (soundTable[soundIndex][4] >> 3 & 1) == 1;

            for (int si = 0; si < soundCount; si++)
            {
                // Example: the new sound has priority 3. A playing slot of priority 3 is replaced
                // only while preferHigherPriority is true; priority 2 is replaced either way.
                boolean replace = preferHigherPriority ? soundTable[si][3] <= priority :
                                                         soundTable[si][3] < priority;

                if ((soundStatus[si] != 0) && (soundStatus[si] != 4))
                {
                    replace = false;
                }

                // Chained slots in status 2 are always cleared, even above the new sound's
                // priority, so a chain does not keep running underneath.
                if (soundStatus[si] == 2)
                {
                    replace = true;
                }

                if (replace)
                {
                    int slotSoundId = soundState[si][0];
                    int specialFlags = soundTable[si][4];
                    boolean isLoop = ((specialFlags >> 3 & 1) == 1);
                    boolean isRestricted = ((specialFlags >> 4 & 1) == 1);
                    boolean loopCondition = false;

                    // Restricted sounds only give way to sounds of the same loop kind
                    if (isRestricted)
                    {
                        if ((isLoop && targetLoopFlags) || (!isLoop && !targetLoopFlags))
                        {
                            loopCondition = true;
                        }
                    }
                    else
                    {
                        loopCondition = true;
                    }

                    if (loopCondition)
                    {
                        pauseSound(slotSoundId, soundId);
                    }
                }
            }
        }
    }

    /**
     * Marks the sound stopped and hands it to stopOrFade; the reason argument is not read.
     */
    public static void pauseSound(int soundId, int reason)
    {
        int soundIndex = findSoundIndex(soundId);

        if (soundIndex >= 0)
        {
            soundStatus[soundIndex] = 1;
            stopOrFade(soundId);
        }
    }

    /**
     * Stops at once through stopSound, unless the row has flag bit 2 or soundOn is true, in which
     * case EventPump.dispatchNow performs the stop.
     */
    public static void stopOrFade(int soundId)
    {
        if (soundId >= 0)
        {
            int soundIndex = findSoundIndex(soundId);
            // The same condition that sends plays to the queue in triggerSound sends stops to it
            // here, so a sound is stopped on the path it was played on.
            boolean instantStop = ((soundTable[soundIndex][4] >> 2 & 1) != 1) && !soundOn;

            if (instantStop)
            {
                stopSound(soundId);
            }
            else
            {
                EventPump.dispatchNow(soundId);
            }
        }
    }

    /**
     * The argument is used as a slot index, not a sound id. If the row names a follow-up sound in
     * column 6, it is triggered and the slot marked 2. Otherwise a looping row in status 2 is
     * triggered again, as a different member of its variation group when there is one. Returns
     * true when something was triggered.
     */
    public static boolean moveToNext(int soundId)
    {
        boolean result = false;

        // The id loaded in this slot is read before the bound check below.
        int newSoundId = soundState[soundId][0];
        if (soundId >= 0)
        {
            boolean targetLoopFlags = (soundTable[soundId][4] >> 3 & 1) == 1;
            boolean isLooping = soundStatus[soundId] == 2;

            // A follow-up sound is configured
            if (soundTable[soundId][6] > 0)
            {
                soundStatus[soundId] = 2;
                triggerSound(soundTable[soundId][6]);

                return true;
            }

            // Only rows with flag bit 3 whose status is already 2 keep looping; any other status
            // ends the chain here.
            if (targetLoopFlags && isLooping)
            {
                int nextSoundId = newSoundId;

                if (soundTable[soundId][5] >= 0)
                {
                    int variationGroup = soundTable[soundId][5];
                    Vector groupSounds = new Vector(1, 1);

                    for (int si = 0; si < soundCount; si++)
                    {
                        // The list leaves out the current id, so the while loop below ends on its
                        // first pick. For example, group {10, 11, 12} playing 11 chooses between
                        // 10 and 12.
                        if (soundTable[soundId][5] >= 0 && soundTable[si][5] == variationGroup && newSoundId != soundTable[si][0])
                        {
                            groupSounds.addElement(new Integer(soundTable[si][0]));
                        }
                    }

                    int groupSize = groupSounds.size();

                    if (groupSize > 1)
                    {
                        // Needs more than one other member; with exactly one other the current id
                        // is triggered again.
                        while (nextSoundId == newSoundId)
                        {
                            nextSoundId = ((Integer)groupSounds.elementAt(randomInt(groupSize))).intValue();
                        }
                    }
                }

                // An unloaded slot has id -1, so the row's own id is used instead.
                if (nextSoundId < 0)
                {
                    nextSoundId = soundTable[soundId][0];
                }

                soundStatus[soundId] = 2;
                triggerSound(nextSoundId);

                result = true;
            }
        }

        return result;
    } // end moveToNext

    /**
     * Stops through each slot's loaded id; unloaded slots pass -1, which stopOrFade ignores.
     */
    public static void stopAllSounds()
    {
        for (int si = 0; si < soundCount; si++)
        {
            stopOrFade(soundState[si][0]);
        }
    }

    /**
     * Plays directly on the calling thread; used by triggerSound when the queue is not wanted.
     */
    public static void playAndRefresh(int soundId)
    {
        playSound(soundId);
        findSoundIndex(pendingId);
    }

    /**
     * Maps a sound id to a slot. A slot whose loaded id matches comes first, then the first table
     * row with that id; -1 if neither exists.
     */
    public static int findSoundIndex(int soundId)
    {
        int soundIndex = -1;

        for (int si = 0; si < soundCount; si++)
        {
            if (soundState[si][0] == soundId)
            {
                soundIndex = si;
                break;
            }
        }

        // An unloaded slot has -1 in [0], so the table lookup is what finds sounds that have not
        // been prepared yet.
        if (soundIndex == -1)
        {
            for (int si = 0; si < soundCount; si++)
            {
                if (soundTable[si][0] == soundId)
                {
                    return si;
                }
            }

            return soundIndex;
        }

        return soundIndex;
    }

    /**
     * Builds soundTable from the built-in rows, keeping only those whose file resource exists. The
     * first pass probes the files and counts them, and the second copies matching rows in their
     * original order. The local soundCount only sizes the table; initSounds sets the static one.
     */
    private static void loadSoundTable()
    {
        int[][] rawTableData = new int[][]
        {
            // {soundId, fileNo, format, priority, flags, variationGroup, followUpSound, playTime}
            {0, 40, 1, 2, 0, -1, 1, 1532},
        };

        // 1 for rows whose file was found and 0 otherwise, so the copy pass needs no second
        // resource probe.
        int[] presenceTable = new int[rawTableData.length];

        int soundCount = 0;
        for (int si = 0; si < rawTableData.length; si++)
        {
            String soundFileName;

            if (rawTableData[si][1] < 10)
            {
                soundFileName = "/s0" + rawTableData[si][1] + soundExtensions[rawTableData[si][2]];
            }
            else
            {
                soundFileName = "/s" + rawTableData[si][1] + soundExtensions[rawTableData[si][2]];
            }

            // Keep only the sounds whose file is present
            InputStream probe = instance.getClass().getResourceAsStream(soundFileName);

            if (probe == null)
            {
                presenceTable[si] = 0;
            }
            else
            {
                presenceTable[si] = 1;

                soundCount++;

                try
                {
                    probe.close();
                }
                catch (Exception exception)
                {
                }
            }
        }

        // Rows without a file are dropped, so an id whose file is absent is simply not found later
        // and is never played.
        soundTable = new int[soundCount][8];

        int presenceFlag = 0;
        for (int si = 0; si < rawTableData.length; si++)
        {
            if (presenceTable[si] == 1)
            {
                // Copies a row into the next free index; a dropped row shifts the later rows up.
                System.arraycopy(rawTableData[si], 0, soundTable[presenceFlag], 0, rawTableData[si].length);
                presenceFlag++;
            }
        }
    } // end loadSoundTable

    /**
     * Vertical offset in pixels added to item positions. Entering a scene sets it to menuTop, and
     * scrolling down makes it smaller.
     */
    static int scrollY = 0;
    /**
     * menuLeft, menuTop, menuWidth and menuHeight are the menu area, recomputed by dispatchAction
     * each time a scene is entered.
     */
    static int menuLeft = 0;
    static int menuTop = 0;
    static int menuWidth = 0;
    static int menuHeight = 0;

    // Menu scripts: four shorts per item {text id, argument, item type, extra}
    static short[][] scriptTable = {
            {147, 1, 100, -1, 137, 2, 100, -1, 113, 4, 100, -1, 130, 3, 100, -1, 139, 2, 101, -1},
            {147, 1, 50, -1, 108, 8, 100, -1, 142, 11, 100, -1, 148, 17, 101, -1},
            {143, -1, 50, -1, 145, 0, 102, 1, 146, 2, 102, 1, -1, 7, 3, 135, -1, 8, 2, 107},
            {130, -1, 50, -1, -1, 1, 104, -1},
            {113, -1, 50, -1, 114, 14, 100, -1, 118, 15, 100, -1, 120, 16, 100, -1, 214, 17, 100, -1, 213, 45, 100, -1,
            107, 6, 101, -1}, {131, -1, 50, -1, 210, -1, 50, -1},
            {140, 3, 101, -1, 112, 4, 101, -1, 137, 2, 100, -1, 113, 4, 100, -1, 130, 3, 100, -1},
            {106, -1, 50, -1, 151, 9, 101, -1, 133, 10, 101, -1}, {108, 1, 50, -1, 111, 14, 101, -1, 132, 11, 101, -1},
            new short[0], new short[0], {142, 1, 50, -1, 111, 15, 101, -1, 132, 16, 101, -1},
            {132, 12, 50, -1, 141, -1, 103, -1, 151, 16, 3, -1, 133, 6, 2, -1}, new short[0],
            {114, -1, 50, -1, 115, -1, 103, -1}, {118, -1, 50, -1, -1, 2, 104, -1}, {120, -1, 50, -1, 121, -1, 103, -1},
            {214, -1, 50, -1, 124, 18, 100, -1, 129, 19, 100, -1, 117, 27, 100, -1, 127, 37, 100, -1},
            {124, -1, 50, -1, 125, -1, 103, -1},
            {129, -1, 50, -1, 266, 25, 100, -1, 256, 20, 100, -1, 264, 24, 100, -1, 262, 23, 100, -1, 268, 26, 100, -1,
            260, 22, 100, -1, 258, 21, 100, -1}, {256, -1, 50, -1, -1, 4, 105, 24, 257, -1, 103, -1, -1, 61, 105, 0},
            {258, -1, 50, -1, -1, 4, 105, 29, 259, -1, 103, -1, -1, 66, 105, 0},
            {260, -1, 50, -1, -1, 4, 105, 28, 261, -1, 103, -1, -1, 65, 105, 0},
            {262, -1, 50, -1, -1, 4, 105, 25, 263, -1, 103, -1, -1, 62, 105, 0},
            {264, -1, 50, -1, -1, 4, 105, 26, 265, -1, 103, -1, -1, 63, 105, 0},
            {266, -1, 50, -1, -1, 4, 105, 23, 267, -1, 103, -1, -1, 60, 105, 0},
            {268, -1, 50, -1, -1, 4, 105, 27, 269, -1, 103, -1, -1, 64, 105, 0},
            {117, -1, 50, -1, 33, 31, 100, -1, 37, 33, 100, -1, 41, 35, 100, -1, 31, 30, 100, -1, 35, 32, 100, -1, 39,
            34, 100, -1, 27, 28, 100, -1, 43, 36, 100, -1, 29, 29, 100, -1},
            {27, -1, 50, -1, -1, 4, 105, 16, 28, -1, 103, -1, -1, 70, 105, 0},
            {29, -1, 50, -1, -1, 4, 105, 31, 30, -1, 103, -1, -1, 115, 105, 0},
            {31, -1, 50, -1, -1, 4, 105, 20, 32, -1, 103, -1, -1, 74, 105, 0},
            {33, -1, 50, -1, -1, 4, 105, 18, 34, -1, 103, -1, -1, 72, 105, 0},
            {35, -1, 50, -1, -1, 4, 105, 17, 36, -1, 103, -1, -1, 71, 105, 0},
            {37, -1, 50, -1, -1, 4, 105, 15, 38, -1, 103, -1, -1, 69, 105, 0},
            {39, -1, 50, -1, -1, 4, 105, 22, 40, -1, 103, -1, -1, 76, 105, 0},
            {41, -1, 50, -1, -1, 4, 105, 19, 42, -1, 103, -1, -1, 73, 105, 0},
            {43, -1, 50, -1, -1, 4, 105, 21, 44, -1, 103, -1, -1, 75, 105, 0},
            {127, -1, 50, -1, 231, 41, 100, -1, 215, 38, 100, -1, 221, 39, 100, -1, 227, 40, 100, -1, 235, 42, 100, -1,
            217, 43, 100, -1, 223, 44, 100, -1}, {215, -1, 50, -1, -1, 4, 105, 41, 216, -1, 103, -1},
            {221, -1, 50, -1, -1, 4, 105, 42, 222, -1, 103, -1}, {227, -1, 50, -1, -1, 4, 105, 43, 228, -1, 103, -1},
            {231, -1, 50, -1, -1, 4, 105, 40, 232, -1, 103, -1}, {235, -1, 50, -1, -1, 4, 105, 44, 236, -1, 103, -1},
            {217, -1, 50, -1, -1, 4, 105, 45, 218, -1, 103, -1}, {223, -1, 50, -1, -1, 4, 105, 46, 224, -1, 103, -1},
            {213, -1, 50, -1, 122, 46, 100, -1, 128, 47, 100, -1, 116, 55, 100, -1, 126, 64, 100, -1},
            {122, -1, 50, -1, 123, -1, 103, -1},
            {128, -1, 50, -1, 252, 53, 100, -1, 254, 54, 100, -1, 250, 52, 100, -1, 248, 51, 100, -1, 244, 49, 100, -1,
            246, 50, 100, -1, 242, 48, 100, -1}, {242, -1, 50, -1, -1, 4, 105, 14, 243, -1, 103, -1, -1, 85, 105, 0},
            {244, -1, 50, -1, -1, 4, 105, 12, 245, -1, 103, -1, -1, 83, 105, 0},
            {246, -1, 50, -1, -1, 4, 105, 13, 247, -1, 103, -1, -1, 84, 105, 0},
            {248, -1, 50, -1, -1, 4, 105, 9, 249, -1, 103, -1, -1, 80, 105, 0},
            {250, -1, 50, -1, -1, 4, 105, 11, 251, -1, 103, -1, -1, 81, 105, 0},
            {252, -1, 50, -1, -1, 4, 105, 8, 253, -1, 103, -1, -1, 79, 105, 0},
            {254, -1, 50, -1, -1, 4, 105, 10, 255, -1, 103, -1, -1, 82, 105, 0},
            {116, -1, 50, -1, 19, 60, 100, -1, 23, 62, 100, -1, 25, 63, 100, -1, 11, 56, 100, -1, 15, 58, 100, -1, 21,
            61, 100, -1, 17, 59, 100, -1, 13, 57, 100, -1},
            {11, -1, 50, -1, -1, 4, 105, 3, 12, -1, 103, -1, -1, 92, 105, 0},
            {13, -1, 50, -1, -1, 4, 105, 7, 14, -1, 103, -1, -1, 111, 105, 0},
            {15, -1, 50, -1, -1, 4, 105, 4, 16, -1, 103, -1, -1, 93, 105, 0},
            {17, -1, 50, -1, -1, 4, 105, 6, 18, -1, 103, -1, -1, 95, 105, 0},
            {19, -1, 50, -1, -1, 4, 105, 0, 20, -1, 103, -1, -1, 87, 105, 0},
            {21, -1, 50, -1, -1, 4, 105, 5, 22, -1, 103, -1, -1, 94, 105, 0},
            {23, -1, 50, -1, -1, 4, 105, 2, 24, -1, 103, -1, -1, 91, 105, 0},
            {25, -1, 50, -1, -1, 4, 105, 1, 26, -1, 103, -1, -1, 88, 105, 0},
            {126, -1, 50, -1, 229, 66, 100, -1, 215, 38, 100, -1, 221, 39, 100, -1, 225, 65, 100, -1, 233, 67, 100, -1,
            238, 69, 100, -1, 219, 68, 100, -1}, {225, -1, 50, -1, -1, 4, 105, 43, 226, -1, 103, -1},
            {229, -1, 50, -1, -1, 4, 105, 40, 230, -1, 103, -1}, {233, -1, 50, -1, -1, 4, 105, 44, 234, -1, 103, -1},
            {219, -1, 50, -1, -1, 4, 105, 48, 220, -1, 103, -1}, {238, -1, 50, -1, -1, 4, 105, 47, 239, -1, 103, -1},
            {147, -1, 50, -1, 141, -1, 103, -1, 135, 18, 3, -1, 107, 6, 2, -1},
            {147, -1, 50, -1, 141, -1, 103, -1, 135, 19, 3, -1, 107, 6, 2, -1}, {61, -1, 103, -1, 135, 2, 3, -1}};
    /**
     * When false, drawScene hides the default softkey labels; executeCommand sets it when it opens
     * the continue prompts and clears it when starting play.
     */
    static boolean subMenuOpen = false;
    /**
     * Index of the scene in scriptTable; -1 means no menu, which makes drawMenu return at once.
     */
    static int currentScene = -1;
    /**
     * Selected item number, counted in items of four shorts from the start of the scene row.
     */
    static int selectedIndex = 0;
    /**
     * Pairs pushed as scene then selected index, so goBack pops the index first.
     */
    static Stack sceneHistory = new Stack();
    /**
     * Item titles by item number, filled by enterScene and read by measureScene and drawMenu.
     */
    static String[] itemTexts = null;
    /**
     * Wrapped lines for each text item of type 103 or 104, in the order those items appear.
     */
    static String[][] itemLines = null;
    static int itemCount = 0;
    /**
     * One state per choice item in scene order: 1 chosen, 2 not chosen.
     */
    static byte[] choiceStates;
    /**
     * Commands and text ids from the scene's type 3 and type 2 items; -1 means the scene has none.
     */
    static int leftSoftCommand = -1;
    static int rightSoftCommand = -1;
    static int leftSoftLabel = -1;
    static int rightSoftLabel = -1;
    /**
     * Set by drawMenu when a selectable item below the selection is drawn after a text block or
     * image; moveDownSelection then jumps to it.
     */
    static boolean scrollOverflow = false;
    /**
     * Set by drawMenu when a block is drawn after a visible item placed before the selection;
     * moveUpSelection then steps past the block.
     */
    static boolean scrollAtSelection = false;
    static boolean visited = false;
    /**
     * Number of the last ordinary item drawn on screen during the latest drawMenu.
     */
    static int lindex = 0;
    /**
     * First item found for scrollOverflow, or -1.
     */
    static int firstOverflowIndex = -1;
    /**
     * Text block index that moveUpSelection may jump to, or -1.
     */
    static int jumpTargetIndex = -1;
    /**
     * Four persisted bytes; indexes 0 and 1 are the sound toggles managed by setToggle and
     * isToggleOn.
     */
    private static byte[] settings = new byte[4];
    /**
     * Eight running key values for handleKey, each following the key sequence that started at a
     * different press.
     */
    public static int[] cheatBuffer = new int[8];
    /**
     * Entry of cheatBuffer restarted by the next key press, cycling 0 to 7.
     */
    public static int cheatPos;
    public static int fireKeyCode = -5;

    // Lays out the items of a scene without drawing and returns the height of the sized items
    static int measureScene(int levelIndex)
    {
        // Sums the heights of choice items, text blocks and images, with a null Graphics so the
        // draw helpers only measure. With a null Graphics they also skip scrollToVisible, so
        // measuring never moves the scroll. Headers and plain lines are passed through but their
        // heights are not added. itemCount is refreshed as a side effect.
        int textHeight = 0;
        short[] levelMenuEntries = scriptTable[levelIndex];

        itemCount = countItems(levelIndex);

        int fileCount = 0;
        int choiceCount = 0;

        // The running y starts at the scroll offset, the same way drawMenu places items.
        int accumulatedHeight = scrollY;

        for (int ei = 0; ei < itemCount; ei++)
        {
            String menuString = null;

            if (itemTexts != null && itemTexts[ei] != null)
            {
                menuString = itemTexts[ei];
            }

            switch (levelMenuEntries[(ei * 4) + 2])
            {
                case 1:
                case 2: // right soft key
                case 3: // left soft key
                    break;

                // Headers are drawn at the fixed y 78 and take no space from the running height.
                case 50: // Header
                    drawHeader(null, menuString, 78);
                    break;

                case 102: // Choice item
                    int choiceItemHeight = drawOptionItem(null, menuString, accumulatedHeight, ei == selectedIndex,
                         choiceCount);
                    textHeight += choiceItemHeight;
                    choiceCount++;
                    accumulatedHeight += choiceItemHeight;
                    break;

                case 103: // Scrollable text
                case 104: // Info text
                    String[] contentLines = itemLines[fileCount];
                    fileCount++;
                    int textBlockHeight = drawTextBlock(null, contentLines, 0);

                    textHeight += textBlockHeight;
                    accumulatedHeight += textBlockHeight;
                    break;

                case 105: // Image
                    int imageSectionHeight = drawIconItem(null, levelMenuEntries[(ei * 4) + 1], accumulatedHeight,
                         levelMenuEntries[(ei * 4) + 3]);
                    textHeight += imageSectionHeight;
                    accumulatedHeight += imageSectionHeight;
                    break;

                default:
                    // Menu lines are measured at their running position, but the running height
                    // does not grow for them.
                    drawMenuLine(null, menuString, accumulatedHeight, ei == selectedIndex);
                    break;
            }
        }

        return textHeight;
    }

    public static void dispatchAction(short index)
    {
        // Example on a 176x208 screen: left 22, width 176 - 44 = 132, and height 208 - 78 - 36 =
        // 94, leaving 78 px above for the title and 36 px below for the softkeys.
        menuLeft = GameCanvas.screenWidth / 8;
        menuTop = 78;
        menuWidth = GameCanvas.screenWidth - GameCanvas.screenWidth / 8 * 2;
        menuHeight = GameCanvas.screenHeight - 78 - 36;
        clearLayers();

        canvas.setAnimState(2, -2, 0);
        canvas.setAnimState(0, 0, 0);

        canvas.setItemArea(0, menuLeft, menuTop, menuWidth, menuHeight);
        canvas.setItemArea(4, menuLeft, menuTop, menuWidth, menuHeight);
        canvas.setItemArea(1, menuLeft, menuTop, menuWidth, menuHeight);
        canvas.setItemArea(6, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // Per-scene setup runs before enterScene reads scriptTable, so rows changed here are
        // already in place when the items are read.
        switch (index)
        {
            // The root scene also resets the canvas and then plays sound 1, like scene 6.
            case 0: // Root menu
                canvas.reset();
                // fall through
            case 6:
                triggerSound(1);
                break;

            // Item 1 of scene 8 gets type 101 when save store 2 exists, or -1 otherwise; drawMenu
            // skips negative types and the selection logic treats them as not selectable.
            case 8:
            {
                // Show the "continue" item only when a save exists; type -1 hides it
                int offset = -1;

                if (recordStoreExists(2))
                {
                    offset = 101;
                }

                // Index 6 is the type field of item 1 (1 * 4 + 2).
                scriptTable[8][6] = (short)offset;
                break;
            }

            // Entering scene 10 deletes save store 2 and then rebuilds the campaign list.
            case 10:
                deleteRecord(2);
                buildListScene();
                break;

            // Same as scene 8 but for save store 3 and item 1 of scene 11; it also selects tab 0.
            case 11:
            {
                int offset = -1;

                if (recordStoreExists(3))
                {
                    offset = 101;
                }

                scriptTable[11][6] = (short)offset;

                GameCanvas.currentTab = 0;
                break;
            }

            // The level list is rebuilt for the tab chosen before the scene was opened.
            case 13:
                buildPlayScene(GameCanvas.currentTab);
                break;

            // Scene 72 empties the back stack, so its right softkey is hidden.
            case 72:
                // clear the history.
                sceneHistory.removeAllElements();
                break;

            default:
                break;
        }
    }

    /**
     * Sets item layer 0 to state 0 and layers 4, 1 and 6 to -2; this runs on every scene entry and
     * after each downward move.
     */
    public static void clearLayers()
    {
        canvas.setAnimState(0, 0, 0);
        canvas.setAnimState(4, -2, 0);
        canvas.setAnimState(1, -2, 0);
        canvas.setAnimState(6, -2, 0);
    }

    /**
     * Returns the wrapped lines for info item 1 or 2, or null for any other id.
     */
    public static String[] buildInfoText(int infoId, Font font, int maxLineWidth)
    {
        String[] lines = null;

        switch (infoId)
        {
            case 1: // About
            {
                // Characters 8 and 9 of this fixed string finish the year after the literal "20".
                char[] buildDate = new String("31-08-2007").toCharArray();

                lines = wrapText("(c) 20" + buildDate[8] + buildDate[9] + ",\n"
                    + getString(275)
                    + "\n"
                    + getString(10)
                    + "\n"
                    + instance.getAppProperty("MIDlet-Version"),
                      font, maxLineWidth, 0);
                break;
            }

            case 2: // Help
            {
                // The help text is "names: action" entries separated by blank lines, built from
                // section-0 strings and wrapped as one block.
                StringBuffer sbHelpText = new StringBuffer();
                sbHelpText.append(getString(86))
                .append(", ").append(getString(91)).append(": ").append(getString(54)).append(", ").append(getString(46)).append(", ").append(getString(52))
                .append("\n\n").append(getString(119))
                .append("\n\n").append(getString(103)).append(": ").append(getString(48)).append(", ").append(getString(59)).append(", ").append(getString(46))
                .append("\n\n").append(getString(104)).append(": ").append(getString(47)).append(", ").append(getString(50))
                .append("\n\n").append(getString(87)).append(", ").append(getString(94)).append(": ").append(getString(55))
                .append("\n\n").append(getString(88)).append(", ").append(getString(93)).append(": ").append(getString(56))
                .append("\n\n").append(getString(89)).append(", ").append(getString(100)).append(": ").append(getString(57))
                .append("\n\n").append(getString(90)).append(", ").append(getString(92)).append(": ").append(getString(58))
                .append("\n\n").append(getString(102)).append(": ").append(getString(53))
                .append("\n\n").append(getString(101)).append(": ").append(getString(51))
                .append("\n\n").append(getString(99)).append(": ").append(getString(49))
                .append("\n\n").append(getString(95)).append(", ").append(getString(96)).append(", ").append(getString(97)).append(", ").append(getString(98)).append(": ").append(getString(60))
                .append("\n");
                lines = wrapText(sbHelpText.toString(), font, maxLineWidth, 0);
                break;
            }

            default:
                break;
        }

        return lines;
    }

    /**
     * Draws a check-box item and returns its height, font height + 5. The text starts one line
     * below buttonY, right of the box. The selected item gets corner sprites and item layer 1;
     * other items use layer 0 and only inside the band between the title row and the softkey bar.
     * With a null Graphics it only measures.
     */
    public static int drawOptionItem(Graphics g, String tip, int buttonY, boolean active, int clusterNo)
    {
        Font buttonFont = GameCanvas.fonts[1];
        if (g != null)
        {
            g.setFont(buttonFont);
        }

        int lineHeight = buttonFont.getHeight();
        buttonFont.stringWidth(tip);
        // Each choice row is its font height plus 5 px of spacing, matching drawMenuLine.
        int buttonHeight = lineHeight + 5;

        buttonY += lineHeight + 5;

        // The box is half the line height and centered on it. For example, a 14 px line gives a 7
        // px box placed 3 px down.
        int statusSpriteHeight = lineHeight >> 1;

        int checkBoxX = 5 + menuLeft;
        int checkBoxY = ((lineHeight - statusSpriteHeight) >> 1) + buttonY;
        // The text starts 10 px plus the box width from the menu's left edge.
        int buttonNameX = statusSpriteHeight + 10;

        if (g != null && tip != null)
        {
            if (active)
            {
                int skirtLeft = menuLeft;
                int skirtRight = menuLeft + menuWidth;

                // The selected row is drawn only above the softkey bar; it may reach the header
                // row, which unselected rows may not.
                if (buttonY <= GameCanvas.screenHeight - 36)
                {
                    g.setColor(GameCanvas.colors[0]);

                    // Selection corners
                    GameCanvas.frameIndexes[26] = 0;
                    GameCanvas.spriteX[26] = (short)skirtLeft;
                    GameCanvas.spriteY[26] = (short)buttonY;
                    GameCanvas.drawSpriteClipped(g, 26, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                    GameCanvas.frameIndexes[26] = 2;
                    GameCanvas.spriteX[26] = (short)skirtLeft;
                    GameCanvas.spriteY[26] = (short)(buttonY + lineHeight);
                    GameCanvas.drawSpriteClipped(g, 26, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                    GameCanvas.frameIndexes[26] = 1;
                    GameCanvas.spriteX[26] = (short)skirtRight;
                    GameCanvas.spriteY[26] = (short)buttonY;
                    GameCanvas.drawSpriteClipped(g, 26, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                    GameCanvas.frameIndexes[26] = 3;
                    GameCanvas.spriteX[26] = (short)skirtRight;
                    GameCanvas.spriteY[26] = (short)(buttonY + lineHeight);
                    GameCanvas.drawSpriteClipped(g, 26, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                    // Layer 1 is the one the selected row uses in both drawOptionItem and
                    // drawMenuLine.
                    canvas.setItemBounds(1, menuLeft + buttonNameX, buttonY, menuWidth - buttonNameX, lineHeight, 0x194);

                    canvas.drawItemText(tip, 1, buttonFont, g);
                }
            }
            else if ((buttonY > -buttonHeight && buttonY <= GameCanvas.screenHeight)
                && (buttonY >= 78 + lineHeight)
                && (buttonY <= GameCanvas.screenHeight - 36))
            {
                g.setColor(GameCanvas.colors[0]);

                canvas.setItemBounds(0, menuLeft + buttonNameX, buttonY, menuWidth - buttonNameX, lineHeight, 0x314);

                canvas.drawItemText(tip, 0, buttonFont, g);
            }

            // The box is drawn only when its y is inside the same band as an unselected row,
            // whether or not this row is selected.
            if ((checkBoxY > -buttonHeight && checkBoxY <= GameCanvas.screenHeight)
                && (checkBoxY >= 78 + lineHeight)
                && (checkBoxY <= GameCanvas.screenHeight - 36))
            {
                // Check box, with the tick when the choice is set
                byte spriteFrame = choiceStates[clusterNo];
                g.setClip(menuLeft, menuTop, menuWidth, menuHeight);

                GameCanvas.frameIndexes[25] = 0;
                GameCanvas.spriteX[25] = (short)checkBoxX;
                GameCanvas.spriteY[25] = (short)checkBoxY;
                GameCanvas.drawSpriteClipped(g, 25, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                if (spriteFrame == 1)
                {
                    GameCanvas.frameIndexes[25] = 1;
                    GameCanvas.spriteX[25] = (short)checkBoxX;
                    GameCanvas.spriteY[25] = (short)checkBoxY;
                    GameCanvas.drawSpriteClipped(g, 25, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                }
            }
        }

        // Scrolling is applied only while drawing, so drawMenu's measuring pass does not move the
        // list.
        if (active && g != null)
        {
            scrollToVisible(buttonY, buttonHeight, selectedIndex);
        }

        return buttonHeight;
    }

    /**
     * Draws a plain menu line and returns its height, font height + 5. The selected line is
     * scrolled into view and framed by corner sprites around the text, and other lines go through
     * item layer 0. Scenes 0, 6 and 13 have their own visibility rules because they have no header
     * row.
     */
    public static int drawMenuLine(Graphics g, String tip, int buttonY, boolean active)
    {
        Font buttonFont = GameCanvas.fonts[1];
        int buttonWidth = buttonFont.stringWidth(tip);
        int buttonHeight = buttonFont.getHeight();
        // Items are laid out one line below the y passed in, so item k of a list with no header
        // sits k + 1 rows below its start.
        int lineHeight = buttonHeight + 5;

        buttonY += buttonHeight + 5;

        if (g != null)
        {
            g.setFont(buttonFont);

            if (active)
            {
                // Bring the selected item into view.
                scrollToVisible(buttonY, lineHeight, selectedIndex);

                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                short[] frameSize = GameCanvas.frameTable2[26];
                int skirtLeft;
                int skirtRight;

                // The frame hugs the text centered on screen, widened by frame column 3 on both
                // sides. If that would start left of the menu, it spans the menu width instead.
                // For example, screen 176, text 60, column 8: 88 - 30 - 8 = 50 to 88 - 30 + 60 + 8
                // = 126.
                if (menuLeft > GameCanvas.screenWidth / 2 - buttonWidth / 2 - frameSize[3])
                {
                    skirtLeft = menuLeft;
                    skirtRight = menuLeft + menuWidth;
                }
                else
                {
                    skirtLeft = GameCanvas.screenWidth / 2 - buttonWidth / 2 - frameSize[3];
                    skirtRight = GameCanvas.screenWidth / 2 - buttonWidth / 2 + buttonWidth + frameSize[3];
                }

                // Scenes 0, 6 and 13 let the frame reach up to twice frame column 4 above y 78;
                // other scenes keep it below the header row. Both keep it above the softkey bar
                // and the menu bottom.
                if (buttonY <= GameCanvas.screenHeight - 36 && buttonY < menuHeight + 78 && buttonY > 78 - frameSize[4] * 2
                        && (currentScene == 0 || currentScene == 6 || currentScene == 13)
                    || buttonY <= GameCanvas.screenHeight - 36 && buttonY < menuHeight + 78 && buttonY > 78 + buttonHeight - frameSize[4]
                        && currentScene != 0 && currentScene != 6 && currentScene != 13)
                {
                    GameCanvas.frameIndexes[26] = 0;
                    GameCanvas.spriteX[26] = (short)skirtLeft;
                    GameCanvas.spriteY[26] = (short)buttonY;
                    GameCanvas.drawSpriteClipped(g, 26, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                    GameCanvas.frameIndexes[26] = 2;
                    GameCanvas.spriteX[26] = (short)skirtLeft;
                    GameCanvas.spriteY[26] = (short)(buttonY + buttonHeight);
                    GameCanvas.drawSpriteClipped(g, 26, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                    GameCanvas.frameIndexes[26] = 1;
                    GameCanvas.spriteX[26] = (short)skirtRight;
                    GameCanvas.spriteY[26] = (short)buttonY;
                    GameCanvas.drawSpriteClipped(g, 26, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                    GameCanvas.frameIndexes[26] = 3;
                    GameCanvas.spriteX[26] = (short)skirtRight;
                    GameCanvas.spriteY[26] = (short)(buttonY + buttonHeight);
                    GameCanvas.drawSpriteClipped(g, 26, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                    g.setColor(GameCanvas.colors[0]);

                    canvas.setItemBounds(1, menuLeft, buttonY, menuWidth - 2, buttonHeight, 0x194);
                    canvas.drawItemText(tip, 1, buttonFont, g);
                }
            }
            else if (currentScene != 0 && currentScene != 6 && currentScene != 13)
            {
                // Unselected lines in scenes with a header are hidden while they overlap the
                // header row.
                if (buttonY > -lineHeight && buttonY <= GameCanvas.screenHeight && buttonY >= 78 + buttonHeight)
                {
                    g.setColor(GameCanvas.colors[0]);

                    canvas.setItemBounds(0, menuLeft, buttonY, menuWidth, buttonHeight, 0x314);
                    canvas.drawItemText(tip, 0, buttonFont, g);
                }
            }
            else if (buttonY > -lineHeight && buttonY <= GameCanvas.screenHeight)
            {
                g.setColor(GameCanvas.colors[0]);

                canvas.setItemBounds(0, menuLeft, buttonY, menuWidth, buttonHeight, 0x314);
                canvas.drawItemText(tip, 0, buttonFont, g);
            }
        }

        return lineHeight;
    }

    // Adjusts the scroll offset so that an item at itemY with itemHeight is inside the menu area
    public static void scrollToVisible(int itemY, int itemHeight, int itemIndex)
    {
        // Example with menuTop 78 and menuHeight 94: the bottom is 172, so an item at 165 with
        // height 19 ends at 184 and scrollY drops by 12.
        int fontHeight = GameCanvas.fonts[1].getHeight();
        int itemBottom = itemY + itemHeight;
        int menuBottom = menuTop + menuHeight;

        // Scenes with a header keep one font height of margin under menuTop so the selection is
        // not hidden behind the header.
        if (currentScene != 0 && currentScene != 6 && currentScene != 13)
        {
            if (itemBottom > menuBottom)
            {
                scrollY -= itemBottom - menuBottom;
            }
            else if (itemY < menuTop + fontHeight)
            {
                scrollY += menuTop + fontHeight - itemY;
            }
        }
        else if (itemBottom > menuBottom)
        {
            scrollY -= itemBottom - menuBottom;
        }
        else if (itemY < menuTop)
        {
            scrollY += menuTop - itemY;
        }

        // Reaching the first selectable item resets scrollY to menuTop, so going back to the top
        // also shows any header and text above it.
        if (itemIndex == firstSelectableIndex(currentScene))
        {
            if (currentScene != 0 && currentScene != 6 && currentScene != 13)
            {
                scrollY = menuTop;
            }
            else
            {
                scrollY = menuTop;
            }
        }
    }

    /**
     * Draws sprite imageId at the given frame, centered in the menu below the header row, and
     * returns its height plus 21 px of padding. An image near the top also paints the framed
     * text-area background.
     */
    public static int drawIconItem(Graphics g, int imageId, int buttonY, int frame)
    {
        short[] tmpsp = GameCanvas.frameTable2[imageId];
        int headerHeight = GameCanvas.fonts[2].getHeight() + 0;

        // An image starting within one header height of y 78 is moved down below the header row,
        // and the background is drawn once from there.
        if (buttonY - headerHeight <= 78)
        {
            buttonY += headerHeight;
            if (g != null)
            {
                // Text area background
                g.setClip(menuLeft, menuTop, menuWidth, menuHeight + 1);
                g.setColor(GameCanvas.colors[6]);
                g.fillRect(GameCanvas.screenWidth / 8, 78 + headerHeight, menuWidth - 1, menuHeight - headerHeight - 1 + 1);
                g.setColor(GameCanvas.colors[7]);
                g.drawRect(GameCanvas.screenWidth / 8, 78 + headerHeight, menuWidth - 1, menuHeight - headerHeight - 1 + 1);
                g.setClip(menuLeft, menuTop, menuWidth, menuHeight);
            }
        }

        // Column 4 is used as the height and column 3 as the width of the sprite's frame.
        short headerImageHeight = tmpsp[4];
        short headerImageWidth = tmpsp[3];

        if (g != null && buttonY > -headerImageHeight && buttonY < GameCanvas.screenHeight)
        {
            GameCanvas.frameIndexes[imageId] = (byte)frame;
            // Subtraction binds tighter than >>, so this is (menuWidth - width) / 2. For example,
            // menu 132 and image 40 give 46, so x = 22 + 46 = 68.
            GameCanvas.spriteX[imageId] = (short)(menuLeft + (menuWidth - headerImageWidth >> 1));
            GameCanvas.spriteY[imageId] = (short)(buttonY + 10);
            GameCanvas.drawSpriteClipped(g, imageId, 0, 78 + headerHeight + 1, GameCanvas.screenWidth / 8 + menuWidth, menuHeight - headerHeight - 2);
        }

        // The padding is 10 px above the sprite, matching the y + 10 used when drawing, plus 11 px
        // below it.
        return 10 + headerImageHeight + 5 + 6;
    }

    /**
     * Draws wrapped lines with fonts[2] from buttonY and returns the line count times the font
     * height, plus 10. For example, 12 lines of a 10 px font give 130. A null array returns 0.
     * With a null Graphics it only measures.
     */
    public static int drawTextBlock(Graphics g, String[] multiTips, int buttonY)
    {
        if (multiTips == null)
        {
            return 0;
        }

        Font buttonFont = GameCanvas.fonts[2];
        int headerHeight = buttonFont.getHeight() + 0;
        int lineCount = multiTips.length;

        // The height covers every line, including those clipped or null, so scrolling math matches
        // the full text.
        int blockHeight = headerHeight * lineCount;

        if (g != null)
        {
            int endYStart = buttonY + 0;

            g.setClip(menuLeft, menuTop, menuWidth, menuHeight + 1);

            // The background is painted only when the block starts at or above the bottom of the
            // header row, which is the case while it is scrolled to the top or beyond.
            if (78 + headerHeight >= endYStart)
            {
                g.setColor(GameCanvas.colors[6]);
                g.fillRect(GameCanvas.screenWidth / 8, 78 + headerHeight, menuWidth - 1, menuHeight - headerHeight - 1 + 1);
                g.setColor(GameCanvas.colors[7]);
                g.drawRect(GameCanvas.screenWidth / 8, 78 + headerHeight, menuWidth - 1, menuHeight - headerHeight - 1 + 1);
            }

            g.setClip(menuLeft, menuTop, menuWidth, menuHeight);

            g.setColor(GameCanvas.colors[0]);

            g.setFont(buttonFont);

            for (int i = 0; i < lineCount; i++)
            {
                // Only lines fully inside the band from y 78 to 4 px above the menu bottom are
                // drawn, so partly visible lines do not spill over the frame.
                if (endYStart >= 78 && endYStart + headerHeight <= 78 + menuHeight - 4 && multiTips[i] != null)
                {
                    g.drawString(multiTips[i], menuLeft + 2, endYStart + headerHeight + 1, 20);
                }

                endYStart += headerHeight;
            }
        }

        // The extra 10 px keeps the block clear of whatever follows it.
        return blockHeight + 10;
    }

    /**
     * Draws the scene title with fonts[2] through item layer 4, with end-cap sprites at both sides
     * when y is at or below 78. Returns the line height + 10.
     */
    public static int drawHeader(Graphics g, String tip, int buttonY)
    {
        Font buttonFont = GameCanvas.fonts[2];
        int lineHeight = buttonFont.getHeight();
        short[] frameSize = GameCanvas.frameTable2[28];

        if (g != null)
        {
            g.setFont(buttonFont);

            // The caps are drawn only from y 78 down, which is where drawMenu always places
            // headers.
            if (buttonY >= 78)
            {
                GameCanvas.frameIndexes[28] = 0;
                GameCanvas.spriteX[28] = (short)menuLeft;
                GameCanvas.spriteY[28] = (short)(buttonY + 2 + 0);
                GameCanvas.drawSpriteClipped(g, 28, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

                GameCanvas.frameIndexes[28] = 1;
                GameCanvas.spriteX[28] = (short)(menuLeft + menuWidth - frameSize[3]);
                GameCanvas.spriteY[28] = (short)(buttonY + 2 + 0);
                GameCanvas.drawSpriteClipped(g, 28, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            g.setColor(GameCanvas.colors[0]);

            canvas.setItemBounds(4, menuLeft, buttonY, menuWidth, lineHeight, 0x314);
            canvas.drawItemText(tip, 4, buttonFont, g);
        }

        // measureScene discards this height, since the header sits in the fixed title row.
        return lineHeight + 10;
    }

    // Draws the softkey labels and the scroll arrows at the bottom of the screen
    public static int drawScene(Graphics g)
    {
        // Decides whether the up and down arrows and the softkey labels show, then draws them on a
        // row one font height above the screen bottom. Returns the line height of fonts[1].
        Font menuFont = GameCanvas.fonts[1];
        int lineHeight = menuFont.getHeight();
        boolean overflows = false;
        boolean indicateTop = false;

        // Scenes with text or images compare the measured content with the menu height and use the
        // scroll position for the arrows.
        if (hasScrollItems(currentScene))
        {
            int height = measureScene(currentScene);

            if (height > menuHeight)
            {
                int maxHeight = height - menuTop - menuHeight;

                if (-scrollY < maxHeight)
                {
                    overflows = true;
                }

                if (scrollY < menuTop)
                {
                    indicateTop = true;
                }
            }
        }
        else if (currentScene != 0 && currentScene != 6 && currentScene != 10 && currentScene != 13)
        {
            // Lists compare how many rows fit with the last selectable index. For example, 94 /
            // (14 + 5) = 4 rows, so arrows appear once the last selectable index exceeds 4.
            if (menuHeight / (menuFont.getHeight() + 5) < lastSelectableIndex(currentScene))
            {
                if (selectedIndex > firstSelectableIndex(currentScene))
                {
                    indicateTop = true;
                }

                if (selectedIndex < lastSelectableIndex(currentScene))
                {
                    overflows = true;
                }
            }
        }
        else if (menuHeight / (menuFont.getHeight() + 5) < lastSelectableIndex(currentScene) + 1)
        {
            // Scenes 0, 6, 10 and 13 compare the row count with the index plus one; the arrows
            // still follow the selection's position.
            if (selectedIndex > firstSelectableIndex(currentScene))
            {
                indicateTop = true;
            }

            if (selectedIndex < lastSelectableIndex(currentScene))
            {
                overflows = true;
            }
        }

        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

        // The softkey row is one font line above the bottom of the screen.
        int scrollbarHeight = GameCanvas.screenHeight - lineHeight + 0;

        if (g != null)
        {
            g.setFont(menuFont);

            short itemType = scriptTable[currentScene][(selectedIndex * 4) + 2];
            boolean drawLeftCommand = !(itemType == 103 || itemType == 104 || itemType == 105);
            boolean drawRightCommand = sceneHistory.size() > 0;  // No back button in the root of the menu.
            int leftLabel = 135;
            int rightLabel = 107;

            // Outside a submenu the default labels are hidden; a scene's own softkey items turn
            // them back on below.
            if (!subMenuOpen)
            {
                drawLeftCommand = false;
                drawRightCommand = false;
            }

            // A type 3 or type 2 item in the scene forces its softkey to be shown, even at the
            // root or while text is selected.
            if (leftSoftLabel >= 0)
            {
                leftLabel = leftSoftLabel;
                drawLeftCommand = true;
            }

            if (rightSoftLabel >= 0)
            {
                rightLabel = rightSoftLabel;
                drawRightCommand = true;
            }

            getString(leftLabel);
            getString(rightLabel);

            // Sprite 30 frames: 0 left softkey, 2 right softkey, 4 up arrow, 3 down arrow.
            if (drawLeftCommand)
            {
                GameCanvas.frameIndexes[30] = 0;
                GameCanvas.spriteX[30] = 0;
                GameCanvas.spriteY[30] = (short)scrollbarHeight;
                GameCanvas.drawSpriteClipped(g, 30, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            if (drawRightCommand)
            {
                short[] tmpsp = GameCanvas.frameTable2[30];
                GameCanvas.frameIndexes[30] = 2;
                GameCanvas.spriteX[30] = (short)(GameCanvas.screenWidth - tmpsp[3]);
                GameCanvas.spriteY[30] = (short)scrollbarHeight;
                GameCanvas.drawSpriteClipped(g, 30, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            if (indicateTop)
            {
                short[] tmpsp = GameCanvas.frameTable2[30];
                GameCanvas.frameIndexes[30] = 4;
                GameCanvas.spriteX[30] = (short)(GameCanvas.screenWidth / 2 - tmpsp[3]);
                GameCanvas.spriteY[30] = (short)scrollbarHeight;
                GameCanvas.drawSpriteClipped(g, 30, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            if (overflows)
            {
                GameCanvas.frameIndexes[30] = 3;
                GameCanvas.spriteX[30] = (short)(GameCanvas.screenWidth / 2);
                GameCanvas.spriteY[30] = (short)scrollbarHeight;
                GameCanvas.drawSpriteClipped(g, 30, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }

        return lineHeight;
    }

    /**
     * Called when a move is asked for in a scene without selectable items.
     */
    public static void idle()
    {
    }

    /**
     * Runs the command number from column 1 of a type 101 item, or from a softkey item.
     */
    static void executeCommand(int command)
    {
        switch (command)
        {
            // Command 1 unloads any level and sets canvas state 5, closing the submenu.
            case 1:
                if (canvas.levelLoaded)
                {
                    canvas.unloadLevel();
                }
                canvas.setState(5);
                subMenuOpen = false;
                break;
            // Command 2 sets canvas state 3 and ends the MIDlet.
            case 2:
                canvas.setState(3);
                instance.destroyApp(false);
                break;
            case 3:
                canvas.unloadLevel();
                break;
            // Command 4 saves progress unless tab 1 is current. It remembers the last tab and
            // index and calls saveRecord(1), then saveGame into store 3 for tab 0 or store 2
            // otherwise. It then leaves the game and returns to the root scene with an empty back
            // stack.
            case 4:
                if (GameCanvas.currentTab != 1)
                {
                    if (GameCanvas.currentTab != 0)
                    {
                        GameCanvas.lastLevel = GameCanvas.currentTab;
                    }
                    GameCanvas.footer[GameCanvas.currentTab] = GameCanvas.currentIndex;
                    canvas.saveRecord(1);
                    // Tab 0 progress goes to store 3 and other tabs to store 2, matching the
                    // existence checks for scenes 8 and 11 in dispatchAction.
                    int recordId = 2;
                    if (GameCanvas.currentTab == 0)
                    {
                        recordId = 3;
                    }
                    canvas.saveGame(recordId);
                }
                // The history is emptied before the root scene opens, so back cannot return into
                // the paused game menus.
                canvas.inGame = false;
                canvas.setState(-1);
                sceneHistory.removeAllElements();
                openScene(0);
                break;
            case 6:
                goBack();
                break;
            // Command 7 saves the settings and goes back. Sounds stop if the toggles now mute
            // everything or toggle 0 is off.
            case 7:
                saveSettings();
                if (isToggleOn(-1) || !isToggleOn(0))
                {
                    stopAllSounds();
                }
                goBack();
                break;
            // Command 8 reloads the saved settings, undoing choices made in this scene, with the
            // same sound check before going back.
            case 8:
                loadSettings();
                if (isToggleOn(-1) || !isToggleOn(0))
                {
                    stopAllSounds();
                }
                goBack();
                break;
            // Command 9 turns toggle 1 on if both toggles are off, then sets canvas state 2.
            case 9:
                if (isToggleOn(-1))
                {
                    setToggle(1, 1);
                    saveSettings();
                }
                canvas.setState(2);
                break;
            // Command 10 turns both toggles off, saves, and sets canvas state 2.
            case 10:
                setToggle(-1, 1);
                saveSettings();
                canvas.setState(2);
                break;
            // Command 11 opens confirm scene 70 when save store 2 exists, or campaign list scene
            // 10 otherwise. The current scene and selection are pushed first, since openScene does
            // not push.
            case 11:
                if (recordStoreExists(2))
                {
                    sceneHistory.push(new Integer(currentScene));
                    sceneHistory.push(new Integer(selectedIndex));
                    openScene(70);
                    subMenuOpen = true;
                    break;
                }
                sceneHistory.push(new Integer(currentScene));
                sceneHistory.push(new Integer(selectedIndex));
                openScene(10);
                break;
            // The list built by buildListScene leaves out the first two ids, so list item k is tab
            // k + 2; for example, item 0 selects tab 2.
            case 12:
                GameCanvas.currentTab = (byte)(selectedIndex + 2);
                sceneHistory.push(new Integer(currentScene));
                sceneHistory.push(new Integer(selectedIndex));
                openScene(13);
                break;
            // Command 13 starts the level whose position in the list built by buildPlayScene
            // equals the selected index.
            case 13:
                GameCanvas.currentIndex = (byte)selectedIndex;
                if (canvas.levelLoaded)
                {
                    canvas.unloadLevel();
                }
                canvas.setState(5);
                subMenuOpen = false;
                break;
            // Command 14 resumes the last played tab at its saved index. It sets startLevel 2 and
            // canvas state 9.
            case 14:
                GameCanvas.currentTab = GameCanvas.lastLevel;
                GameCanvas.currentIndex = GameCanvas.footer[GameCanvas.lastLevel];
                GameCanvas.startLevel = 2;
                if (canvas.levelLoaded)
                {
                    canvas.unloadLevel();
                }
                canvas.setState(9);
                subMenuOpen = false;
                break;
            // Command 15 resumes tab 0 at its saved index, with startLevel 3 and canvas state 9.
            case 15:
                GameCanvas.currentTab = 0;
                GameCanvas.currentIndex = GameCanvas.footer[0];
                GameCanvas.startLevel = 3;
                if (canvas.levelLoaded)
                {
                    canvas.unloadLevel();
                }
                canvas.setState(9);
                subMenuOpen = false;
                break;
            // Command 16 opens confirm scene 71 when save store 3 exists, or the tab 0 level list
            // otherwise.
            case 16:
                if (recordStoreExists(3))
                {
                    sceneHistory.push(new Integer(currentScene));
                    sceneHistory.push(new Integer(selectedIndex));
                    openScene(71);
                    subMenuOpen = true;
                    break;
                }
                GameCanvas.currentTab = 0;
                sceneHistory.push(new Integer(currentScene));
                sceneHistory.push(new Integer(selectedIndex));
                openScene(13);
                break;
            // Command 17 starts tab 1 at index 0.
            case 17:
                GameCanvas.currentTab = 1;
                GameCanvas.currentIndex = 0;
                if (canvas.levelLoaded)
                {
                    canvas.unloadLevel();
                }
                canvas.setState(5);
                subMenuOpen = false;
                break;
            // Commands 18 and 19 delete a save and open the matching list, with no push, so back
            // returns to the scene before the confirm scene.
            case 18:
                deleteRecord(2);
                openScene(10);
                break;
            case 19:
                deleteRecord(3);
                GameCanvas.currentTab = 0;
                openScene(13);
                break;
            default:
                break;
        }
    }

    // State of a choice item: 1 when set, 2 when not
    public static byte soundFlagFor(int soundId)
    {
        // Maps choice argument 0 to "both toggles off", 1 to toggle 0 and 2 to toggle 1; any other
        // argument reports 2.
        byte flag = 2;

        switch (soundId)
        {
            case 0:
                if (isToggleOn(-1))
                {
                    flag = 1;
                }
                break;
            case 1:
                if (isToggleOn(0))
                {
                    flag = 1;
                }
                break;
            case 2:
                if (isToggleOn(1))
                {
                    flag = 1;
                }
                break;
            default:
                break;
        }

        return flag;
    }

    /**
     * Applies a chosen choice item to the toggles. Choices 0 and 2 stop all sounds; choice 1 plays
     * sound 1 right away. Only select1 == 1 changes anything, and activateItem always passes 1.
     */
    public static void applyToggle(int arg, int select1)
    {
        switch (arg)
        {
            case 0:
                if (select1 == 1)
                {
                    setToggle(-1, 1);

                    stopAllSounds();
                }
                break;
            case 1:
                if (select1 == 1)
                {
                    setToggle(0, 1);

                    triggerSound(1);
                }
                break;
            case 2:
                if (select1 == 1)
                {
                    setToggle(1, 1);

                    stopAllSounds();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds scene 10 as one command-12 item per id in GameCanvas.globalIds after the first two,
     * followed by a left softkey (text 135, command 12) and a right softkey (text 107, command 6).
     */
    public static void buildListScene()
    {
        // Construct the list of campaigns dynamically, skipping the first two entries
        int listLen = GameCanvas.globalIds.length;
        // listLen items fit exactly: listLen - 2 list entries plus two softkeys. For example, 5
        // ids give 3 entries + 2 = 5 items, or 20 shorts. Column 3 stays 0 for every item.
        short[] levelMenuEntries = new short[4 * listLen];
        int ciMne = 0;
        for (int i = 0; i < listLen; i++)
        {
            if (i != 1 && i != 0)
            {
                levelMenuEntries[ciMne + 0] = (short)GameCanvas.globalIds[i];
                levelMenuEntries[ciMne + 1] = 12;
                levelMenuEntries[ciMne + 2] = 101;
                ciMne += 4;
            }
        }

        // The left softkey runs command 12 with the current selection, the same as activating the
        // item.
        levelMenuEntries[ciMne + 0] = 135;
        levelMenuEntries[ciMne + 1] = 12;
        levelMenuEntries[ciMne + 2] = 3;
        ciMne += 4;

        levelMenuEntries[ciMne + 0] = 107;
        levelMenuEntries[ciMne + 1] = 6;
        levelMenuEntries[ciMne + 2] = 2;

        scriptTable[10] = levelMenuEntries;
    }

    /**
     * Rebuilds scene 13 for tab levelNo with one command-13 item per level from 0 to the value in
     * GameCanvas.bestStars for that tab, followed by the same two softkeys, the left one running
     * command 13.
     */
    public static void buildPlayScene(int levelNo)
    {
        // Construct the level list dynamically
        byte[] levelIds = GameCanvas.globalNames[levelNo];
        // The bound is inclusive, so a value of 2 lists three levels; the array then holds 3 + 2
        // items, or 20 shorts.
        byte lastLevel = GameCanvas.bestStars[levelNo];
        // Item text ids come from globalValues through the tab's id list, so the list shows one
        // title per level.
        short[] levelMenuEntries = new short[4 * (lastLevel + 1 + 2)];
        int ciMne = 0;
        for (int i = 0; i <= lastLevel; i++)
        {
            levelMenuEntries[ciMne + 0] = (short)GameCanvas.globalValues[levelIds[i]];
            levelMenuEntries[ciMne + 1] = 13;
            levelMenuEntries[ciMne + 2] = 101;
            ciMne += 4;
        }

        levelMenuEntries[ciMne + 0] = 135;
        levelMenuEntries[ciMne + 1] = 13;
        levelMenuEntries[ciMne + 2] = 3;
        ciMne += 4;

        levelMenuEntries[ciMne + 0] = 107;
        levelMenuEntries[ciMne + 1] = 6;
        levelMenuEntries[ciMne + 2] = 2;

        scriptTable[13] = levelMenuEntries;
    }

    /**
     * Counts whole items of four shorts; leftover shorts at the end of a row are ignored.
     */
    static int countItems(int levelIndex)
    {
        short itemCount = 0;
        // Example: a row of 20 shorts has 5 items.
        int entryCount = scriptTable[levelIndex].length / 4;

        for (int i = 0; i < entryCount; i++)
        {
            itemCount++;
        }

        return itemCount;
    }

    // Selectable items have a type between 100 and 199
    static int countSelectable(int levelIndex)
    {
        // Items of type -1, hidden by dispatchAction, fall outside 100 to 199 and are not counted.
        short selectableItemCount = 0;
        short[] levelMenuEntries = scriptTable[levelIndex];
        int menuItemCount = levelMenuEntries.length / 4;

        for (int i = 0; i < menuItemCount; i++)
        {
            short type = levelMenuEntries[(i * 4) + 2];

            if (type > 99 && type < 200)
            {
                selectableItemCount++;
            }
        }

        return selectableItemCount;
    }

    /**
     * Returns the title of item scriptPos, or "" when its text id is negative, as for softkey
     * items without a label.
     */
    static String getItemText(short levelIndex, short scriptPos)
    {
        String title = "";
        short titleId = scriptTable[levelIndex][(scriptPos * 4) + 0];

        // The id goes straight to getString, so it addresses section 0.
        if (titleId >= 0)
        {
            title = getString(titleId);
        }

        return title;
    }

    /**
     * Returns the first item whose type is from 100 to 199, or -1 when there is none.
     */
    static int firstSelectableIndex(int levelIndex)
    {
        int firstIndex = -1;
        countItems(levelIndex);
        short[] levelMenuEntries = scriptTable[levelIndex];
        boolean foundFirst = false;
        int scriptPos = 0;
        // The loop ends when an item is found or the type position passes the end of the row.
        while (!foundFirst)
        {
            int entriesPos = (scriptPos * 4) + 2;

            if (entriesPos <= levelMenuEntries.length)
            {
                short type = levelMenuEntries[entriesPos];

                if (type > 99 && type < 200)
                {
                    firstIndex = scriptPos;
                    foundFirst = true;
                }
            }
            else
            {
                foundFirst = true;
            }
            scriptPos++;
        }

        return firstIndex;
    }

    /**
     * Scans from the last item backwards for a selectable type; -1 when there is none.
     */
    static int lastSelectableIndex(int scene)
    {
        int lastIndex = -1;
        short[] levelMenuEntries = scriptTable[scene];

        for (int i = levelMenuEntries.length / 4 - 1; i >= 0; i--)
        {
            short type = levelMenuEntries[(i * 4) + 2];

            if (type > 99 && type < 200)
            {
                lastIndex = i;
                break;
            }
        }

        return lastIndex;
    }

    /**
     * True when the scene has a scrollable text (103), info text (104) or image (105) item;
     * drawScene then bases the arrows on measured height instead of item counts.
     */
    static boolean hasScrollItems(int scene)
    {
        short[] levelMenuEntries = scriptTable[scene];
        int itemCount = levelMenuEntries.length / 4;

        for (int i = 0; i < itemCount; i++)
        {
            short type = levelMenuEntries[(i * 4) + 2];

            if (type == 103 || type == 104 || type == 105)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Moves the selection down. While a text block or image is selected it first scrolls by one
     * line of fonts[2] until the end is in view. From an ordinary item it steps forward, wrapping
     * to item 0 with the scroll reset, and recurses past items that cannot be selected. Afterwards
     * the layers are cleared and the scene measured.
     */
    static void moveDownSelection()
    {
        if (countSelectable(currentScene) > 0)
        {
            short[] levelMenuEntries = scriptTable[currentScene];
            short type = levelMenuEntries[selectedIndex * 4 + 2];
            int entryCount = levelMenuEntries.length / 4;

            // On a text block or image, scroll the content first
            if (type == 103 || type == 104 || type == 105)
            {
                // Example: content 300 px high in a 94 px menu at menuTop 78 can scroll until
                // -scrollY reaches 128.
                int maxScroll = measureScene(currentScene) - menuTop - menuHeight;

                if (-scrollY < maxScroll)
                {
                    scrollY -= GameCanvas.fonts[2].getHeight() + 0;
                }

                // When drawMenu saw selectable items drawn below the block, the selection jumps to
                // the first of them, even before the block is fully scrolled.
                if (scrollOverflow)
                {
                    if (firstOverflowIndex >= 0)
                    {
                        selectedIndex = firstOverflowIndex;
                    }
                    else
                    {
                        selectedIndex++;
                    }
                }

                return;
            }

            // Wrap-around to item 0 also resets the scroll, so the top of the list shows again.
            selectedIndex++;
            if (selectedIndex >= entryCount)
            {
                selectedIndex = 0;
                scrollY = menuTop;
            }

            // The recursion always ends, since the check above guarantees at least one selectable
            // item.
            type = levelMenuEntries[selectedIndex * 4 + 2];
            if (type <= 99 || type >= 200)
            {
                // Skip items that can't be selected.
                moveDownSelection();
            }
        }
        else
        {
            idle();
        }

        // Runs in each nested call as well, so the layers end up cleared and the last measure
        // reflects the final selection.
        clearLayers();
        measureScene(currentScene);
    }

    /**
     * Moves the selection up. From an ordinary item it may jump back to a visible text block
     * recorded by drawMenu, or else steps back one item. On a block it scrolls up one line until
     * at the top, then leaves it. Moving above the first selectable item wraps to the last one,
     * and non-selectable items are skipped recursively.
     */
    static void moveUpSelection()
    {
        boolean hasSelectableItems = countSelectable(currentScene) > 0;
        int previousIndex = selectedIndex;

        if (hasSelectableItems)
        {
            short[] levelMenuEntries = scriptTable[currentScene];
            short type = levelMenuEntries[selectedIndex * 4 + 2];

            if (type != 103 && type != 104 && type != 105)
            {
                // The jump target is used only when it lies above the selection, so moving up
                // never lands below it.
                if (jumpTargetIndex >= 0 && jumpTargetIndex < selectedIndex)
                {
                    selectedIndex = jumpTargetIndex;
                }
                else
                {
                    selectedIndex--;
                }
            }
            else
            {
                // Scroll the text block upwards before leaving it
                if (scrollY < menuTop)
                {
                    scrollY += GameCanvas.fonts[2].getHeight() + 0;
                }
                else
                {
                    selectedIndex--;
                }

                // If a visible item was drawn before the selection while the block stayed put, one
                // more step back leaves the block instead of stopping on it.
                if (scrollAtSelection && previousIndex == selectedIndex)
                {
                    selectedIndex--;
                }
            }

            int firstIndex = firstSelectableIndex(currentScene);
            int lastIndex = lastSelectableIndex(currentScene);
            // The wrap goes to the last selectable item and not the last item, so softkey items at
            // the end are never selected.
            if (selectedIndex < firstIndex)
            {
                selectedIndex = lastIndex;
            }

            type = levelMenuEntries[selectedIndex * 4 + 2];
            if (type <= 99 || type >= 200)
            {
                // Skip items that can't be selected.
                moveUpSelection();
            }
        }
        else
        {
            idle();
        }

        measureScene(currentScene);
    }

    /**
     * Performs the selected item: type 100 opens scene arg with the current position pushed, type
     * 101 runs command arg, and type 102 sets a choice. Other types do nothing.
     */
    static void activateItem()
    {
        int entryCount = scriptTable[currentScene].length / 4;

        if (selectedIndex >= 0 && selectedIndex < entryCount)
        {
            short[] levelMenuEntries = scriptTable[currentScene];
            int entryPos = selectedIndex * 4;
            short arg = levelMenuEntries[entryPos + 1];
            short select1 = levelMenuEntries[entryPos + 3];

            switch (levelMenuEntries[entryPos + 2])
            {
                case 100: // Scene
                    sceneHistory.push(new Integer(currentScene));
                    sceneHistory.push(new Integer(selectedIndex));
                    openScene(arg);
                    break;

                case 101: // Command
                    executeCommand(arg);
                    break;

                case 102: // Choice item
                {
                    // Counts choice items up to and including the selection to get its number in
                    // choiceStates. For example, in scene 2 the choices are items 1 and 2, so
                    // selecting item 2 gives 1.
                    int choiceNo = -1;

                    for (int i = 0; i <= selectedIndex; i++)
                    {
                        if (scriptTable[currentScene][(i * 4) + 2] == 102)
                        {
                            choiceNo++;
                        }
                    }

                    int itemCount2 = countItems(currentScene);
                    // Column 3 is the group; every choice in the same group is cleared before this
                    // one is set, so one per group stays chosen. A negative group clears nothing.
                    short group = select1;

                    // Clear the other choices of the same group
                    if (group >= 0)
                    {
                        int ci = 0;

                        for (int i = 0; i < itemCount2; i++)
                        {
                            short[] entries = scriptTable[currentScene];

                            if (entries[(i * 4) + 2] == 102)
                            {
                                if (entries[(i * 4) + 3] == group)
                                {
                                    choiceStates[ci] = 2;
                                }

                                ci++;
                            }
                        }
                    }

                    // The chosen state is set after the group is cleared, so it survives even
                    // though it belongs to the group itself.
                    choiceStates[choiceNo] = 1;

                    // Column 1 holds the toggle argument passed on to applyToggle.
                    applyToggle(arg, 1);
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Prepares a scene for drawing. It lays out the area, runs per-scene setup, resets the scroll,
     * caches the titles, softkeys, choice states and wrapped text, measures the scene and selects
     * the first selectable item. openScene sets currentScene first, so the row read here belongs
     * to this scene.
     */
    static void enterScene(short scene)
    {
        // This has to run first: it may rewrite rows 8, 10, 11 and 13, and it sets menuWidth,
        // which the wrapping below uses.
        dispatchAction(scene);
        scrollY = menuTop;

        short[] levelMenuEntries = scriptTable[currentScene];

        itemCount = countItems(scene);

        // The array is reused when the item count matches; clearItems sets it to null before each
        // scene, so it is normally new.
        if (itemTexts == null || itemTexts.length != itemCount)
        {
            itemTexts = new String[itemCount];
        }

        int filesCountFallback = 0;
        int choiceCount = 0;

        leftSoftCommand = -1;
        rightSoftCommand = -1;
        leftSoftLabel = -1;
        rightSoftLabel = -1;

        // Java matches case labels whatever their order, so types 103 and 104 are counted below
        // default without picking up a title.
        for (short i = 0; i < itemCount; i++)
        {
            switch (levelMenuEntries[(i * 4) + 2])
            {
                case 2: // right soft key
                    rightSoftCommand = levelMenuEntries[i * 4 + 1];
                    rightSoftLabel = levelMenuEntries[i * 4 + 0];
                    break;

                case 3: // left soft key
                    leftSoftCommand = levelMenuEntries[i * 4 + 1];
                    leftSoftLabel = levelMenuEntries[i * 4 + 0];
                    break;

                case 102: // Choice item
                    choiceCount++;
                    // fall through: choice items get their text too

                default:
                    itemTexts[i] = getItemText(scene, i);
                    break;

                case 103:
                case 104:
                    filesCountFallback++;
                    break;
            }
        }

        // Choice states come from the current settings through soundFlagFor with each choice's
        // column 1, so the boxes show the saved toggles.
        if (choiceCount > 0)
        {
            if (choiceStates == null || choiceStates.length != choiceCount)
            {
                choiceStates = new byte[choiceCount];
            }

            int choiceNo = 0;
            for (int i = 0; i < itemCount; i++)
            {
                if (levelMenuEntries[(i * 4) + 2] == 102)
                {
                    short soundId = levelMenuEntries[(i * 4) + 1];

                    choiceStates[choiceNo] = soundFlagFor(soundId);

                    choiceNo++;
                }
            }
        }

        // Text is wrapped once here and not on each frame, so drawing just reads the cached lines.
        if (filesCountFallback > 0)
        {
            itemLines = new String[filesCountFallback][];
            int lineBlockNo = 0;

            for (short i = 0; i < itemCount; i++)
            {
                short type = levelMenuEntries[(i * 4) + 2];

                if (type == 103)
                {
                    // The width is menuWidth - 2, matching the 2 px inset at which drawTextBlock
                    // draws each line.
                    itemLines[lineBlockNo] = wrapText(getItemText(scene, i), GameCanvas.fonts[2], menuWidth - 2, 0);
                    lineBlockNo++;
                }
                else if (type == 104)
                {
                    short clusterNo = levelMenuEntries[(i * 4) + 1];
                    itemLines[lineBlockNo] = buildInfoText(clusterNo, GameCanvas.fonts[2], menuWidth - 2);
                    lineBlockNo++;
                }
            }
        }

        // Measuring also stores itemCount, which drawMenu iterates over.
        measureScene(scene);
        // Opening always selects the first selectable item; goBack overwrites this afterwards to
        // restore the old position.
        selectedIndex = firstSelectableIndex(scene);
    }

    /**
     * Drops the cached titles and wrapped lines so the next enterScene rebuilds them for the new
     * scene; the argument is not read.
     */
    static void clearItems(int scene)
    {
        itemTexts = null;
        itemLines = null;
        itemCount = 0;
    }

    /**
     * Renders the current scene. Items are placed top to bottom from scrollY, and each one is
     * measured with a null Graphics before being drawn if it overlaps the menu area, while the
     * flags read by the move methods are recorded. Ends with drawScene for softkeys and arrows.
     */
    static void drawMenu(Graphics g)
    {
        if (currentScene == -1)
        {
            return;
        }

        short[] levelMenuEntries = scriptTable[currentScene];
        Font mainFont = GameCanvas.fonts[1];
        int lineHeight = mainFont.getHeight();

        int itemY;
        // Scenes 0, 6 and 13 start one line higher since they have no header row above the items.
        if (currentScene != 0 && currentScene != 6 && currentScene != 13)
        {
            itemY = scrollY;
        }
        else
        {
            itemY = scrollY - lineHeight;
        }

        int fi = 0;
        int ci = 0;
        scrollOverflow = false;
        scrollAtSelection = false;
        boolean blockShown = false;
        visited = false;
        firstOverflowIndex = -1;
        jumpTargetIndex = -1;

        // Types 2, 3 and 50 do not move itemY, and negative types are skipped entirely, so hidden
        // items leave no gap.
        for (int mi = 0; mi < itemCount; mi++)
        {
            short type = levelMenuEntries[(mi * 4) + 2];

            // Type -1 marks an item hidden by dispatchAction.
            if (type >= 0)
            {
                String title;
                if (itemTexts != null && itemTexts[mi] != null)
                {
                    title = itemTexts[mi];
                }
                else
                {
                    title = "null";
                }

                g.setClip(menuLeft, menuTop, menuWidth, menuHeight);

                switch (type)
                {
                    case 2:
                    case 3:
                        break;

                    case 50: // Header
                        drawHeader(g, title, 78);
                        break;

                    case 103:
                    case 104:
                    {
                        String[] lines = itemLines[fi];
                        int fontHeight = GameCanvas.fonts[2].getHeight();
                        fi++;

                        // The first call only measures, so the visibility test can use the block's
                        // full height before anything is drawn.
                        int blockHeight = drawTextBlock(null, lines, itemY);
                        int endYPos = itemY + blockHeight;
                        int bottomLimit = 78 + menuHeight - fontHeight - 4;

                        // Drawn only when some of it lies below the header row and its first line
                        // starts above the last line slot.
                        if (endYPos > menuTop + fontHeight && itemY + fontHeight <= bottomLimit)
                        {
                            drawTextBlock(g, lines, itemY);
                            blockShown = true;
                            // A block visible after a drawn item placed before the selection
                            // becomes the jump target for moveUpSelection.
                            if (visited && lindex < selectedIndex)
                            {
                                scrollAtSelection = true;
                                jumpTargetIndex = mi;
                            }
                        }

                        itemY += blockHeight;
                        break;
                    }

                    case 105:
                    {
                        short imgFrame = levelMenuEntries[(mi * 4) + 1];
                        short frameParamType = levelMenuEntries[(mi * 4) + 3];

                        // Images are measured the same way and drawn only when they overlap the
                        // menu area.
                        int imageHeight = drawIconItem(null, imgFrame, itemY, frameParamType);
                        int endYPos = itemY + imageHeight;
                        int bottomLimit = menuTop + menuHeight;

                        if (endYPos > menuTop && itemY < bottomLimit)
                        {
                            drawIconItem(g, imgFrame, itemY, frameParamType);
                            blockShown = true;
                            if (visited && lindex < selectedIndex)
                            {
                                scrollAtSelection = true;
                            }
                        }

                        itemY += imageHeight;
                        break;
                    }

                    default:
                    {
                        // Ordinary and choice items are measured first, then drawn only if they
                        // fit fully in the area or are selected. Drawing the selected item is what
                        // calls scrollToVisible and corrects the scroll for the next frame.
                        boolean active = mi == selectedIndex;
                        int buttonHeight;
                        if (type == 102)
                        {
                            buttonHeight = drawOptionItem(null, title, itemY, active, ci);
                        }
                        else
                        {
                            buttonHeight = drawMenuLine(null, title, itemY, active);
                        }

                        visited = true;
                        int endYPos = itemY + buttonHeight;
                        int bottomLimit = menuTop + menuHeight;

                        // Draw only visible items, and always the selected one
                        if (endYPos > menuTop && itemY + buttonHeight < bottomLimit || active)
                        {
                            if (type == 102)
                            {
                                drawOptionItem(g, title, itemY, active, ci);
                            }
                            else
                            {
                                drawMenuLine(g, title, itemY, active);
                            }

                            // A drawn item below the selection that follows a visible block marks
                            // overflow, and the first such item is where moveDownSelection jumps.
                            if (blockShown && mi > selectedIndex)
                            {
                                scrollOverflow = true;
                                if (firstOverflowIndex < 0)
                                {
                                    firstOverflowIndex = mi;
                                }
                            }

                            visited = true;
                            lindex = mi;
                        }

                        // The choice counter moves for every ordinary item, not only for choice
                        // items.
                        ci++;
                        itemY += buttonHeight;
                        break;
                    }
                }
            }
        }

        drawScene(g);
    }

    /**
     * Returns to the previous scene and selection; with an empty history nothing happens.
     */
    static void goBack()
    {
        if (!sceneHistory.empty())
        {
            // The index comes off first because it was pushed last.
            int index = ((Integer)sceneHistory.pop()).intValue();

            openScene(((Integer)sceneHistory.pop()).intValue());

            // Restored after openScene, which would otherwise select the first selectable item.
            selectedIndex = index;
        }
    }

    /**
     * Switches scenes without touching the history; callers push before calling this when back
     * should return here.
     */
    static void openScene(int scene)
    {
        short scene2 = (short)scene;

        // Clears the old scene's cached data before currentScene changes.
        clearItems(currentScene);
        currentScene = scene2;

        enterScene(scene2);
    }

    /**
     * Reads the settings from store 0, or writes the defaults on the first run so later runs find
     * the store.
     */
    public static void loadSettings()
    {
        if (recordStoreExists(0))
        {
            settings = readRecord(0);
        }
        else
        {
            // Defaults: toggle 0 off, toggle 1 on, and the other two bytes 0.
            settings[0] = 0;
            settings[1] = 1;
            settings[2] = 0;
            settings[3] = 0;
            saveSettings();
        }
    }

    /**
     * Writes the four settings bytes to record store 0; the result status is not checked.
     */
    public static void saveSettings()
    {
        writeRecord(0, settings);
    }

    // Toggles 0 and 1 exclude each other; -1 means both are off
    public static void setToggle(int index, int value)
    {
        // Example: setToggle(0, 1) gives {1, 0, ..}, setToggle(-1, 1) clears both, and
        // setToggle(2, 1) sets byte 2 alone. A value of 0 for index 0 or 1 clears only that byte,
        // and values other than 0 and 1 are ignored.
        if (index >= -1 && index < settings.length && (value == 0 || value == 1))
        {
            if (index == 0 && value == 1)
            {
                settings[0] = 1;
                settings[1] = 0;
            }
            else if (index == 1 && value == 1)
            {
                settings[0] = 0;
                settings[1] = 1;
            }
            else if (index == -1 && value == 1)
            {
                settings[0] = 0;
                settings[1] = 0;
            }
            else
            {
                settings[index] = (byte)value;
            }
        }
    }

    /**
     * Returns whether byte index is 1; index -1 asks whether toggles 0 and 1 are both off, and
     * indexes out of range give false.
     */
    public static boolean isToggleOn(int index)
    {
        if (index >= -1 && index < settings.length)
        {
            if (index == -1)
            {
                // This reading of -1 matches setToggle(-1, 1), which clears both bytes.
                return settings[0] == 0 && settings[1] == 0;
            }

            return settings[index] == 1;
        }

        return false;
    }

    // Feeds a key press into the cheat code sequences
    static final void handleKey(int keyCode)
    {
        // Each press restarts one of the eight entries, so together they follow key sequences
        // starting at each of the last eight presses.
        cheatPos = (cheatPos + 1) % 8;
        // The restarted entry begins at a fixed start value, which all the other entries also get
        // after a match.
        cheatBuffer[cheatPos] = 889855;

        int i = 0;
        while (i < 8)
        {
            int digit;

            // Number keys 1 to 9 map to 0 to 8 and key codes -1 to -4 map to 9 to 12. Any other
            // key returns at once, having only restarted one entry.
            switch (keyCode)
            {
                case -4: digit = 12; break;
                case -3: digit = 11; break;
                case -2: digit = 10; break;
                case -1: digit = 9; break;
                case '1': digit = 0; break;
                case '2': digit = 1; break;
                case '3': digit = 2; break;
                case '4': digit = 3; break;
                case '5': digit = 4; break;
                case '6': digit = 5; break;
                case '7': digit = 6; break;
                case '8': digit = 7; break;
                case '9': digit = 8; break;
                default: return;
            }

            // Each key adds 4 bits to every entry. For example, an entry of 0x10 with key '5'
            // (digit 4) becomes 0x104; the mask clears bit 29 after each shift.
            cheatBuffer[i] = (cheatBuffer[i] << 4 ^ digit) & 0xdfffffff;
            boolean takeNext = true;

            // A matched value runs its action and leaves takeNext true; any other value sets it
            // false and the loop goes on with the next entry.
            switch (cheatBuffer[i])
            {
                case -751544794:
                    canvas.unlockLevels();
                    break;

                case -751544719:
                    canvas.completeLevel();
                    // fall through: this code leaves the sequences as they are

                default:
                    takeNext = false;
                    break;

                case -751405530:
                    GameCanvas.debugMode = !GameCanvas.debugMode;
                    break;

                case -550291934:
                    canvas.restoreHealth();
                    break;

                case -550284235:
                    canvas.hpValues[0][0] = (short)((canvas.hpValues[0][0] + 1000) % 32767);
                    break;

                case 327374118:
                    canvas.toggleInvincibility();
                    break;
            }

            // No match for this entry, so the next one is tested; once all eight have been tested
            // the method returns.
            if (!takeNext)
            {
                i++;
                continue;
            }

            // A code was recognised: start all sequences over
            for (int j = 0; j < 8; j++)
            {
                cheatBuffer[j] = 889855;
            }
            break;
        }
    }
}
