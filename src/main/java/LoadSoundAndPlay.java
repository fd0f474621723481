/*
 * Builds a Swing applet, also runnable as a standalone window, that lets a user pick a sound file,
 * then a sound in it, see that sound as byte-declaration text and hear it through the PSG driver.
 * init reads an index of "label|file" lines into the first combo box; choosing an entry parses
 * that file into SoundTable objects and fills the second combo box. Choosing a sound renders it
 * with toText and passes it to the driver's generate, after which Play calls play and Stop calls
 * stop. The isStandalone flag decides whether files come from disk or from the document base, so
 * it must be set before init.
 */
import PSG_Emu.OS7_PSG_Driver;
import PSG_Emu.SoundTable;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** This class describes how to load and play sounds as defined for the coleco games
Playback is done through the OS7_PSG_Driver
**/
public class LoadSoundAndPlay extends JApplet {

	boolean isStandalone = false;
	/**
	 * Labels for the first combo box; index 0 is the placeholder, and this list stays
	 * index-aligned with OS7_SoundFile_Vector so one selected index picks both.
	 */
	private Vector OS7_Sound_Vector = new Vector();
	/**
	 * File names matching OS7_Sound_Vector by index; index 0 holds an empty string for the
	 * placeholder.
	 */
	private Vector OS7_SoundFile_Vector = new Vector();
	/**
	 * Parsed tables; element k belongs to entry k+1 of cbox_sndVector, whose entry 0 is a
	 * placeholder.
	 */
	private Vector OS7_SoundTable = new Vector();
	private JComboBox cbox_os7;
	/**
	 * Last handled index, so that the deselect and select events fired for one change act only
	 * once.
	 */
	private int cbox_os7_selected_item;
	private JComboBox cbox_sndVector;
	private int cbox_sndVector_selected_item;
	private JTextArea text_snd_data;
	private JButton bt_play;
	private JButton bt_stop;
	private OS7_PSG_Driver psg_os7 = new OS7_PSG_Driver();

