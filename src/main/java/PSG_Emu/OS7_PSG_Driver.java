package PSG_Emu;

import java.util.Arrays;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/** Emulates the ColecoVision BIOS (OS7) sound routines driving the SN76489 sound chip:
the note lists of a SoundTable play together, 60 ticks a second, through javax.sound.sampled
**/
public class OS7_PSG_Driver {

	static final int RATE = 44100; // samples a second
	static final AudioFormat FORMAT = new AudioFormat(RATE, 16, 1, true, false);
	/**
	 * 3579545 / 16 / 44100 is about 5.07 counts a sample. A period of 0FEh toggles every 254
	 * counts, about 50 samples, so one wave spans about 100 samples, near 440 Hz.
	 */
	static final double STEP = 3579545.0 / 16 / RATE; // chip counts a sample
	/**
	 * Indexed by the top two bits of a note's header byte.
	 */
	static final String[] CHANNEL = {"noise", "tone 1", "tone 2", "tone 3"};

	// one note list as OS7 plays it; type 0-3 a note, 4 silent (rest, special effect), -1 ended
	private static class NoteList {
		byte[] t;
		int pos, ch, type, left, period, att, noise;
		int f_step, f_reload, f_count, a_value, a_steps, a_reload, a_count;
	}

	private SoundTable sound;
	private NoteList[] lists;
	private SourceDataLine line;
	private Thread player;
	private volatile boolean playing;
	// the chip: tone periods (index 1-3), attenuations, noise control, counters and outputs
	private int[] period = new int[4];
	private int[] att = new int[4];
	private int noise_ctl, lfsr;
	private double[] counter = new double[4];
	private int[] output = new int[4];

	// makes sndT the sound that play() plays
	public void generate(SoundTable sndT) {
		sound = sndT;
	}

	// plays the sound from its start, on a thread of its own and a line of its own
	public void play() {
		// The earlier player must have closed its line before the line and lists are replaced.
		stop();
		try {
			line = AudioSystem.getSourceDataLine(FORMAT);
			line.open(FORMAT);
		} catch (Exception e) {
			System.out.println(e.toString());
			return;
		}
		line.start();
		lists = new NoteList[sound.numberOfTable()];
		for (int i = 0; i < lists.length; i++) {
			lists[i] = new NoteList();
			lists[i].t = sound.get_table(i);
			load(lists[i]);
		}
		// The noise register must not start at zero, since both feedbacks would then shift in
		// zeros forever.
		lfsr = 0x4000;
		Arrays.fill(output, 1);
		playing = true;
		player = new Thread() {
			public void run() {
				// One tick is 44100 / 60 = 735 samples of two bytes, 1470 bytes.
				byte[] buf = new byte[2 * RATE / 60];
				// send comes first so that this tick renders the notes now current; the loop ends
				// once every list has ended.
				while (playing && send()) {
					render(buf);
					line.write(buf, 0, buf.length);
					for (NoteList l : lists) advance(l);
				}
				// Only a sound played to its end is drained; after stop the queued samples stay
				// flushed.
				if (playing) line.drain();
				line.close();
			}
		};
		player.start();
	}

	// silence now: the line is flushed and closed
	public void stop() {
		// Cleared before the flush so the player leaves its loop; join then waits until the player
		// has closed the line.
		playing = false;
		if (line != null) line.flush();
		try {
			if (player != null) player.join();
		} catch (InterruptedException e) {
			System.out.println(e.toString());
		}
	}

	// stops; no line stays open
	public void kill() {
		stop();
	}

	// the notes of each table as "N:text", N its bytes; notes joined by ';', tables by '|'
	public String comments(SoundTable sndT) {
		String text = "";
		for (int i = 0; i < sndT.numberOfTable(); i++) {
			byte[] t = sndT.get_table(i);
			if (i > 0) text += "|";
			// h is the header of the note just read, so the loop stops after an end or repeat and
			// always reads the first note.
			for (int pos = 0, h = 0; pos < t.length && (h & 0x30) != 0x10; pos += size(t, pos)) {
				h = t[pos] & 0xFF;
				if (pos > 0) text += ";";
				// A note cut short counts only the bytes the table still holds.
				text += Math.min(size(t, pos), t.length - pos) + ":" + describe(t, pos);
			}
		}
		return text;
	}

