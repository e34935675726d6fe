/*
 * Collects the results of best-practices rules, grouped by the object they were checked against.
 * Callers record a pass, failure or error for a rule, and each record is added to a list keyed by
 * the (object type, object name) pair. getRules returns that map itself, which
 * K8sBestpracticesTask reads to write its report.
 */
package com.valvono.plugin.k8s.bestpractices;

import io.fabric8.utils.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class K8sRuleResults {
	protected static Logger logger = LoggerFactory.getLogger("wfplugins.k8s.bestpractices");

	/**
	 * The constructor takes failure before error, the reverse of the field order, so callers must
	 * pass arguments by position with care.
	 */
	public static class RuleExecution {
		private final String rulename;
		private final String error;
		private final String failure;

		public RuleExecution(String rulename, String failure, String error) {
			this.rulename = rulename;
			this.error = error;
			this.failure = failure;
		}

		public String getRulename() {
			return rulename;
		}

		public String getFailure() {
			return failure;
		}

		public String getError() {
			return error;
		}
	}

	// Map<Pair<Object_Type, Object_Name>, List<RuleExecution>>
	private Map<Pair<String, String>, List<RuleExecution>> rules = new HashMap<>();

	/**
	 * Records a pass: both failure and error are null.
	 */
	public void addRuleExecution(String ruleName, String objectType, String objectName) {
		addRuleExecutionInternal(ruleName, objectType, objectName, null, null);
	}

	/**
	 * A blank error is not logged but is still recorded. Since the report counts only non-blank
	 * errors, such an entry shows as passing.
	 */
	public void addRuleExecutionError(String ruleName, String objectType, String objectName, String error) {
		if (StringUtils.isNotBlank(error)) {
			logger.error(error);
		}
		addRuleExecutionInternal(ruleName, objectType, objectName, null, error);
	}

	/**
	 * A failure is logged at warn level, while an error is logged at error level. A blank failure
	 * is recorded without being logged.
	 */
	public void addRuleExecutionFailure(String ruleName, String objectType, String objectName, String failure) {
		if (StringUtils.isNotBlank(failure)) {
			logger.warn(failure);
		}
		addRuleExecutionInternal(ruleName, objectType, objectName, failure, null);
	}

	/**
	 * A new key starts a new list. Later calls for the same type and name append to it in call
	 * order.
	 */
	private void addRuleExecutionInternal(String ruleName, String objectType, String objectName, String failure,
			String error) {
		Pair<String, String> key = new Pair<>(objectType, objectName);
		List<RuleExecution> list = rules.get(key);
		if (list == null) {
			list = new ArrayList<>();
			rules.put(key, list);
		}
		list.add(new RuleExecution(ruleName, failure, error));
	}

	/**
	 * This returns the internal map itself, not a copy, so changes made through it change the
	 * collector.
	 */
	public Map<Pair<String, String>, List<RuleExecution>> getRules() {
		return rules;
	}
}