	//Initialize the applet
	public void init() {
		//enabling mouse event for applet 
		getRootPane().putClientProperty("defeatSystemEventQueueCheck", Boolean.TRUE);
		Container cp = getContentPane();
		cp.setLayout(new BorderLayout());
		// create a JComboBox and set Vector for ComboBox
        set_Vector("- OS7 SoundFX -","os7snd.txt");
		// cbox_os7 is created inside set_Vector, so its listener can only be attached after that
		// call.
		cbox_os7.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				int ind=cbox_os7.getSelectedIndex();
				if (ind!=cbox_os7_selected_item) {
					cbox_os7_selected_item=ind;
					if (ind>0) {//if real items selected
						try {
							String f_name = (String)OS7_SoundFile_Vector.elementAt(ind);
							// Rebuilds the second combo box and the text area from the chosen
							// file; index 0 instead resets them.
							read_file_os7(f_name);
						} catch (Exception e) {
							System.out.println(e.toString());
						}
					} else reset_cbox_sndVector("no sound");
				}
			}
		});
		// Creates cbox_sndVector, which must exist before its listener is added below.
		init_cbox_sndVector("no sound");
		cbox_sndVector.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ie) {
				int ind=cbox_sndVector.getSelectedIndex();
				if (ind!=cbox_sndVector_selected_item) {
					cbox_sndVector_selected_item=ind;
					if (ind>0) {
						try {
							// The offset of one skips the placeholder entry.
							SoundTable sndT=(SoundTable)OS7_SoundTable.elementAt(ind-1);
							text_snd_data.setText(toText(sndT));
							// The driver is prepared with the table here, so Play is enabled only
							// once a real sound has been generated.
							psg_os7.generate(sndT);
							bt_play.setEnabled(true);
						} catch (Exception e) {
							System.out.println(e.toString());
						}
					} else bt_play.setEnabled(false);
				}
			}
		});
		//set a container for ComboBox
		JPanel cbox_cont = new JPanel();
		cbox_cont.setLayout(new FlowLayout());
		cbox_cont.add(cbox_os7);
		cbox_cont.add(cbox_sndVector);
		cp.add(cbox_cont,BorderLayout.NORTH);
		//set a space for sound content, text as default and can be edited
		text_snd_data = new JTextArea();
		text_snd_data.setText("");
		cp.add(new JScrollPane(text_snd_data), BorderLayout.CENTER);
		//set two buttons to play/stop sound
		bt_play = new JButton("Play Sound");
		bt_play.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				psg_os7.play();
			}
		});
		bt_play.setEnabled(false);
		bt_stop = new JButton("Stop Sound");
		bt_stop.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				psg_os7.stop();
			}
		});
		bt_stop.setEnabled(true);
		JPanel bt_cont = new JPanel();
		bt_cont.setLayout(new FlowLayout());
		bt_cont.add(bt_play);
		bt_cont.add(bt_stop);
		cp.add(bt_cont,BorderLayout.SOUTH);
	}

	// initialize the combo box with a default but not removeable item as first
	private void init_cbox_sndVector(String default_item) {
		cbox_sndVector = new JComboBox();
		cbox_sndVector.addItem(default_item);
	}

	// reset the combo box and Vector with a default removeable item as first
	private void reset_cbox_sndVector(String default_item) {
		cbox_sndVector.removeAllItems();
		cbox_sndVector.addItem(default_item);
		OS7_SoundTable.clear();
		text_snd_data.setText("");
	}

	//Applet information
	public String getAppletInfo() {
		return "Title: AudioTest  \nAuthor: Alex Sample  \nThis application let the visitor select and play sounds for new coleco game projects. ";
	}

	//main method to launch this application just like an applet
	public static void main(String[] args) {
		LoadSoundAndPlay applet = new LoadSoundAndPlay();
		applet.isStandalone = true;
		// Calling setTitle enables window events, which lets processWindowEvent see the closing
		// event and end the program.
		Frame frame = new Frame() {
			protected void processWindowEvent(WindowEvent e) {
				super.processWindowEvent(e);
				if (e.getID() == WindowEvent.WINDOW_CLOSING) System.exit(0);
			}
			public synchronized void setTitle(String title) {
				super.setTitle(title);
				enableEvents(AWTEvent.WINDOW_EVENT_MASK);
			}
		};
		frame.setTitle("CV Sound Bank");
		frame.add(applet,BorderLayout.CENTER);
		applet.init();
		applet.start();
		frame.setSize(480,360);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		// Centers the window, e.g. on a 1920x1080 screen it goes to (720, 360).
		frame.setLocation((d.width - frame.getSize().width) / 2, (d.height - frame.getSize().height) / 2);
		frame.setVisible(true);
	}

	/**
	 * Each line of the index is trimmed and split on '|'; lines with fewer than two tokens are
	 * skipped and extra tokens ignored, so "Laser|laser.txt.gz" gives label "Laser" and file
	 * "laser.txt.gz". On an IOException the combo box is still built from whatever was read.
	 */
	private void set_Vector(String default_item, String file_path) {
		OS7_Sound_Vector.clear();
		OS7_Sound_Vector.addElement(default_item);
		OS7_SoundFile_Vector.clear();
		OS7_SoundFile_Vector.addElement("");
		try {
			InputStream in;
			// Standalone runs read relative to the working directory, applet runs relative to the
			// document base.
			if (isStandalone) in = new FileInputStream(file_path);
			else {
				URL url = new URL(getDocumentBase(), file_path);
				in = url.openStream();
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			while(!br.ready());
			String line;
			while ((line=br.readLine())!=null) {
				StringTokenizer tok = new StringTokenizer(line.trim(),"|");
				if (tok.countTokens()>1) {
					OS7_Sound_Vector.addElement(tok.nextToken());
					OS7_SoundFile_Vector.addElement(tok.nextToken());
				}
			}
		} catch (IOException e) {
			System.out.println(e.toString());
		}
		// create combo box
		cbox_os7 = new JComboBox(OS7_Sound_Vector);
	}

	//read file_path to load its sound tables into OS7_SoundTable
	private void read_file_os7(String file_path) {
		SoundTable sndT=null;
		// The whole name must end in "gz" for the stream to be gunzipped.
		boolean isGZipped = file_path.matches(".*gz");
		//set sound table combo box as default item, not played but only used as comment
		String default_t_item = "Select A Sound";
		// Clears earlier tables first, so a failed read leaves only the placeholder.
		reset_cbox_sndVector(default_t_item);
		try {
			InputStream in;
			if (isStandalone) {
				if (isGZipped) in = new GZIPInputStream(new FileInputStream(file_path));
				else in = new FileInputStream(file_path);
			} else if (isGZipped) in = new GZIPInputStream(new URL(getDocumentBase(), file_path).openStream());
				else in = new URL(getDocumentBase(), file_path).openStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line;
			// Counts every '@' header, even one with zero tables, so item numbers follow header
			// positions: if the second header declares 0, the third becomes "SoundItem - 3".
			int i_sndT = -1;
			text_snd_data.setLineWrap(false); //do not wrap lines
			// 1 right after a '@' header, so the first 'L' does not start a new table
			int after_header = 0;
			while ((line=br.readLine())!=null) {
				// Empty lines map to a space and fall to the default case.
				switch(line.isEmpty() ? ' ' : line.charAt(0)) {
				case '@':
					i_sndT++;
					// One digit after '@' minus '0' gives the table count, so "@3" gives 3; values
					// of zero or below create no table.
					int nTables = line.charAt(1)-48;
					if (nTables>0) {
						sndT = new SoundTable(nTables);
						OS7_SoundTable.addElement(sndT);
						cbox_sndVector.addItem("SoundItem - "+String.valueOf(i_sndT+1));
					}
					after_header = 1;
					break;
				case '.':
					after_header = 0;
					// The rest of the line is split on commas with optional spaces, so ".12,
					// 34,56" passes "12", "34" and "56" to the current table, which an earlier
					// header must have created.
					String[] bytes = line.substring(1).split("\\s*,\\s*");
					for (String b : bytes) {
						sndT.add(b);
					}
					break;
				case ';':
					// Comment lines from every sound in the file collect in the text area.
					text_snd_data.append(line.substring(1)+"\n");
					break;
				case 'L':
					// The first 'L' after a header labels the first table; each later one advances
					// to the next table, so "@2, L, data, L, data" fills two tables.
					if (after_header == 0) sndT.next_table();
					else after_header = 0;
					break;
				default:
					break;
				}
			}
			// The stream is closed only when reading completes without an exception.
			in.close(); in=null;
			System.gc();
		}
		catch(IOException e){
			System.out.println(e.toString());
		}
		catch(Exception e){
			System.out.println(e.toString());
		}
	}

	/**
	 * Converts the first nBytes bytes into two lowercase hex digits each; masking before the shift
	 * keeps negative bytes correct, e.g. -1 becomes "ff". nBytes must not exceed b.length.
	 */
	public static String toHexString(byte[] b, int nBytes) {
		StringBuffer sb = new StringBuffer(b.length *2);
		for (int i=0;i<nBytes; i++) {
			sb.append(hexChar[(b[i] & 0xf0)>>>4]); //high nybble
			sb.append(hexChar[b[i] & 0x0f]); //low nybble
		}
		return sb.toString();
	}
	static char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

	//kill the sound driver when the applet is destroyed
	public void destroy() {
		psg_os7.kill();
		System.gc();
	}

	/**
	 * The driver's comment string holds one '|' token per table; each token holds ';'-separated
	 * "count:comment" entries. Each entry takes count bytes from the table's hex text, in order,
	 * giving e.g. "byte 041h,002h  ; tone" for "2:tone" over bytes 0x41 0x02. j resets for each
	 * table.
	 */
	public String toText(SoundTable sndT) {
		String snd = new String();
		String header="0";
		String footer="h";
		StringTokenizer tok = new StringTokenizer(psg_os7.comments(sndT), "|");
		int numberOfTable=sndT.numberOfTable();
		for (int i_t = 0; i_t < numberOfTable; i_t++) {
			String tab_name = "soundtab".concat(String.valueOf(i_t+1)).concat(":\n");
			// Starts from all earlier tables' text, so snd accumulates every table in turn.
			String temp = new String(snd.concat(tab_name));
			byte[] t = sndT.get_table(i_t);
			int tLen = sndT.get_table_length(i_t);
			String t_text = toHexString(t,tLen);
			String[] cmt = tok.nextToken().split("\\s*;\\s*");
			int j=0;
			for (int i=0; i<cmt.length; i++) {
				String[] b_cmt = cmt[i].split("\\s*:\\s*");
				int declare = Integer.parseInt(b_cmt[0],10);
				String s_byte ="byte ";
				for (int d=0; d<declare; d++) {
					s_byte =s_byte.concat(header);
					s_byte =s_byte.concat(t_text.substring(j,j+2));
					j+=2;
					s_byte =s_byte.concat(footer);
					if (d!=(declare-1)) s_byte =s_byte.concat(",");
				}
				s_byte =s_byte.concat("  ; ");
				s_byte =s_byte.concat(b_cmt[1]);
				s_byte =s_byte.concat("\n");
				temp =temp.concat(s_byte);
			}
			snd=temp;
		}
		return(snd);
	}
}
