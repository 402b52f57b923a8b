package com.belnozo.model.resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomButton implements Comparable<CustomButton> {

	/**
	 * Name of the button displayed on the frontend.
	 */
	protected String name;
	/**
	 * This command is sent when the button is clicked.
	 */
	protected String command;
	/**
	 * This field, if different than 0, tells the backend to prompt the user
	 * for a given number of UCHAR.
	 */
	protected int promptForNBytes;
	/**
	 * This field is referred to as the position. It represents a custom
	 * button's position relative to the other buttons. It must include all
	 * integer values once, from 0 to the number of total buttons minus 1.<br>
	 * The default buttons have a position of 0 to 2.
	 * 
	 */
	protected int position;

	/**
	 * Creates a new Custom Button
	 * 
	 * @param name
	 *            name to show on the button
	 * @param command
	 *            any string, either in human readable form or hex, dec,
	 *            ASCII-code.
	 * @param promptForNBytes
	 *            numbers in UCHAR to ask the user. If not 0, the
	 *            user will need to add the required parameters to the command
	 *            specified.
	 * @param position
	 *            Position relative to the other buttons. This value must go
	 *            from index 0 to N-1 buttons
	 */
	public CustomButton(String name, String command, int promptForNBytes, int position) {
		this.name = name;
		this.command = command;
		this.promptForNBytes = promptForNBytes;
		this.position = position;
	}

	/**
	 * Compares this object with the specified object for order.<br>
	 * Uses the position to order
	 * 
	 * @param b
	 *            the button to compare with
	 * @return a negative, zero or positive value as this button's position is
	 *         less than, equal to or greater than b's
	 */
	@Override
	public int compareTo(CustomButton b) {
		// Orders by position only, and equal positions compare as 0. Integer.compareTo avoids the
		// overflow that subtracting positions could cause.
		return Integer.valueOf(this.getPosition()).compareTo(Integer.valueOf(b.getPosition()));
	}

	/**
	 * Converts the string containing information about the button into the
	 * actual {@link CustomButton}
	 * 
	 * @param buttonsStr
	 *            one button per line, fields separated by ';'
	 * @return the buttons sorted by position
	 * @throws Exception
	 *             if a line doesn't have exactly four fields
	 */
	public static List<CustomButton> convertStringToCustomButtons(String buttonsStr) throws Exception {

		// String.split drops trailing empty strings. A "\r\n" ending leaves "\r" in the position
		// field, which then fails to parse.
		String[] buttonsStrsList = buttonsStr.split("\n");

		List<CustomButton> finalButtons = new ArrayList<CustomButton>();

		for (String button : buttonsStrsList) {
			// Blank lines are skipped, so the trailing "\n" written by
			// convertCustomButtonsToString reads back.
			if (!button.contentEquals("")) {
				// A ';' inside name or command breaks the four-field rule. A trailing empty field
				// is dropped by split, so "a;b;0;" also throws, while an empty name as in
				// ";0024;0;0" parses.
				String[] buttonComponents = button.split(";");
				if (buttonComponents.length != 4) {
					throw new Exception("CustomButtons property improperly formatted");
				}
				String name = buttonComponents[0];
				String command = buttonComponents[1];
				// A non-numeric field throws NumberFormatException to the caller.
				int promptForNBytes = Integer.parseInt(buttonComponents[2]);
				int position = Integer.parseInt(buttonComponents[3]);
				finalButtons.add(new CustomButton(name, command, promptForNBytes, position));
			}
		}

		// Collections.sort is stable, so equal positions keep their line order. Gaps and
		// duplicates are not checked.
		Collections.sort(finalButtons);
		return finalButtons;

	}

	/**
	 * Converts the list of {@link CustomButton} into a formatted string
	 * 
	 * @param buttons
	 *            the buttons to convert
	 * @return one line per button, fields separated by ';'
	 * @throws Exception
	 */
	public static String convertCustomButtonsToString(List<CustomButton> buttons) throws Exception {

		StringBuilder sb = new StringBuilder();

		// Writes in list order, not sorted, with no escaping. For example, ("Read Tag", "0011", 2,
		// 2) gives "Read Tag;0011;2;2\n". An empty list gives "".
		for (CustomButton button : buttons) {
			sb.append(button.name);
			sb.append(";");
			sb.append(button.command);
			sb.append(";");
			sb.append(button.promptForNBytes);
			sb.append(";");
			sb.append(button.position);
			sb.append("\n");
		}

		return sb.toString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public int getPromptForNBytes() {
		return promptForNBytes;
	}

	public void setPromptForNBytes(int promptForNBytes) {
		this.promptForNBytes = promptForNBytes;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