	// the bytes of the note at pos; a noise note keeps its unused F, but of type 2 has none
	private static int size(byte[] t, int pos) {
		int h = t[pos] & 0xFF;
		// A rest, an end or a repeat is its header alone; a special effect is the header and a
		// two-byte address.
		if ((h & 0x30) != 0) return 1;
		if ((h & 0x3C) == 4) return 3;
		// Types 0-3 take 4, 6, 6 and 8 bytes; noise of type 2 takes one fewer, so 02h takes 5.
		return new int[] {4, 6, 6, 8}[h & 3] - ((h & 0xC3) == 2 ? 1 : 0);
	}

	// F, A, NLEN, FSTEP (signed), FPS, ASTEP, APS of the note at pos; 0 where it has none
	private static int[] values(byte[] t, int pos) {
		int h = t[pos] & 0xFF, i = pos + 1;
		int[] v = new int[7];
		if ((h & 0xC3) != 2) v[0] = t[i++] & 0xFF;
		v[1] = t[i++] & 0xFF;
		v[2] = t[i++] & 0xFF;
		if ((h & 1) != 0) {
			// Unmasked, so FSTEP keeps its sign: FFh is -1.
			v[3] = t[i++];
			v[4] = t[i++] & 0xFF;
		}
		if ((h & 2) != 0) {
			v[5] = t[i++] & 0xFF;
			v[6] = t[i] & 0xFF;
		}
		return v;
	}

	// the note at pos in words, with no ':', ';' or '|'
	private static String describe(byte[] t, int pos) {
		int h = t[pos] & 0xFF;
		String s = CHANNEL[h >> 6];
		if ((h & 0x20) != 0) return s + " rest " + (h & 0x1F) + " ticks";
		if ((h & 0x10) != 0) return s + ((h & 8) != 0 ? " repeat" : " end");
		// Checked before values so that no byte past the table is read.
		if (pos + size(t, pos) > t.length) return s + " note cut short";
		if ((h & 0x3C) == 4) return s + String.format(" special effect at %04Xh", t[pos + 1] & 0xFF | (t[pos + 2] & 0xFF) << 8);
		int[] v = values(t, pos);
		// For noise, bit 2 of the second byte picks white and bits 0-1 the shift; a tone period
		// has 10 bits, as 82,1C,01 gives 11Ch.
		s += h < 0x40 ? ((v[1] & 4) != 0 ? " white" : " periodic") + ", shift " + (v[1] & 3) : String.format(" period %03Xh", v[0] | (v[1] & 3) << 8);
		s += ", att " + (v[1] >> 4) + ((h & 1) != 0 ? sweep("freq", v[2], v[3], v[4]) : ", " + v[2] + " ticks");
		// The upper nibble of ASTEP is sign-extended: F gives -1, 1 gives 1.
		if ((h & 2) != 0) s += sweep("att", v[5] & 15, (v[5] >> 4 ^ 8) - 8, v[6]);
		return s;
	}

	// a sweep of steps of step, ps its ticks between steps and before the first
	private static String sweep(String name, int steps, int step, int ps) {
		return ", " + name + " sweep " + steps + " steps of " + step + " every " + (ps >> 4) + " after " + (ps & 15);
	}

