/*
 * Drives the LoadSoundAndPlay applet through its private Swing fields, read by reflection: a test
 * starts it as main does or with a stub pointing at a temporary folder, picks a bank and an item
 * in the combo boxes, then checks the listed items, the byte lines shown, or the 16-bit samples
 * read back from psg_out.raw after Play. Other tests call OS7_PSG_Driver.comments directly on
 * SoundTables built from hexadecimal strings.
 */
import static org.junit.Assert.*;

import java.applet.AppletStub;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.*;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import javax.swing.*;

import org.junit.Test;

import PSG_Emu.OS7_PSG_Driver;
import PSG_Emu.SoundTable;

// runs in the folder of os7snd.txt, playing into the sound-card stand-in (see pom.xml)
public class LoadSoundAndPlayTest {

	/**
	 * Relative, so it resolves against the folder the tests run in, the one holding os7snd.txt.
	 */
	static final Path OUT = Paths.get("psg_out.raw");

	// starts the program as main does; its applet
	static LoadSoundAndPlay start() {
		LoadSoundAndPlay.main(null);
		Frame[] frames = Frame.getFrames();
		// Takes the frame main opened as the last one Frame.getFrames returns, with the applet as
		// its first component.
		return (LoadSoundAndPlay) frames[frames.length - 1].getComponent(0);
	}

	static <T> T get(LoadSoundAndPlay a, String name) throws Exception {
		Field f = LoadSoundAndPlay.class.getDeclaredField(name);
		f.setAccessible(true);
		// Unchecked cast to whatever type the caller assigns; an unknown name throws
		// NoSuchFieldException.
		return (T) f.get(a);
	}

	// opens the shipped bank and chooses its item i
	static LoadSoundAndPlay item(int i) throws Exception {
		// Index 0 is the placeholder entry, so index 1 is the first bank listed.
		LoadSoundAndPlay a = start();
		((JComboBox) get(a, "cbox_os7")).setSelectedIndex(1);
		((JComboBox) get(a, "cbox_sndVector")).setSelectedIndex(i);
		return a;
	}

	static String items(LoadSoundAndPlay a, String box) throws Exception {
		JComboBox c = get(a, box);
		ArrayList l = new ArrayList();
		for (int i = 0; i < c.getItemCount(); i++) l.add(c.getItemAt(i));
		// ArrayList.toString gives the "[a, b]" form the assertions compare against.
		return l.toString();
	}

	static String text(LoadSoundAndPlay a) throws Exception {
		return ((JTextArea) get(a, "text_snd_data")).getText();
	}

