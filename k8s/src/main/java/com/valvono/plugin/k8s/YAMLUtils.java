package com.valvono.plugin.k8s;

import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Text-level YAML helpers for manifests: a syntax check and a split of multi-document input.
 */
public class YAMLUtils {
	private static final Logger log = LoggerFactory.getLogger("wfplugins.k8s.yamlutils");

	private static final String INVALID_MANIFEST = "Invalid YAML syntax: {}";
	private static final String YAML_PARSER_EXCEPTION = "Exception closing YAML parser";
	private static final String DOCUMENT_DELIMITER = "---";
	private static final String NEW_LINE_SPLIT_REGEX = "\\r?\\n";

	/* Private constructor, we don't want people trying to instantiate this */
	private YAMLUtils() {
	}

	/**
	 * Checks the passed String to ensure it is valid YAML.
	 * 
	 * @param yaml the YAML to validate
	 * @return the list of any parsing error messages, empty if the YAML was valid
	 */
	public static List<String> validate(String yaml) {
		// Only syntax is checked, by reading every token. Nothing is mapped to a model.
		YAMLFactory yamlfactory = new YAMLFactory();
		YAMLParser parser = null;

		try {
			// Null or whitespace-only input goes down the same path as a parse error and yields
			// "Invalid YAML syntax: No YAML provided."
			if (yaml == null || yaml.trim().isEmpty()) {
				throw new IOException("No YAML provided.");
			}
			parser = yamlfactory.createParser(yaml);
			while (parser.nextToken() != null) {
				parser.nextToken();
			}
		} catch (IOException ioe) {
			log.error(INVALID_MANIFEST, ioe.getMessage());
			// INVALID_MANIFEST uses the logger placeholder, String.format needs %s
			return Arrays.asList(String.format(INVALID_MANIFEST.replace("{}", "%s"), ioe.getMessage()));
		} finally {
			// The parser is still null when the input check threw, so nothing is closed in that
			// case.
			if (parser != null) {
				try {
					parser.close();
				} catch (IOException e) {
					log.error(YAML_PARSER_EXCEPTION, e.getMessage());
				}
			}
		}
		// An empty list means the YAML parsed.
		return Collections.emptyList();
	}

	/**
	 * Splits the yaml, if present, containing more than 1 Kubernetes manifest 
	 * into separate manifest entries
	 * 
	 * @param yaml the multi-doc yaml to split
	 * @return the list of manifests
	 */
	public static List<String> splitManifests(String yaml) {
		// The split works on text lines, not on parsed YAML. Any line whose first three characters
		// are "---" ends the current document, and that line itself is dropped.
		List<String> documents = new ArrayList<String>();

		String[] lines = yaml.split(NEW_LINE_SPLIT_REGEX);

		StringBuilder builder = new StringBuilder();
		for (int nLine = 0; nLine < lines.length; nLine++) {
			// if line starts with "---" start a new manifest from there
			if (lines[nLine].length() >= DOCUMENT_DELIMITER.length()
					&& lines[nLine].substring(0, DOCUMENT_DELIMITER.length()).equals(DOCUMENT_DELIMITER)) {
				// A leading "---", or two delimiters in a row, leave a blank document: it is left out.
				if (!builder.toString().trim().isEmpty()) {
					documents.add(builder.toString());
				}
				builder.setLength(0);
			} else {
				// Lines are rejoined with the platform separator, so "\r\n" input may come back
				// with "\n" endings.
				builder.append(lines[nLine] + System.lineSeparator());
			}
		}

		// A trailing delimiter leaves the builder blank, so no blank last document is added. For
		// example, "---\na: 1\n---\nb: 2" gives two entries, "a: 1" and "b: 2", each followed by a
		// separator.
		if (!builder.toString().trim().isEmpty()) {
			documents.add(builder.toString());
		}
		return documents;
	}

}
