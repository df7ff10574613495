/*
 * A lazily built singleton holding two parallel lists, AI digit strings and their data lengths,
 * filled once in the private constructor. Callers walk indices 0 to getAiTotalLength() - 1 and
 * read the AI, its digit count and its data length at the same index.
 */
package com.dravalor.jpos.printer;

import java.util.ArrayList;

/**
 * The GS1 Application Identifiers that CPCLPrinter.printGS1 splits data with: each AI's digits
 * and the length of its data, VARIABLE for an AI whose data runs to the next AI.
 */
public class GS1Command
{
	/**
	 * No fixed length in the table goes above 18, so 100 cannot be mistaken for one.
	 */
	public static final int VARIABLE = 100;

	private static GS1Command instance;

	/**
	 * add keeps these two lists in step: index i of one belongs to index i of the other.
	 */
	private final ArrayList<String> aiStrings = new ArrayList<String>();
	private final ArrayList<Integer> aiDataLengths = new ArrayList<Integer>();

	/**
	 * Synchronized so that two first callers still share a single table.
	 */
	public static synchronized GS1Command getInstance()
	{
		if(instance == null)
			instance = new GS1Command();

		return instance;
	}

	private GS1Command()
	{
		// Each entry is AI:length, split at the colon: "00:18" gives AI "00" with 18 data
		// characters.
		String[] fixed = { "00:18", "01:14", "02:14", "11:6", "12:6", "13:6", "15:6", "16:6", "17:6", "20:2",
				"402:17", "410:13", "411:13", "412:13", "413:13", "414:13", "415:13", "416:13", "422:3",
				"424:3", "425:3", "426:3", "7001:13", "7003:10", "8001:14", "8005:6", "8006:18", "8017:18",
				"8018:18" };
		String[] variable = { "10", "21", "22", "235", "240", "241", "242", "243", "250", "251", "253", "254",
				"255", "30", "37", "400", "401", "403", "420", "421", "423", "427", "7002", "7004", "7005",
				"7006", "7007", "7008", "7009", "7010", "7020", "7021", "7022", "7023", "710", "711", "712",
				"713", "714", "8002", "8003", "8004", "8007", "8008", "8009", "8010", "8011", "8012", "8013",
				"8019", "8020", "8026", "8110", "8111", "8112", "8200", "90", "91", "92", "93", "94", "95",
				"96", "97", "98", "99" };

		for(String ai : fixed)
			add(ai.substring(0, ai.indexOf(':')), Integer.parseInt(ai.substring(ai.indexOf(':') + 1)));

		for(String ai : variable)
			add(ai, VARIABLE);

		// Trade measures 310n-369n (n: decimal places) carry six digits; amounts 390n-395n vary.
		for(int group=310; group<=369; group++)
			if(group <= 316 || (group >= 320 && group <= 337) || (group >= 340 && group <= 357) || group >= 360)
				for(int n=0; n<=9; n++)
					add("" + group + n, 6);

		// Gives AIs "3900" to "3959", each VARIABLE.
		for(int group=390; group<=395; group++)
			for(int n=0; n<=9; n++)
				add("" + group + n, VARIABLE);
	}

	private void add(String ai, int dataLength)
	{
		aiStrings.add(ai);
		aiDataLengths.add(dataLength);
	}

	public int getAiTotalLength()
	{
		return aiStrings.size();
	}

	public String getAiString(int index)
	{
		return aiStrings.get(index);
	}

	public int getAiStringLength(int index)
	{
		// The AI's digit count, as 4 for "7003".
		return aiStrings.get(index).length();
	}

	public int getAiDataLength(int index)
	{
		return aiDataLengths.get(index);
	}
}
