package PSG_Emu;

import java.io.ByteArrayOutputStream;

/** The tables of one OS7 sound item: each table holds the bytes of one note list
**/
public class SoundTable {

	/**
	 * One stream per table; after next_table passes the last table, add throws.
	 */
	private ByteArrayOutputStream[] tables;
	private int current_table = 0;

	public SoundTable(int nTables) {
		tables = new ByteArrayOutputStream[nTables];
		for (int i = 0; i < nTables; i++) tables[i] = new ByteArrayOutputStream();
	}

	// append one hexadecimal byte value, as in "FE", to the current table
	public void add(String value) {
		// Only the low 8 bits are written, so "1FF" stores FFh.
		tables[current_table].write(Integer.parseInt(value.trim(), 16));
	}

	// the next values go to the next table
	public void next_table() {
		current_table++;
	}

	public int numberOfTable() {
		return tables.length;
	}

	public byte[] get_table(int i) {
		// A copy, so later adds leave it unchanged.
		return tables[i].toByteArray();
	}

	public int get_table_length(int i) {
		return tables[i].size();
	}
}