	// loads the next note of list l; an end, a repeat at the start or a note cut short ends it
	private void load(NoteList l) {
		int at = l.pos;
		// The list counts as ended unless a note is found; pos stays at a cut-short note, so it
		// never plays.
		l.type = -1;
		if (at >= l.t.length || at + size(l.t, at) > l.t.length) return;
		int h = l.t[at] & 0xFF;
		l.ch = h >> 6;
		// Cleared so that a rest or special effect does not run the sweep of the note before.
		l.a_steps = 0;
		l.pos += size(l.t, at);
		if ((h & 0x30) == 0x10) {
			// A repeat at position 0 would load itself forever, so it ends the list instead.
			if ((h & 8) != 0 && at > 0) {
				l.pos = 0;
				load(l);
			}
		} else if ((h & 0x20) != 0 || (h & 0x3C) == 4) {
			// a rest; or a special effect, that nothing here can run: one silent tick
			l.type = 4;
			l.att = 15;
			// A rest of 0 ticks still lasts one tick, because advance counts left down before
			// testing it.
			l.left = (h & 0x20) != 0 ? h & 0x1F : 1;
		} else {
			int[] v = values(l.t, at);
			l.type = h & 3;
			l.period = v[0] | (v[1] & 3) << 8;
			l.att = v[1] >> 4;
			l.noise = v[1] & 7;
			l.left = v[2];
			l.f_step = v[3];
			l.f_reload = v[4] >> 4;
			l.f_count = v[4] & 15;
			l.a_value = v[5] >> 4;
			l.a_steps = v[5] & 15;
			l.a_reload = v[6] >> 4;
			l.a_count = v[6] & 15;
		}
	}

	// one tick of list l: attenuation sweep, then frequency sweep or duration, then the next note
	private void advance(NoteList l) {
		if (l.type < 0) return;
		// A count or reload of 0 acts as 1. ASTEP with n steps makes n-1 changes, since the last
		// step only counts down; the attenuation wraps within 0-15.
		if (l.a_steps > 0 && --l.a_count <= 0) {
			l.a_count = l.a_reload;
			if (--l.a_steps > 0) l.att = (l.att + l.a_value) & 15;
		}
		// The period changes every FPS ticks and wraps to 10 bits; the last step loads the next
		// note without changing the period.
		if ((l.type & 1) != 0) { // a frequency sweep: NLEN counts its steps
			if (--l.f_count > 0) return;
			l.f_count = l.f_reload;
		}
		if (--l.left <= 0) load(l);
		else if ((l.type & 1) != 0) l.period = (l.period + l.f_step) & 0x3FF;
	}

	// sends every list's channel to the chip, the later list last; false when all lists ended
	private boolean send() {
		boolean on = false;
		// Channels of ended lists stay off, and a later list on the same channel overrides an
		// earlier one.
		Arrays.fill(att, 15);
		for (NoteList l : lists) {
			if (l.type < 0) continue;
			on = true;
			att[l.ch] = l.att;
			if (l.type == 4) continue; // silent: its registers stay
			if (l.ch == 0) noise_ctl = l.noise;
			else period[l.ch] = l.period;
		}
		return on;
	}

	// the chip's samples for one tick, 16-bit little-endian: four channels added
	private void render(byte[] buf) {
		for (int s = 0; s < buf.length; s += 2) {
			double sum = 0;
			for (int c = 0; c < 4; c++) {
				// A loop rather than an if, because a period shorter than STEP toggles more than
				// once in a sample.
				for (counter[c] -= STEP; counter[c] <= 0; ) {
					// Noise control 3 follows tone 3's period, otherwise 16, 32 or 64 counts; the
					// doubling below halves the noise rate against a tone.
					int p = c > 0 ? period[c] : (noise_ctl & 3) == 3 ? period[3] : 16 << (noise_ctl & 3);
					// A period of 0 counts as 1024.
					counter[c] += (p == 0 ? 1024 : p) * (c > 0 ? 1 : 2);
					output[c] = c > 0 ? -output[c] : shift();
				}
				// Each attenuation step is 2 dB: att 3 halves the amplitude, and 15 is off.
				if (att[c] < 15) sum += output[c] * Math.pow(10, -att[c] / 10.0);
			}
			// Four channels at att 0 reach 32000, within the 16-bit range.
			int v = (int) (sum * 8000);
			buf[s] = (byte) v;
			buf[s + 1] = (byte) (v >> 8);
		}
	}

	// shifts the noise register; its new output, +1 or -1
	private int shift() {
		// White noise feeds back bit 0 XOR bit 1, periodic noise bit 0 alone; the new bit enters
		// at bit 14 of the 15-bit register.
		int in = (noise_ctl & 4) != 0 ? (lfsr ^ lfsr >> 1) & 1 : lfsr & 1;
		lfsr = lfsr >> 1 | in << 14;
		return (lfsr & 1) * 2 - 1;
	}
}
