package util;

import java.util.ArrayList;
import java.util.List;

/**
 * A command and its arguments, parsed from one line (words split on white space, double quotes
 * keep a word together).
 */
public class CommandLine {
	private final List<String> words;

	private CommandLine(List<String> words) {
		this.words = words;
	}

	public static CommandLine parse(String line) {
		List<String> words = new ArrayList<>();
		StringBuilder word = new StringBuilder();
		boolean quoted = false;
		boolean any = false;
		for (char c : line.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
				any = true;
			} else if (Character.isWhitespace(c) && !quoted) {
				if (any) {
					words.add(word.toString());
					word.setLength(0);
					any = false;
				}
			} else {
				word.append(c);
				any = true;
			}
		}
		if (any) {
			words.add(word.toString());
		}
		return new CommandLine(words);
	}

	public String[] toArray() {
		return words.toArray(new String[0]);
	}

	@Override
	public String toString() {
		return String.join(" ", words);
	}
}