	// plays item i to its end: what the stand-in's file then holds, as samples
	static short[] played(int i) throws Exception {
		((JButton) get(item(i), "bt_play")).doClick();
		// Two seconds outlast item 1's 30 ticks, half a second, so playing has finished.
		Thread.sleep(2000);
		// Two bytes a sample, low byte first, as render writes them.
		short[] s = new short[(int) Files.size(OUT) / 2];
		ByteBuffer.wrap(Files.readAllBytes(OUT)).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	// zero crossings and peak of samples from..to
	static int[] measure(short[] s, int from, int to) {
		int[] m = new int[2];
		for (int i = from + 1; i < to; i++) {
			// A square wave of N periods crosses zero about 2N times, so crossings per second over
			// 2 give its frequency.
			if ((s[i - 1] < 0) != (s[i] < 0)) m[0]++;
			m[1] = Math.max(m[1], Math.abs(s[i]));
		}
		return m;
	}

	// a sound item of these note lists of hexadecimal bytes
	static SoundTable table(String... lists) {
		SoundTable t = new SoundTable(lists.length);
		for (int i = 0; i < lists.length; i++) {
			// The first list fills table 0; each later one starts the next table.
			if (i > 0) t.next_table();
			for (String b : lists[i].split(",")) t.add(b);
		}
		return t;
	}

	@Test
	public void start_lists_the_banks() throws Exception {
		LoadSoundAndPlay a = start();
		assertEquals("CV Sound Bank", ((Frame) a.getParent()).getTitle());
		assertEquals("[- OS7 SoundFX -, Demo Bank]", items(a, "cbox_os7"));
	}

	@Test
	public void open_bank_lists_its_items_and_comments() throws Exception {
		LoadSoundAndPlay a = item(0);
		assertTrue(items(a, "cbox_sndVector").matches("\\[Select A Sound, SoundItem - 1, .*, SoundItem - 7]"));
		assertTrue(text(a).startsWith("Demo bank: seven OS7 sound items\n1 fixed tone, 440 Hz, half a second\n"));
	}

	@Test
	public void applet_opens_plain_and_gzip_banks_next_to_the_page() throws Exception {
		Path dir = Files.createTempDirectory("page");
		// The doubled newlines add empty lines before each '@' line, which loading must skip.
		byte[] bank = Files.readString(Paths.get("demo.txt")).replace("\n@", "\n\n@").getBytes(); // empty lines skipped
		Files.write(dir.resolve("demo.txt"), bank);
		try (GZIPOutputStream gz = new GZIPOutputStream(Files.newOutputStream(dir.resolve("demo.gz")))) {
			gz.write(bank);
		}
		// "Missing" names an absent file and "No file" has no '|', so it is expected not to be
		// listed at all.
		Files.write(dir.resolve("os7snd.txt"), "Plain|demo.txt\nZipped|demo.gz\nMissing|none.txt\nNo file\n".getBytes());
		Object base = dir.toUri().toURL();
		LoadSoundAndPlay a = new LoadSoundAndPlay();
		// Every stub method returns the folder URL, so the banks are looked up next to the page.
		a.setStub((AppletStub) Proxy.newProxyInstance(null, new Class[] {AppletStub.class}, (p, m, args) -> base));
		a.init();
		assertEquals("[- OS7 SoundFX -, Plain, Zipped, Missing]", items(a, "cbox_os7"));
		JComboBox banks = get(a, "cbox_os7");
		banks.setSelectedIndex(1);
		String plain = items(a, "cbox_sndVector") + text(a);
		assertTrue(plain.contains("SoundItem - 7"));
		banks.setSelectedIndex(2);
		// The gzip copy must yield the same items and text as the plain one.
		assertEquals(plain, items(a, "cbox_sndVector") + text(a));
		banks.setSelectedIndex(3);
		assertEquals("[Select A Sound]", items(a, "cbox_sndVector"));
		banks.setSelectedIndex(0);
		assertEquals("[no sound]", items(a, "cbox_sndVector"));
	}

	@Test
	public void choosing_an_item_shows_its_byte_lines() throws Exception {
		LoadSoundAndPlay a = item(1);
		// 40 is tone 1, type 0, four bytes: F=FEh, A=30h gives attenuation 3 and period bits 0,
		// NLEN 1Eh is 30 ticks; 50 is an end.
		assertEquals("soundtab1:\nbyte 040h,0feh,030h,01eh  ; tone 1 period 0FEh, att 3, 30 ticks\nbyte 050h  ; tone 1 end\n", text(a));
		assertTrue(((JButton) get(a, "bt_play")).isEnabled());
		((JComboBox) get(a, "cbox_sndVector")).setSelectedIndex(6);
		assertTrue(text(a).endsWith("soundtab2:\nbyte 080h,0d6h,030h,03ch  ; tone 2 period 0D6h, att 3, 60 ticks\nbyte 090h  ; tone 2 end\n"));
	}

	@Test
	public void play_puts_the_tone_into_the_sound_card() throws Exception {
		short[] s = played(1);
		// Each tick writes 735 samples, and 30 ticks × 735 = 22050.
		assertEquals(44100 / 2, s.length); // 30 ticks
		// Period 0FEh gives 3579545 / 32 / 254 ≈ 440 Hz, so the output flips about every 50
		// samples: ≈ 440 crossings.
		assertEquals(440, measure(s, 0, s.length)[0], 2); // 220 waves in half a second
	}

	@Test
	public void stop_and_destroy_end_a_repeating_sound() throws Exception {
		LoadSoundAndPlay a = item(7);
		for (int i = 0; i < 2; i++) {
			((JButton) get(a, "bt_play")).doClick();
			Thread.sleep(1500);
			long size = Files.size(OUT);
			Thread.sleep(500);
			// Growth after 1.5 s shows the item repeats past its length.
			assertTrue(Files.size(OUT) > size); // past its half second
			if (i == 0) ((JButton) get(a, "bt_stop")).doClick();
			else a.destroy();
			size = Files.size(OUT);
			Thread.sleep(500);
			assertEquals(size, Files.size(OUT));
		}
	}

	@Test
	public void comments_describe_each_kind_of_note() {
		// 00 is noise type 0, which keeps its F byte, so it takes four bytes; 02 has none and
		// takes five. In C3…F4,23, FSTEP FFh reads −1, and ASTEP F4h gives 4 steps of (15 ^ 8) − 8
		// = −1. The last list, 41 with two more bytes, needs six bytes and counts as 3.
		SoundTable t = table("65,44,34,12,40,FE,30,1E,41,FE,30,20,04,11,82,1C,01,3C,1E,33,C3,10,02,20,FF,12,F4,23,02,04,3C,1F,44,58,50", "00,00,E1,1E,10", "41,FE,30");
		assertEquals("1:tone 1 rest 5 ticks;3:tone 1 special effect at 1234h;4:tone 1 period 0FEh, att 3, 30 ticks"
				+ ";6:tone 1 period 0FEh, att 3, freq sweep 32 steps of 4 every 1 after 1"
				+ ";6:tone 2 period 11Ch, att 0, 60 ticks, att sweep 14 steps of 1 every 3 after 3"
				+ ";8:tone 3 period 210h, att 0, freq sweep 32 steps of -1 every 1 after 2, att sweep 4 steps of -1 every 2 after 3"
				+ ";5:noise white, shift 0, att 0, 60 ticks, att sweep 15 steps of 1 every 4 after 4;1:tone 1 repeat"
				+ "|4:noise periodic, shift 1, att 14, 30 ticks;1:noise end|3:tone 1 note cut short",
				new OS7_PSG_Driver().comments(t));
	}

	@Test
	public void sweeps_change_pitch_and_loudness() throws Exception {
		short[] s = played(2); // period 0FEh to 17Ah
		// The period rises, so the pitch falls: fewer crossings in the last tenth of a second than
		// in the first.
		assertTrue(measure(s, 0, 4410)[0] > measure(s, s.length - 4410, s.length)[0] + 10);
		s = played(3); // attenuation 0 to 13
		// Attenuation 13 scales a channel by 10^−1.3 ≈ 0.05, so the peak drops more than tenfold.
		assertTrue(measure(s, 0, 4410)[1] > 10 * measure(s, s.length - 4410, s.length)[1]);
	}
}
